/*
 * Stores user accounts in one flat text file of records: a lookup reads the records in order and
 * returns the first valid match, and a search collects every valid match into an array. Each
 * record is either read as a key-to-value map split on ":" or as raw "KEY:value" strings. A record
 * holding any INVALIDATE field counts as deleted and is skipped by every lookup. Writes never edit
 * the file in place: they copy it to a ".tmp" file, append the new record, and then swap files
 * through a ".bak" copy. The synchronized methods share the instance lock, so writes on one
 * instance run one at a time.
 */
package jp.co.pellarex.xgate.account;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.pellarex.util.ItemReader;
import jp.co.pellarex.util.ItemWriter;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.UrlParser;
import jp.co.pellarex.xgate.FileExtensionFilter;

/**
 * アカウントデータ操作クラス（ファイル形式用）
 */
public class GateAccountManager_File extends GateAccountManager {

	/*------------------------------------------------------
			j a v a  l o c a l
	------------------------------------------------------*/

	// アカウントデータファイル位置
	private String _fileName;
	// ファイル更新時の rename の試行回数 (10ms 間隔)
	private static final int RENAME_RETRY = 500;

	/**
	 * コンストラクタ
	 */
	protected GateAccountManager_File(String pathName) {
		// The path is kept as given; the ".tmp" and ".bak" files used during writes are named by
		// appending to it.
		_fileName = pathName;
	}
																																																				
	/**
	 * アカウントデータファイル位置を取得
	 * @return String  ファイル位置
	 */
	private String getPath() {
		return _fileName;
	}

	public boolean isLDAP() {
		// Reports that accounts come from a file and not from a directory service.
		return false;
	}
	
	public void setTimeout(int value) {
		// ダミー
	}
	
	/**
	 * 電話番号からユーザアカウントを取得
	 * @param telno 検索対象の電話番号
	 * @return GateAccount クラス、失敗の場合、nullが返る
	 */
	public synchronized GateAccount getAccountFromTelno(String telno) {
		// Scans records from the top and returns the first non-deleted record whose CELLULAR
		// equals telno exactly; later duplicates are never seen.
		try {
			ItemReader in = new ItemReader(getPath());
			Hashtable hash;
			while ((hash = in.readItem(":")) != null) {
				// 削除レコードの場合
				String data = (String) hash.get("INVALIDATE");
				// Only the presence of INVALIDATE matters, so a record with an empty INVALIDATE
				// value still counts as deleted.
				if (data != null) {
					continue;
				}
				// ユーザの検索
				data = (String) hash.get("CELLULAR");
				if (data != null && data.equals(telno)) {
					// 一致した場合、アカウント情報返
					GateAccount user = new GateAccount(hash);
					if (user != null) {
						getAlias(user, hash);
					}
					in.close();
					return user;
				}
			}
			in.close();
		} catch (Exception e) {
		}
		// Reached when nothing matched or when any exception occurred; here the exception is
		// discarded without logging.
		return null;
	}

	/**
	 * ユーザ名から登録情報を取得
	 * @param login_name 検索対象のユーザ名
	 * @return GateAccount クラス、失敗の場合、nullが返る
	 */
	public synchronized GateAccount getAccountFromName(String login_name) {
		try {
			ItemReader in = new ItemReader(getPath());
			Hashtable hash;
			while ((hash = in.readItem(":")) != null) {
				// 削除レコードの場合
				String data = (String) hash.get("INVALIDATE");
				if (data != null) {
					continue;
				}
				// ユーザの検索
				data = (String) hash.get("LOGIN_NAME");
				if (data != null && data.equals(login_name)) {
					// 一致した場合、アカウント情報返
					GateAccount user = new GateAccount(hash);
					if (user != null) {
						getAlias(user, hash);
					}
					in.close();
					return user;
				}
			}
			in.close();
		} catch (Exception e) {
			Logger.warn(e);
		}
		return null;
	}

	/**
	 * 処理要求識別子からユーザアカウントを取得
	 * @param req_id 処理要求識別子(暗号化文字列)
	 * @return GateAccount クラス、失敗の場合、nullが返る
	 */
	public synchronized GateAccount getAccountFromSubID(String req_id) throws IOException {
		// Unlike the name and telno lookups, only a missing file gives null; other read errors are
		// thrown to the caller.
		ItemReader in;
		try {
			in = new ItemReader(getPath());
		} catch (FileNotFoundException fe) {
			return null;
		}
		Hashtable hash;
		while ((hash = in.readItem(":")) != null) {
			// 削除レコードの場合
			String data = (String) hash.get("INVALIDATE");
			if (data != null) {
				continue;
			}
			data = (String) hash.get("SUB_ID");
			// req_id is URL-decoded before the compare, so a caller passes the encoded form, for
			// example "a%2Bb" matches a stored "a+b".
			if (data != null && data.equals(UrlParser.decode(req_id))) {
				// 一致した場合、アカウント情報返す
				GateAccount user = new GateAccount(hash);
				if (user != null) {
					getAlias(user, hash);
				}
				in.close();
				return user;
			}
		}
		in.close();
		return null;
	}

	/**
	 * 登録ユーザ数を取得
	 * @return	int 登録ユーザ数
	 */
	public synchronized int getAccountCount() throws IOException {
		ItemReader in;
		int count = 0;
		try {
			in = new ItemReader(getPath());
		} catch ( FileNotFoundException fe ) {
			return 0;
		}
		Hashtable hash;
		while ( ( hash = in.readItem( ":" ) ) != null ) {
			// 削除レコードの場合
			String data = (String) hash.get("INVALIDATE");
			if (data != null) {
				continue;
			}
			// Counts every non-deleted record, including ones without CELLULAR that getAccountAll
			// would leave out.
			count++;
		}
		in.close();
		return count;
	}

	/**
	 * 登録ユーザ数を取得
	 * @param group_no 所属グループの番号（1～n）
	 * @return	int
	 */
	public synchronized int getAccountCount(int group_no) throws IOException {
		int count = 0;
		// This overload does not read the account file: it counts per-user files in that file's
		// parent directory.
		File hFile = new File(getPath());
		String _path = hFile.getParent();
		int flen = hFile.getParentFile().list(new FileExtensionFilter(hFile.getParentFile().getAbsolutePath(), "ndt")).length;
		// With no files accepted by the "ndt" filter, the count is 0 without loading anything.
		if (flen > 0) {
			GateAccount[] users = searchAccountFromDir(_path);
			// 有効なアカウントが無い場合、nullが返る
			if (users != null) {
				for (int n = 0; n < users.length; n++) {
					if (users[n].getGroupNo() == group_no) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * 個別ユーザデータを読み込み
	 */
	public synchronized GateAccount loadAccount(String fname) {
		// Only the first record of the file is read, and it must have CELLULAR or null is
		// returned; errors are logged.
		try {
			ItemReader in = new ItemReader(fname);
			Hashtable hash = in.readItem(":");
			if (hash != null) {
				String data = (String) hash.get("CELLULAR");
				if (data != null) {
					// 見つかった場合、アカウント情報返す
					GateAccount user = new GateAccount(hash);
					getAlias(user, hash);
					in.close();
					return user;
				}
			}
			in.close();
		} catch (Exception e) {
			Logger.error(e);
		}
		return null;
	}

	public synchronized GateAccount[] searchAccountFromDir(String _path) {
		// 格納ディレクトリ下の全ファイルを取得
		File path = new File(_path);
		// If the directory can't be listed, list is null and the failure at list.length is logged
		// and null returned.
		File[] list = path.listFiles(new FileExtensionFilter(_path, "ndt"));
		// 配列作成
		GateAccount[] result = null;
		Vector vec = new Vector();
		try {
			for (int n = 0; n < list.length; n++) {
				// 個別ユーザデータを読み込み
				GateAccount user = loadAccount(list[n].getAbsolutePath());
				if (user != null) {
					// ベクタに追加
					vec.addElement(user);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
		// No loadable accounts gives null rather than an empty array, as in the other search
		// methods.
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		return result;
	}

	protected synchronized void getAlias(GateAccount account, Hashtable hash) {
		// Aliases are read as ALIAS_1, ALIAS_2 and so on until the first missing number; with
		// ALIAS_1 and ALIAS_3 present, only ALIAS_1 is added.
		int i = 1;
		while (true) {
			String s = (String)hash.get((new StringBuffer()).append("ALIAS_").append(i).toString());
			if (s == null) {
					break;
			}
			account.addAlias(s);
			i++;
		}
	}

	/**
	 * ユーザ登録情報を新規追加します
	 * @param account GateAccount クラス
	 * @return boolean true=成功、false=失敗
	 */
	public synchronized boolean createAccount(GateAccount account) throws IOException {
		// Mode false removes nothing, so the new record is appended even if a record with the same
		// SUB_ID is already there.
		return saveAccount(account,false);
	}

	/**
	 * ユーザ登録情報を変更します
	 * 　指定したアカウントを削除し、新しいアカウントを新規追加します
	 * @param old_account 削除対象のアカウント
	 * @param new_account 新規登録するアカウント
	 * @return boolean true=成功、false=失敗
	 */
	public synchronized boolean modifyAccount(GateAccount old_account, GateAccount new_account) throws IOException {
		// 指定したユーザを削除する
		if (old_account != null) {
			// The old account is marked and written first so that its valid record is replaced; if
			// that write fails the new account is not saved.
			old_account.setInvalidate();
			if (! saveAccount(old_account,true)) {
				return false;
			}
		}
		return saveAccount(new_account,false);
	}

	/**
	 * ユーザ登録情報を変更します
	 * 　指定したアカウントの処理要求識別子を新しい識別子に更新します
	 * @param old_account 変更対象のアカウント
	 * @param new_id 新しい処理要求識別子
	 * @return boolean true=成功、false=失敗
	 */
	public synchronized boolean modifyAccount(GateAccount old_account, String new_id) throws IOException {
		return true;
	}
	
	/**
	 * ユーザ登録情報を削除します
	 * @param account 削除対象のGateAccount クラス
	 * @return boolean true=成功、false=失敗
	 */
	public synchronized boolean deleteAccount(GateAccount account) throws IOException {
		// Replaces the account's valid record with an invalidated copy, which later lookups skip
		// and adjust removes.
		account.setInvalidate();
		if (! saveAccount(account,true)) {
			return false;
		}
		return true;
	}

	/**
	 * 指定のキーワードでユーザ登録情報を検索します
 	 * スペース、カンマで空白分割したワードの何れかがメ
	 * ッチする項目からアカウントを検索します
	 * @param data 検索キーワード、スペース、カンマで空白分割が有効
	 * @return GateAccountクラスの配列、nullの場合、該当無し
	 */
	public GateAccount[] searchAccount(String data) {
		// No search words means every valid account is returned.
		String[] keywords = getSearchTokens(data);
		if (keywords.length == 0) {
			return getAccountAll();
		}
		GateAccount[] result = null;
		Vector vec = new Vector();
		try {
			// アカウントデータ参照オープン
			ItemReader in = new ItemReader(getPath());
			Hashtable hash;
			while ((hash = in.readItem(":")) != null) {
				// 削除レコード、空データの場合
				if ((String) hash.get("INVALIDATE") != null ||
					(String) hash.get("CELLULAR") == null) {
					continue;
				}
				// 指定ワードと検索対象項目のマッチング
				boolean ismatch = false;
				// A record matches when any keyword appears, ignoring case, in any of the four
				// fields; keyword "090" matches CELLULAR "09012345678".
				ismatch |= isMatchStrings((String) hash.get("CELLULAR"), keywords);
				ismatch |= isMatchStrings((String) hash.get("SUB_ID"), keywords);
				ismatch |= isMatchStrings((String) hash.get("FULL_NAME"), keywords);
				ismatch |= isMatchStrings((String) hash.get("LOGIN_NAME"), keywords);
				if (ismatch) {
					// 一致した場合、配列に追加
					GateAccount user = new GateAccount(hash);
					getAlias(user, hash);
					vec.addElement(user);
				}
			}
			in.close();
		} catch (Exception e) {
			return null;
		}
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		return result;
	}
																																
	/**
	 * 指定のキーワードとグループ番号でユーザ登録情報を
	 * 検索します
	 * @param data 検索キーワード、スペース、カンマで空白分割が有効
	 * @param group_no 所属グループの番号（1～n）
	 * @return GateAccountクラスの配列、nullの場合、該当無し
	 */
	public GateAccount[] searchAccount(String data, int group_no) {
		// 電話番号、ユーザ名で検索
		GateAccount[] users = searchAccount(data);
		if (users == null || users.length == 0) {
			return null;
		}
		GateAccount[] result = null;
		Vector vec = new Vector();
		for (int n = 0; n < users.length; n++) {
			// 所属グループ番号の一致
			if (group_no > 0 && users[n].getGroupNo() == group_no) {
				vec.addElement(users[n]);
			}
		}
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		return result;
	}

	/**
	 * 全ユーザの登録情報を取得します
	 * @return GateAccountクラスの配列、nullの場合、該当無し
	 */
	public GateAccount[] getAccountAll() {
		GateAccount[] result = null;
		Vector vec = new Vector();
		try {
			// アカウントデータ参照オープン
			ItemReader in = new ItemReader(getPath());
			Hashtable hash;
			while ((hash = in.readItem(":")) != null) {
				// 削除レコード、空データの場合
				if ((String) hash.get("INVALIDATE") != null ||
					(String) hash.get("CELLULAR") == null) {
					continue;
				}
				// 配列に追加
				GateAccount user = new GateAccount(hash);
				getAlias(user, hash);
				vec.addElement(user);
			}
			in.close();
		} catch (Exception e) {
			Logger.warn(e);
			return null;
		}
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		return result;
	}

	/**
	 * 新着通知が有効で通知用パスワードが設定されたアカウントを取得します
	 * @return GateAccountクラスの配列、nullの場合、該当無し
	 */
	public GateAccount[] getRecentAccount() {
		GateAccount[] result = null;
		Vector vec = new Vector();
		try {
			// アカウントデータ参照オープン
			ItemReader in = new ItemReader(getPath());
			Hashtable hash;
			while ((hash = in.readItem(":")) != null) {
				// 削除レコードの場合
				if ((String) hash.get("INVALIDATE") != null) {
					continue;
				}
				// 新着通知の対象かを判定
				GateAccount user = new GateAccount(hash);
				// Only accounts with new-message notice on and a non-empty encrypted notification
				// password are kept.
				if (!user.isNotifyNewMessage()) {
					continue;
				}
				if (Text.isEmpty(user.getEncriptedNotificationPassword())) {
					continue;
				}
				// 配列に追加
				getAlias(user, hash);
				vec.addElement(user);
			}
			in.close();
		} catch (Exception e) {
			Logger.warn(e);
			return null;
		}
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		return result;
	}
	
	/*------------------------------------------------------
		j a v a  p r o t e c t e d
	------------------------------------------------------*/

	/**
	 * アカウントデータを保存します
	 * @param account 保存対象のアカウント
	 * @param mode true=同じ処理要求識別子の有効レコードを置き換える
	 * @return boolean true=成功、false=失敗
	 */
	protected synchronized boolean saveAccount(GateAccount account, boolean mode) throws IOException {
		// 取得ファイル名
		String _path = getPath();
		// 空の一時ファイルを削除
		new File(_path + ".tmp").delete();
		// アカウントデータ更新
		ItemReader in = null;
		ItemWriter out = null;
		// Becomes false when reading or writing fails, which stops the file swap below.
		boolean bproc = true;
		try {
			// アカウントデータ参照、一時ファイルに更新オープン
			if (new File(_path).exists()) {
				in = new ItemReader(_path);
			}
			// Without an existing account file, the temp file gets only the new record.
			out = new ItemWriter(_path + ".tmp");
			// 更新後のデータ格納
			String[] list;
			// Records are compared on the raw "SUB_ID:value" string, so the match is exact and
			// case-sensitive.
			String target = "SUB_ID:" + account.getSubID();
			while (in != null && (list = in.readItem()) != null) {
				// アカウントの無効化の場合、アカウント削除のみ
				boolean bput = true;
				for (int n = 0; n < list.length; n++) {
					// In mode true a record with the same SUB_ID is dropped unless it already
					// holds INVALIDATE; with records A(SUB_ID x), B(SUB_ID x, INVALIDATE) and
					// C(SUB_ID y), saving x keeps B and C and drops A.
					if (list[n].equals(target) && mode) {
						bput = false;
						for (int i = 0; i < list.length; i++) {
							if (list[i].startsWith("INVALIDATE:")) {
								bput = true;
								break;
							}
						}
						break;
					}
				}
				if (bput) {
					out.writeItem(list);
				}
			}
			// 指定アカウントのデータ格納
			if ((list = account.toStrings()) != null) {
				out.writeItem(list);
			}
		} catch (Exception e) {
			Logger.warn(e);
			bproc = false;
		} finally {
			// ファイルクローズして更新
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
		if (!bproc) {
			return false;
		}
		// ファイル更新
		try {
			File fo = new File(_path);		//original
			File f = new File(_path + ".tmp");		//tmp
			File fb = new File(_path + ".bak");	//backup
			// Removing the old backup first lets the rename to ".bak" succeed on platforms that
			// refuse to overwrite.
			fb.delete();
			int retry = 0;
			if (fo.exists()) {
				// Each rename is retried every 10 ms, up to 500 times, so about five seconds,
				// before giving up.
				while (! fo.renameTo(fb)) {	// org→bak
					if (++retry > RENAME_RETRY) return false;
					Thread.sleep(10);
					System.out.print(".");
				}
			}
			retry = 0;
			while (! f.renameTo(new File(_path))) {	// tmp→org
				if (++retry > RENAME_RETRY) {
					// If the temp file can't take the original name, the backup is renamed back so
					// the account file is not left missing.
					fb.renameTo(fo);	// bak→org に戻す
					return false;
				}
				Thread.sleep(10);
				System.out.print("X");
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * アカウントリストの無効レコードを削除します
	 * @return boolean true=成功、false=失敗
	 */
	public synchronized boolean adjust() throws IOException {
		// 取得ファイル名
		String _path = getPath();
		// Compacts the account file by copying only records without INVALIDATE and swapping files
		// as saveAccount does.
		try {
			// 空の一時ファイルを削除
			File temp = new File(_path + ".tmp");
			temp.delete();
		} catch (Exception e) {
			return false;
		}
		// アカウントデータ有効レコードのみコピー
		ItemReader in = null;
		ItemWriter out = null;
		boolean bproc = true;
		try {
			// アカウントデータ参照、一時ファイルに更新オープン
			in = new ItemReader(_path);
			out = new ItemWriter(_path + ".tmp");
			// 更新後のデータ格納
			String[] list;
			while ((list = in.readItem()) != null) {
				// 有効レコードの場合、データ格納
				boolean bput = true;
				for (int n = 0; n < list.length; n++) {
					if (list[n].startsWith("INVALIDATE:")) {
						bput = false;
						break;
					}
				}
				if (bput) {
					out.writeItem(list);
				}
			}
		} catch (Exception e) {
			bproc = false;
		} finally {
			// ファイルクローズして更新
			if (in != null) {
				in.close();;
			}
			if (out != null) {
				out.close();
			}
		}
		if (!bproc) {
			return false;
		}
		// ファイル更新
		try {
			File fo = new File(_path);	//original
			File f = new File(_path + ".tmp");		//tmp
			File fb = new File(_path + ".bak");	//backup
			fb.delete();
			int retry = 0;
			if (fo.exists()) {
				while (! fo.renameTo(fb)) {	// org→bak
					if (++retry > RENAME_RETRY) return false;
					Thread.sleep(10);
					System.out.print(".");
				}
			}
			retry = 0;
			while (! f.renameTo(new File(_path))) {	// tmp→org
				if (++retry > RENAME_RETRY) {
					fb.renameTo(fo);	// bak→org に戻す
					return false;
				}
				Thread.sleep(10);
				System.out.print("X");
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 指定したデータ群のいずれかが、対象データに含まれ
	 * ているかを判別します
	 * @param data 対象のデータ文字列
	 * @param values 指定データ群
	 * @return boolean true=含まれる、false=含まれない
	 */
	protected boolean isMatchStrings(String data, String[] values) {
		// An empty or null field never matches, even when a keyword is empty.
		if ( Text.isEmpty(data) ) {
			return false;
		}
		for (int n = 0; n < values.length; n++) {
			// A case-insensitive substring test; data "Yamada" with keyword "mad" gives index 2
			// and matches.
			if (Text.indexOfIgnoreCase(data, values[n]) >= 0) {
				return true;
			}
		}
		return false;
	}
}
