/*
 * Keeps accounts as one ".ndt" file per sub ID in the directory of the given file, with an
 * AccountCache mirroring them in memory. On construction, an existing single account file is split
 * into per-account files through saveAccount and then renamed aside. Otherwise any ".ndt" files
 * already in the directory are loaded into the cache. Every reader first asks the cache whether it
 * is stale and, if so, calls reload. That drops entries whose files vanished and rescans the
 * directory when it holds more files than the cache accounts for. Writers touch the access file
 * through modifyCheckFile and abort if that fails.
 */
package jp.co.pellarex.xgate.account;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.pellarex.util.ItemWriter;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.UrlParser;
import jp.co.pellarex.xgate.FileExtensionFilter;

public class GateAccountManager_File2 extends GateAccountManager_File {

	protected Hashtable _hash = new Hashtable();
	protected String _path; 
	
	public static final String ACCESS_FILE = "access.chk";
	public static final String EXTENSION = "ndt";
	
	private AccountCache _accountTable;
	
	/**
	 *	@param filename	filename
	 **/
	public GateAccountManager_File2(String filename){
		super(filename);
		
		// The parent of the given file is the data directory for all per-account files, the cache
		// and the access file.
		File file = new File(filename); 
		_path = file.getParent();
		
		_accountTable = new AccountCache(_path);
		
		if (file.exists() && file.isFile()){
			// convert fills the cache as a side effect, because saveAccount puts each account into
			// it, so this branch needs no separate load.
			convert();
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			GregorianCalendar calendar = new GregorianCalendar();
			// The old file is renamed with ".backup." plus a 12-digit year-to-minute stamp
			// appended. Once renamed, it is not found at the next start, which then takes the
			// directory branch.
			File newFile = new File(file.getAbsolutePath() + ".backup." + sdf.format(calendar.getTime()));
			file.renameTo(newFile);
			
		}else if (file.getParentFile().list(
				new FileExtensionFilter(file.getParentFile().getAbsolutePath(), EXTENSION)).length > 0){
			
			// Reached only when the given file is absent and the directory already holds at least
			// one ".ndt" file; with neither, the cache starts empty.
			GateAccount accounts[] = searchAccountFromDir();
			for (int i = 0; i < accounts.length; i++){
				_accountTable.put(accounts[i]);
			}
			
			return;
		}
	}
		
	/**
	 * 単一ファイルのアカウントを個別ファイルへ移す
	 */
	protected void convert(){
		// Reads accounts through the superclass's single-file view, not the cache, and writes each
		// to its own file.
		GateAccount accounts[] = super.getAccountAll();
		for (int i = 0; i < accounts.length; i++){
			saveAccount(accounts[i], false);
		}
	}
	
	/**
	 * 廃止
	 */
	public boolean adjust(){
		return false;
	}
	
	/**
	 *	@param account	アカウント
	 *	@return  成功ならtrue
	 **/
	public synchronized boolean deleteAccount(GateAccount account){
		String subId = account.getSubID();
		File dataFile = new File(getFileName(subId));
		
		try{
			// A false result from touching the access file stops the delete before anything is
			// removed. An exception from the file delete is only logged, and the result then
			// depends on the cache.
			if (!modifyCheckFile()) return false;
			dataFile.delete();
		}
		catch (Exception e){
			Logger.warn(e);
		}
		
		// Returns true only when the cache had an entry for this sub ID, whether or not a file
		// existed on disk.
		if (_accountTable.remove(subId) != null) return true;
		else return false; 
	}
	/**
	 *	@return int	アカウント数
	 **/
	public int getAccountCount(){
		// Like every reader here, this refreshes the cache first so the result reflects files
		// changed on disk since the last load.
		if (_accountTable.isModify()){
			reload();
		}
		return _accountTable.size();
	}
	
	/**
	 * @param group_no 取得グループNo
	 * @return グループNoのアカウント数
	 */
	public int getAccount(int group_no) {
		int result = 0;
		if (_accountTable.isModify()){
			reload();
		}
		Enumeration accounts = _accountTable.elements();
		while (accounts.hasMoreElements()){
			// Counts accounts whose group number equals group_no exactly; an unknown number gives
			// 0.
			if (((GateAccount)accounts.nextElement()).getGroupNo() == group_no){
				result++;
			}
		}
		return result;
		
	}
	
	/**
	 *	@param req_id	sub_id
	 *	@return
	 **/
	public GateAccount getAccountFromSubID(String req_id){
		
		if (_accountTable.isModify()){
			reload();
		}
		// The sub ID arrives URL-encoded and is decoded before the lookup, so "a%20b" finds the
		// account stored as "a b".
		return _accountTable.get(UrlParser.decode(req_id));
	}
	
	/**
	 *	@param name	login name
	 *	@return
	 **/
	public GateAccount getAccountFromName(String name){
		GateAccount account = null;
		
		if (_accountTable.isModify()){
			reload();
		}
		Enumeration accounts = _accountTable.elements();
		while (accounts.hasMoreElements()){
			account = (GateAccount)accounts.nextElement();
			// Linear scan in the cache's enumeration order; the first account whose login name
			// matches exactly wins.
			if (account.getLoginName().equals(name)){
				return account;
			}
		}
		
		return null;
	}
	
	/**
	 * 	携帯番号検索。
	 *	@param telno	電話番号
	 *	@return	アカウント
	 **/
	public GateAccount getAccountFromTelno(String telno){
		GateAccount account = null;
		
		if (_accountTable.isModify()){
			reload();
		}
		Enumeration accounts = _accountTable.elements();
		while (accounts.hasMoreElements()){
			account = (GateAccount)accounts.nextElement();
					
			// Same linear scan, comparing the cellular phone number exactly.
			if(account.getCellularPhoneNumber().equals(telno)){
				 return account;
			}
		} 
		return null;
		
	}
	
	/**
	 *	@return account list;
	 **/
	public GateAccount[] getRecentAccount(){
		if (_accountTable.isModify()){
			reload();
		}
		GateAccount result[] = null;
		Vector vec = new Vector();
		Enumeration accounts = _accountTable.elements();
		while (accounts.hasMoreElements()){
			GateAccount account = (GateAccount)accounts.nextElement();
						 
			if (account.isNotifyNewMessage()){
					
				vec.addElement(account);
			} 
		}
		// Returns null, not an empty array, when no account has the new-message flag set, so
		// callers must check for null.
		if (vec.size() > 0){
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		
		return result;
		
	}
	
	/**
	 * 	アカウント保存
	 *	@param account	GateAccount	保存対象
	 *	@return boolean
	 **/
	public boolean saveAccount(GateAccount account, boolean bupdate){
		// Example: with _path "/data" and sub ID "u1", the data file is "/data/u1.ndt" and the
		// backup is "/data/u1.bak".
		String outfile = _path + File.separator + account.getSubID();
		String extension = "." + EXTENSION;
		String filename = outfile + extension;
		String backupFilename = outfile + ".bak";
		
		 
		// The access file is touched before any write; if that fails, nothing on disk changes.
		if (!modifyCheckFile()) return false;
		
		File oldFile = new File(filename);
		if (oldFile.exists()) {
			try{
				// The current file is moved aside first so that a failed write can be undone by
				// renaming the backup back.
				oldFile.renameTo(new File(backupFilename));
			}
			catch (Exception e) {
				Logger.error(e);
				return false;
			}
		}
			 
		boolean processed = false;
		ItemWriter writer = null;
		String lines[] = account.toStrings();
		if (lines != null) {
			try { 
				writer = new ItemWriter(filename);
				writer.writeItem(lines);
				processed = true;
			}catch (Exception e)
			{
				// Puts the previous data file back when writing fails, so the account on disk
				// stays as it was.
				new File(backupFilename).renameTo(oldFile);
				Logger.error(e);
				return false;
			}finally{
				if (writer != null) writer.close();
			}
			 
			// The backup is removed only after a successful write.
			File bakFile = new File(backupFilename);
			
			 
			if(bakFile.exists()){
				try{
					bakFile.delete();
				}catch (Exception e) {
					Logger.error(e);
				}
			}
		}
		 
		// When toStrings returns null, no file is written and the method returns false, yet the
		// account still goes into the cache.
		_accountTable.put(account);
		 
		return processed;
	}
	
	/**
	 *	@return	account list
	 **/
	public GateAccount[] getAccountAll(){
		if (_accountTable.isModify()){
			reload();
		}
		// Copies the cache values into a fresh array, so callers may change the array without
		// touching the cache.
		Vector v = new Vector(_accountTable.values());
		GateAccount result[] = new GateAccount[v.size()];
		v.copyInto(result);
		return result;	
	}
	
	/**
	 *	@return GateAccount[]	account list
	 **/
	public GateAccount[] searchAccountFromDir(){
		return searchAccountFromDir(_path);
	}
	
	/**
	 * 	アカウント検索
	 *	@param	keywords	読んでフラグ
	 *	@return	GateAccount[]	account list
	 **/
	public GateAccount[] searchAccount(String keywords){
		// An empty token list returns every account. Otherwise an account matches when
		// isMatchStrings accepts any one of its phone number, sub ID, full name or login name.
		String tokens[] = getSearchTokens(keywords);
		 
		if (tokens.length == 0){
			//全抽出
			return getAccountAll(); 
		}else{
			if (_accountTable.isModify()){
				reload();
			}
			Enumeration values = _accountTable.elements();
			
			Vector vec = new Vector();
			GateAccount result[] = null;
			
			while (values.hasMoreElements()){				
				GateAccount account = (GateAccount)values.nextElement();
				
						 		
				if (isMatchStrings(account.getCellularPhoneNumber(), tokens) ||
					isMatchStrings(account.getSubID(), tokens) ||
					isMatchStrings(account.getFullName(), tokens) ||
					isMatchStrings(account.getLoginName(), tokens) ){
							
					vec.addElement(account);
				}	
				
			}
			// As in getRecentAccount, no match yields null rather than an empty array.
			if (vec.size() > 0){
				result = new GateAccount[vec.size()];
				vec.copyInto(result);
			}
			
			return result;
		}
		
	}
	
	/**
	 * 	アカウント変更
	 *	@param old_account	GateAccount	変更前のアカウント
	 *	@param new_account	GateAccount	変更後のアカウント
	 *	@return boolean
	 **/
	public synchronized 
	boolean modifyAccount(GateAccount old_account, GateAccount new_account) {
		
		//	サブID
		if (old_account != null &&
			!old_account.getSubID().equals(new_account.getSubID())) {
			
			//古いファイルを削除
			if (!deleteAccount(old_account)) return false;
		}
		//更新日時の更新 
		return saveAccount(new_account, false);
	}
	
	/**
	 * 	アカウント変更
	 *	@param account	GateAccount	変更対象のアカウント
	 *	@param new_id	String	変更後のsubID
	 *	@return boolean
	 **/
	public synchronized 
	boolean modifyAccount(GateAccount account, String new_id) {
		
		//	同じかどうか判断
		if (account != null &&
			!account.getSubID().equals(new_id)){
			//古いファイルを削除
			if (!deleteAccount(account)) return false;
		}
		// The new sub ID is set on the passed object itself, so the caller's account carries it
		// even if saving then fails.
		account.setSubID(new_id);
		//更新日時の更新
		return saveAccount(account, false);
	}
	
	private void reload(){ 
		// Repeats the staleness check so that direct calls, as from main, do nothing when the
		// cache is current.
		if(!_accountTable.isModify()) return;
		
		// Number of ".ndt" files now on disk, compared below with how many cached names still have
		// a file.
		int size = getAccountSize();
		Enumeration names = _accountTable.accountNames();
		int cnt = 0;
		while(names.hasMoreElements()){
			cnt++;
			String subId = (String) names.nextElement();
			
			String fileName = getFileName(subId);
			File file = new File(fileName);
			
			// An entry whose file is gone is dropped and not counted.
			if(!file.exists()){
				_accountTable.remove(subId);
				cnt--;
				continue;
			}
			// Only files the cache reports as changed are re-read and stored together with their
			// File.
			if (_accountTable.isModify(fileName, file)){
				_accountTable.put(loadAccount(fileName), file);
			} 
		}
		//古いCacheのもの。
		if (size > cnt){
			//再検索 
			GateAccount accounts[] = searchAccountFromDir();
			// Example: the cache names three accounts, one file was deleted and two new ones
			// appeared, so cnt is 2 and size is 4. The rescan then adds the two files the cache
			// does not hold.
			for (int i = 0; i < accounts.length; i++){
				if (!_accountTable.containsFile(getFileName(accounts[i].getSubID()))){
					_accountTable.put(accounts[i]);
				}
			} 
		}
	}		
	
	
	public String getFileName(String key){
		// Maps a sub ID to its data file path, the same path saveAccount writes.
		return _path + File.separator + key + "." + EXTENSION;		 
	}
	
	private boolean modifyCheckFile(){
		File accessFile;
		try{
			accessFile = new File(_path + File.separator + GateAccountManager_File2.ACCESS_FILE);
			// Either creating the file or writing one zero byte into the existing one updates its
			// modification time, which is then stored in the cache.
			if (accessFile.createNewFile()){
				_accountTable.setModifyTime(accessFile.lastModified());
				return true;
			} 
			else {
				FileOutputStream fos = new FileOutputStream(accessFile); 
				byte b[] = new byte[1];
				fos.write(b);
				fos.flush();
				fos.close();
				_accountTable.setModifyTime(accessFile.lastModified());
				return true;
			}
		}catch (Exception e){
			Logger.warn(e);
			// Any I/O failure makes the calling write abort.
			return false;
		} 
	}
	
	
	
	private int getAccountSize(){
		File path = new File(_path);
		File accountFiles[] = 
			path.listFiles(new FileExtensionFilter(_path, EXTENSION));
		
		// Counts only files accepted by the ".ndt" extension filter.
		return accountFiles.length;
	}
	
	
	public static void main(String[] args){
 		// Takes the account file path as its only argument and prints elapsed milliseconds for a
 		// full directory scan and for a reload.
 		GateAccountManager_File2 manager = new GateAccountManager_File2(args[0]);
		GregorianCalendar time = new GregorianCalendar();
		long start = time.getTime().getTime();
		System.out.println("LOAD START");
		manager.searchAccountFromDir();
		System.out.println("LOAD END");
		GregorianCalendar time2 = new GregorianCalendar();
		long total = time2.getTime().getTime() - start; 
		System.out.println("TOTAL : " + total);
		System.out.println();
		GregorianCalendar time3 = new GregorianCalendar();
		start = time3.getTime().getTime();
		System.out.println("LOAD START");
		manager.reload();
		System.out.println("LOAD END");
		GregorianCalendar time4 = new GregorianCalendar();
		total = time4.getTime().getTime() - start; 
		System.out.println("TOTAL : " + total);
		
	}
}
