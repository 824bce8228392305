package jp.co.pellarex.xgate.addressbook;

import java.io.IOException;

import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.LdapConfig;

/** アドレス帳を取得、更新するクラス */
public abstract class AddressBookManager {
  
  /**
   * ファイルアクセスのAddressBookManagerを構築
   * @param file String
   * @return AddressBookManager
   */
  public static AddressBookManager createInstance(String file) {
    // file is the directory that holds one address book file per account.
    return new AddressBookManagerFile(file);
  } 
  
  /**
   * LDAPアクセスのAddressBookManagerを構築
   * @param conf LdapConfig
   * @param file String
   * @param owner String
   * @param address String
   * @param ownerFieldName String
   * @param addressFieldName String
   * @return AddressBookManager
   * @exception XGateException
   * @exception IOException
   */  
  public static AddressBookManager createInstance(LdapConfig conf, String file, 
      String owner, String address, String ownerFieldName, String addressFieldName) 
  	throws XGateException, IOException 
  {
  	// Passes the LDAP settings as separate values. AddressBookManagerFactory passes the whole
  	// config object to a different constructor.
  	return new AddressBookManagerLdap(conf.getUrl(), conf.getSearchBase(),
  			conf.getUser(), conf.getPassword(), file, owner, address, ownerFieldName, addressFieldName);
  }
  
  /**
   * AddressBookを取得
   * @param account GateAccount
   * @return AddressBook
   * @exception IOException
   */
  public abstract AddressBook getAddressBook(GateAccount account)
      throws IOException;

  /**
   * アドレスブックをセーブ
   * @param account GateAccount
   * @param book AddressBook
   * @exception XGateException
   */
  public abstract void save(GateAccount account, AddressBook book)
	 throws XGateException;

  /**
   * アカウントが変更された場合にアカウントごとの情報を更新
   * @param oldAccount GateAccount
   * @param newAccount GateAccount
   * @exception XGateException
   */
  public abstract void changeAccout(GateAccount oldAccount, GateAccount newAccount)
  throws XGateException;

}
