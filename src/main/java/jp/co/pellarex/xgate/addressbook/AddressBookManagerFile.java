/*
 * Stores each account's address book as a text file of "KEY:value" items, one group per entry
 * closed by a "." item, in a directory chosen by the account's group number and named by its
 * cellular phone number. getAddressBook parses that file into AddressBookEntry objects. save first
 * moves the current file to a ".bak" copy through rename and then rewrites every entry.
 * changeAccout reuses the same rename to move a file when an account changes. The public methods
 * that touch files are synchronized on the manager, so reads and writes through one instance do
 * not interleave.
 */
package jp.co.pellarex.xgate.addressbook;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import jp.co.pellarex.util.ItemReader;
import jp.co.pellarex.util.ItemWriter;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.account.GateAccount;

/**
 * アドレス帳からアドレス情報を取得したり、保存したりする.
 */
public class AddressBookManagerFile extends AddressBookManager {
  private String _addressDir = null;
  /**
   * The same charset is used for reading and writing, so files written by save are read back
   * unchanged.
   */
  private String _encode = "UTF-8";
  /**
   * Only the first separator splits key from value on reading, so values may themselves contain
   * colons.
   */
  private String _delim = ":";
  
  public AddressBookManagerFile(String addressDir) {
    _addressDir = addressDir;
  }
  
  /**
   * 個人のアドレス帳を取得する.
   * 
   * @param account GateAccount
   * @return AddressBook
   */
  public synchronized AddressBook getAddressBook(GateAccount account) throws IOException {
    AddressBook book = new AddressBook();
    // アドレス帳ファイル名を取得
    String addressFile = getFileName(account);
    File file = new File(addressFile);
    // ファイルがなければ新規扱い
    if (!file.canRead())
      return book;
  
    ItemReader reader;
    try {
      reader = new ItemReader(addressFile, _encode);
    } catch (UnsupportedEncodingException e) {
      Logger.error(e);
      throw new RuntimeException(e.getMessage());
    } catch (FileNotFoundException e) {
      Logger.error(e);
      // ファイル見つからなければ新規扱い
      return book;
    }
    String[] strs;
    while ((strs = reader.readItem()) != null) {
      AddressBookEntry entry = new AddressBookEntry();
      for (int i = 0; i < strs.length; i++) {
        if (Text.isEmpty(strs[i]))
          continue;
          
        // The key is the first token, and the value is everything after the key and one separator;
        // for example "MAILADDRESS:a:b" gives the value "a:b".
        StringTokenizer token = new StringTokenizer(strs[i], _delim);
        String key = token.nextToken();
        // An item such as "ADDRESS:" has no second token, so it is skipped and that field stays
        // null.
        if( token.hasMoreElements()) {
	        String value = "";          
	        if( strs[i].length() > key.length() + 1)
	        	value = strs[i].substring( key.length() + 1);
	        	
	        // Keys match regardless of case, and unknown keys are ignored.
	        if (key.equalsIgnoreCase("ID"))
	          entry.setId(value);
	        else if (key.equalsIgnoreCase("NICKNAME"))
	          entry.setNickName(value);
	        else if (key.equalsIgnoreCase("MAILADDRESS"))
	          entry.setMailAddress(value);
	        else if (key.equalsIgnoreCase("ADDRESS"))
	          entry.setAddress(value);
	        else if (key.equalsIgnoreCase("PHONE"))
	        	entry.setPhone(value);
	        else if (key.equalsIgnoreCase("KANA"))
	          entry.setKana(value);
	       }          
      }
      if (entry.getNickName() != null) {
        book.addEntry(entry);
      }
    }
    reader.close();
    return book;
  }
  
  /**
   * 個人のアドレス帳を登録する.
   * 
   * @param account GateAccount
   * @param entry AddressBookEntry
   */
  public synchronized void saveEntry(GateAccount account, AddressBookEntry entry) {
    String val = null;
    try {
      ItemWriter writer = new ItemWriter(getFileName(account), _encode);
      // An entry with a null ID is not written.
      if (entry.getId() == null || entry.getNickName() == null ||
          entry.getMailAddress() == null)
        return;

      writer.writeItem("ID" + _delim + entry.getId());
      writer.writeItem("NICKNAME" + _delim + entry.getNickName());
      writer.writeItem("MAILADDRESS" + _delim + entry.getMailAddress());
      if ((val = entry.getAddress()) != null) {
        writer.writeItem("ADDRESS" + _delim + val);
      }
      if ((val = entry.getPhone()) != null) {
        writer.writeItem("PHONE" + _delim + val);
      }
      if ((val = entry.getKana()) != null) {
        writer.writeItem("KANA" + _delim + val);
      }
      // A lone period closes this entry's group of items.
      writer.writeItem(".");
      writer.close();
    } catch (Exception e) {
      Logger.warn(e);
    }
    return;
  }
  
  
  /**
   * アドレス帳を登録する.
   * 
   * @param account GateAccount
   * @param book AddressBook
   * @exception XGateException
   */
  public synchronized void save(GateAccount account, AddressBook book)
     throws XGateException {
    String val = null;
    try {
      // アドレス帳ファイル名を取得
      File file = new File(getFileName(account));
      // 編集前の状態を保存する
      File backFile = new File(getFileName(account) + ".bak");
      // ファイル名をrename
      rename(file, backFile);
      
      ItemWriter writer = new ItemWriter(getFileName(account), _encode);
      
      for (int i = 0; i < book.size(); i++) {
        AddressBookEntry entry = book.getEntry(i);
        if (entry.getId() == null || entry.getNickName() == null ||
            entry.getMailAddress() == null)
          continue;
        writer.writeItem("ID" + _delim + entry.getId());
        writer.writeItem("NICKNAME" + _delim + entry.getNickName());
        writer.writeItem("MAILADDRESS" + _delim + entry.getMailAddress());
        // getAddress returns "" instead of null, so an ADDRESS item is always written, possibly as
        // "ADDRESS:", which reading skips.
        if ((val = entry.getAddress()) != null) {
          writer.writeItem("ADDRESS" + _delim + val);
        }
        if ((val = entry.getPhone()) != null) {
          writer.writeItem("PHONE" + _delim + val);
        }
        if ((val = entry.getKana()) != null) {
          writer.writeItem("KANA" + _delim + val);
        }
        writer.writeItem(".");
      }
      writer.close();
    } catch (Exception e) {
      Logger.warn(e);
      // Any failure, including a failed rename or a null file name, is reported as code 200.
      throw new XGateException("", 200);
    }
    return;
  }
  
  /**
   * ファイル名をrenameする
   * 
   * @param old File
   * @param newfile File
   */
  private void rename(File old, File newfile) throws Exception {
    if (old.toString().equals(newfile.toString()))
      return;

    // The target is deleted first, since File.renameTo can fail when the target already exists.
    newfile.delete();
    if (old.exists()) {
      int cnt = 0;
      // This allows up to 11 attempts, with a 10 ms pause after each failure, or about 110 ms in
      // all before giving up.
      do {
        if (old.renameTo(newfile))
          return;
        Thread.sleep(10L);
      } while (++cnt <= 10);

      Logger.warn(new StringBuffer("Can't rename file. ").
          append(old.toString()).append(" -> ").
          append(newfile.toString()).toString());
      throw new XGateException("", 200);
    }
    // When the source does not exist nothing is renamed, but the target has already been deleted.
    return;
  }

  /**
   * アドレス帳ファイル名を作成する.
   * 
   * @param account GateAccount
   * @return String
   */
  private String getFileName(GateAccount account) {
    String dirName = _addressDir.substring(0);
    // A group number above zero adds a subdirectory; for example directory "/d", group 3 and phone
    // "090" give "/d/3/090.adr".
    if (account.getGroupNo() > 0)
      dirName += ("/" + String.valueOf(account.getGroupNo()) + "/");
    File dir = new File(dirName);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      Logger.warn(new StringBuffer("Can't create dir. ").
          append(dir.toString()).toString());
      // This returns null when the directory cannot be created, and new File(null) in the callers
      // then throws NullPointerException.
      return null;
    }
    return dir.toString() + '/' +
        account.getCellularPhoneNumber() + ".adr";
  }
  
  /**
   * アカウントが変更された場合にアカウントごとの情報を更新する.
   * 
   * @param oldAccount GateAccount
   * @param newAccount GateAccount
   * @exception XGateException
   */
  public synchronized void changeAccout(GateAccount oldAccount, GateAccount newAccount)
  throws XGateException {
    try {
      File old = new File(getFileName(oldAccount));
      File newfile = new File(getFileName(newAccount));
        // ファイル名をrename
      rename(old, newfile);
    
    } catch (Exception e) {
      // Any failure while moving the file is reported as code 204.
      throw new XGateException("", 204);
    }
    return;
  }

  public void removeEntry(String userId, String addressId) {
  }

}
