/*
 * Holds one group: its number, name, flag bits, account limit and where its address book lives.
 * That is either an LDAP server with a search base or a single database server. A group is built
 * from a key/value record, from LDAP attributes, or directly. toStrings writes the same
 * "KEY:value" lines the record constructor reads back, so a file-stored group survives a save and
 * reload. A group that fails to parse keeps number 0, and a deleted group produces no lines.
 */
package jp.co.pellarex.xgate.account;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.directory.Attributes;

import jp.co.pellarex.net.ldap.LdapAttributeTable;
import jp.co.pellarex.util.Text;

/**
 *	グループ
 **/
public class GroupItem {
	private int _number = 0;
	private String _name;
	private boolean _delete = false;
	private int _flag = 0;
	/**
	 * Defaults to 1, which is also used when MAX_ACCOUNT is missing or unparsable.
	 */
	private int _max_account = 1;
	private int _sum_account = 0;

	private String _ldapServer;				//	アドレス帳
	private String _ldapSearchBase;				//	アドレス帳
	private String _dbServer;				//	アドレス帳
	/**
	 * These are default attribute names; setLdap replaces them with whatever it is given, even
	 * null, and toStrings then omits them.
	 */
	private String _ldap_cn = "cn";
	private String _ldap_mail = "mail";

	public static final int LDAP_CHECKGROUP = 0x01;

	/**
	 * コンストラクタ
	 **/
	public GroupItem(){
	}

	/**
	 * コンストラクタ
	 *	@param num int 番号
	 *	@param name String 名前
	 **/
	public GroupItem(int num, String name){
		setNumber(num);
		setName(name);
	}

	/**
	 * コンストラクタ
	 *	@param num int 番号
	 *	@param name String 名前
	 *	@param Server String
	 *	@param flag int 機能の制限用のフラグ
	 **/
	public GroupItem(int num, String name, String Server,
		String ldapBase, String cn, String mail, int flag){
		this(num, name);
		// Server and base together mean LDAP, and a server alone is taken as the database server.
		// With no server, neither is set.
		if (!Text.isEmpty(Server) && !Text.isEmpty(ldapBase)){
			setLdap(Server, ldapBase, cn, mail);
		}
		else if (!Text.isEmpty(Server)){
			setDbServer(Server);
		}
		setFlag(flag);
	}

	//コンストラクタ
	public GroupItem(Hashtable items){
		int num = Text.parseInt((String)items.get("GROUP_NUMBER"), 0);
		String name = (String)items.get("GROUP_NAME");
		// A missing or non-positive number leaves the object with number 0 and nothing else set,
		// which GroupManager_File treats as a record to skip.
		if( num <= 0 ) return;
		setNumber(num);
		setName(name);

		String ldap_server = (String)items.get("ADDRESS_SERVER");
		String ldap_base = (String)items.get("ADDRESS_SEARCHBASE");
		String ldap_cn = (String)items.get("ADDRESS_CN");
		String ldap_mail = (String)items.get("ADDRESS_MAIL");
		if( !Text.isEmpty(ldap_server) && !Text.isEmpty(ldap_base) ){
			setLdap( ldap_server, ldap_base, ldap_cn, ldap_mail );
		}
		else if( !Text.isEmpty(ldap_server) ){
			setDbServer(ldap_server);
		}
		int flag = Text.parseInt((String)items.get("FLAG"),0);
		if( flag > 0 ){
			setFlag(flag);
		}
		// Example: a record without MAX_ACCOUNT gives 1. Since toStrings writes MAX_ACCOUNT only
		// when it is above 0, a stored 0 also comes back as 1.
		setMaxAccount(Text.parseInt((String)items.get("MAX_ACCOUNT"), 1));
	}

	private String getAttribute(Attributes attrs, String key){
		try{
			// A missing attribute makes get return null and this call throw, so every failure here
			// yields null.
			return (String)attrs.get(key).get();
		}
		catch (Exception e){
			return null;
		}
	}

	public GroupItem(Attributes attrs, LdapAttributeTable table){
		// Attribute names come through the table, so the LDAP schema names can differ from these
		// keys.
		int num = Text.parseInt(getAttribute(attrs, table.get("orangeGroupNo")), 0);
		if( num <= 0 ) return;
		String name = getAttribute(attrs, table.get("orangeGroupName"));
		// Unlike the record constructor, a missing name also leaves the group unset, and this path
		// never sets a database server.
		if( name == null ) return;
		setNumber(num);
		setName(name);

		String ldap_server = getAttribute(attrs, table.get("orangeAddressServer"));
		String ldap_base = getAttribute(attrs, table.get("orangeAddressSearchBase"));
		String ldap_cn = getAttribute(attrs, table.get("orangeAddressCN"));
		String ldap_mail = getAttribute(attrs, table.get("orangeAddressMail"));
		if( !Text.isEmpty(ldap_server) && !Text.isEmpty(ldap_base) ){
			setLdap( ldap_server, ldap_base, ldap_cn, ldap_mail );
		}
		int flag = Text.parseInt(getAttribute(attrs, table.get("orangeGroupFlag")),0);
		if( flag > 0 ){
			setFlag(flag);
		}
		setMaxAccount(Text.parseInt(getAttribute(attrs, table.get("orangeMaxAccount")), 1));
	}

	public void setNumber(int num){
		// Ignores non-positive numbers, keeping the previous value.
		if(num > 0) _number = num;
	}

	public void setName(String name){
		if( !Text.isEmpty(name) ) _name = name;
	}

	public void setLdap(String server, String base, String cn, String mail){
		setLdapServer(server);
		setLdapSearchbase(base);
		setCN(cn);
		setMail(mail);
	}

	private void setLdapServer(String server){
		_ldapServer = server;
	}

	private void setLdapSearchbase(String base){
		_ldapSearchBase = base;
	}

	private void setCN(String cn){
		_ldap_cn = cn;
	}
	private void setMail(String mail){
		_ldap_mail = mail;
	}
	private void setFlag(int flag){
		_flag = flag;
	}

	public void addFlag(int flag){
		// Adds the bits only when none of them is already set. Example: with _flag 2, addFlag(1)
		// gives 3, and a second addFlag(1) keeps 3. addFlag(3) on 2 changes nothing because the
		// bit for 2 overlaps.
		if ((_flag & flag) == 0){
			_flag += flag;
		}
	}

	public void setDbServer(String server){
		_dbServer = server;
	}
	
	public void delete(){
		_delete = true;
	}

	public void setMaxAccount(int max){
		_max_account = max;
	}

	public int getNumber(){
		return _number;
	}

	public String getName(){
		return _name;
	}

	public String getPublicAddressbookLdapURL(){
		return _ldapServer;
	}

	public String getPublicAddressbookSearchbase(){
		return _ldapSearchBase;
	}

	public String getPublicAddressbookCNAttributeName(){
		return _ldap_cn;
	}

	public String getPublicAddressbookMailAttributeName(){
		return _ldap_mail;
	}

	public boolean isDeleted(){
		return _delete;
	}

	public String getDbServer(){
		return _dbServer;
	}
	public int getFlag(){
		return _flag;
	}

	public boolean isCheckGroupNo(){
		// True when the lowest bit, LDAP_CHECKGROUP, is set on a positive flag; a negative odd
		// flag gives -1 here and so false.
		if((_flag % 2) > 0){
			return true;
		}
		//(_flag % 2) == 0
		return false;
	}

	public int getMaxAccountCount(){
		return _max_account;
	}
	
	public String toString(){
		return Integer.toString(_number);
	}

	public Vector toStrings(){
		Vector vec = new Vector();
		vec.addElement("GROUP_NUMBER:" + _number);
		vec.addElement("GROUP_NAME:" + _name);
		if (!Text.isEmpty(_ldapServer) &&
			!Text.isEmpty(_ldapSearchBase)){

			vec.addElement("ADDRESS_SERVER:" + _ldapServer);
			vec.addElement("ADDRESS_SEARCHBASE:" + _ldapSearchBase);
			
			if (!Text.isEmpty(_ldap_cn)){
				vec.addElement("ADDRESS_CN:" + _ldap_cn);
			}
			if (!Text.isEmpty(_ldap_mail)){
				vec.addElement("ADDRESS_MAIL:" + _ldap_mail);
			}
		}else if (!Text.isEmpty(_dbServer)){
			vec.addElement("ADDRESS_SERVER:" + _dbServer);
		}
		if (_flag > 0){
			vec.addElement("FLAG:" + _flag);
		}
		if (_max_account > 0){
			vec.addElement("MAX_ACCOUNT:" + _max_account);
		}

		// The list always holds at least the number and name, so null comes back only for a
		// deleted group.
		if (vec.size() > 0 && !_delete) return vec;
		return null;
	}

	public int getSumAccount() {
		return _sum_account;
	}

	public void setSumAccount(int _sum_account) {
		this._sum_account = _sum_account;
	}

}
