/*
 * Loads groups from a Shift-JIS file of "KEY:value" records into the shared table and writes them
 * back. save writes to a ".tmp" file, moves the current file to ".bak" and the temp file into
 * place, and restores the backup if that last rename fails. delete only marks a group; it
 * disappears from the file at the next save.
 */
package jp.co.pellarex.xgate.account;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.pellarex.util.ItemReader;
import jp.co.pellarex.util.ItemWriter;
import jp.co.pellarex.util.Text;

public class GroupManager_File extends GroupManager {

	/**
	 * Static, so the path last loaded by any instance is the one every instance saves to.
	 */
	private static String _fileName;

	//コンストラクタ
	public GroupManager_File(){
		_items = new Hashtable();
	}
	
	//コンストラクタ
	public GroupManager_File(String filename) throws IOException{
		this();

		if (Text.isEmpty(filename) || _items.size() != 0) return;

		ItemReader in;
		try{
			in = new ItemReader(filename, "SJIS");
		}catch (UnsupportedEncodingException e){
			throw new RuntimeException(e.getMessage());
		}catch (FileNotFoundException e) {
			// ファイルが存在しない場合（無視する）
			e.printStackTrace();
			// A missing file leaves the table empty and the path unset by this call.
			return;
		}
		_fileName = filename;
		Hashtable data;
		while((data = in.readItem(":")) != null){
			GroupItem item = new GroupItem(data);
			// Records without a positive number are dropped, and only kept groups raise
			// _maxGroupNo.
			if (item.getNumber() <= 0) continue;
			add(item);
			_maxGroupNo = Math.max(_maxGroupNo, item.getNumber());
		}
		in.close();
	}

	public boolean save() throws IOException {
		if (Text.isEmpty(_fileName)) return false;
		//一時ファイルを作成して書き込む
		String tmp = _fileName + ".tmp";
		File f_tmp = new File(tmp);
		// Removes any existing temp file before writing.
		f_tmp.delete();

		ItemWriter out = new ItemWriter(tmp, "SJIS");
		try{
			Enumeration e = _items.keys();
			while(e != null && e.hasMoreElements()){
				Integer no = (Integer)e.nextElement();
				GroupItem item = (GroupItem)_items.get(no);
				if (item.isDeleted()) continue;
				Vector vec = item.toStrings();
				if (vec == null) continue;
				// A "." line follows each group's lines in the file.
				vec.addElement(".");
				try{
					out.writeItem(vec);
				}catch(Exception ex){
					throw ex;
				}
			}

		} catch (Exception ex){
			return false;
		}
		finally {
			out.close();
		}
		 
		try{
			File oldFile = new File(_fileName);
			File newFile = new File(_fileName + ".tmp");
			File bakFile = new File(_fileName + ".bak");

			bakFile.delete();

			if (oldFile.exists()){
				if (!oldFile.renameTo(bakFile)){
					// Retries a failed rename once after 10 ms before giving up.
					Thread.sleep(10);
 System.out.print(".");
					if (!oldFile.renameTo(bakFile)) return false;
				}
			}
			if (!newFile.renameTo(new File(_fileName))){
				Thread.sleep(10);
System.out.print("X");
				if (!newFile.renameTo(new File(_fileName))){
					// If the new file cannot be put in place, the backup is renamed back so the
					// old data is kept.
					bakFile.renameTo(new File(_fileName));
					return false;
				}
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
		
	}

	public boolean add(GroupItem item){
		_items.put(new Integer(item.getNumber()), item);
		_maxGroupNo = Math.max(_maxGroupNo, item.getNumber());
		return true;
	}

	public boolean modify(GroupItem item){
		// Putting by number replaces any existing item with that number, so modify behaves as add.
		return add(item);
	}

	public boolean delete(GroupItem item){
		if (item == null) return false;
		// Only marks the item; it stays in the table, and save skips it from then on.
		item.delete();
		return true;
	}
}
