package jp.co.pellarex.xgate.addressbook;

import java.io.IOException;

import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.util.LdapConfig;

/** アドレス帳を取得、更新するクラス */
public class AddressBookManagerFactory  {

  /**
   * ファイルアクセスのAddressBookManagerを構築
   * @param file String
   * @return AddressBookManager
   */
  public static AddressBookManager createInstance(String file) {
    // Builds the same file-backed manager as AddressBookManager.createInstance(String).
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
  	// Unlike AddressBookManager.createInstance, this hands over the LdapConfig itself instead of
  	// its URL, search base, user and password.
  	return new AddressBookManagerLdap(conf, file, owner, address, ownerFieldName, addressFieldName);
  }
  
}
