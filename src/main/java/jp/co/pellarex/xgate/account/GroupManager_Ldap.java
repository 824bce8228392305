/*
 * Keeps an in-memory table of groups read from an LDAP directory and writes group additions,
 * changes and deletions straight to that directory. The seven-argument constructor loads the
 * attribute-name mapping and initial-entry tables, then searches for every entry that has a
 * group-number attribute and caches them by number while tracking the highest number. add creates
 * the entry, reads it back and sends only the differing attributes; modify reads the current
 * values and does the same; both go through createUserSchema and executeLDAP. Every operation
 * opens its own NewLdapConnection from the stored URL, manager, password and search base, so no
 * connection is shared between calls.
 */
package jp.co.pellarex.xgate.account;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jp.co.pellarex.net.ldap.LdapAttributeTable;
import jp.co.pellarex.net.ldap.NewLdapConnection;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.SimpleLogger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.LdapInitializeTable;

public class GroupManager_Ldap extends GroupManager {
/** LDAPサーバのURL */
  private String ldapURL = "";
/** 検索ベース */
  private String searchBase = "";
/** 管理者 */
  private String manager;
/** パスワード */
  private String managerPassword;
/** 変換テーブル */
  private LdapAttributeTable attrTable = null;
/** 初期化テーブル */
  private LdapInitializeTable _initTable = null;

/** ldapのクライアント側で生成するエントリ用RDN*/
  private String entryRdn;

  public GroupManager_Ldap() {
    super();
    // Group numbers are cached here as Integer keys mapped to GroupItem; add and modify overwrite
    // the entry for the same number.
    this._items = new Hashtable();
  }

  /**
   * Configuration is applied in order: connection fields, then both tables, then the entry RDN
   * check, and only then the directory scan, because the scan's filter depends on the loaded
   * attribute table.
   */
  public GroupManager_Ldap(String aURL, String aSearchBase, String aManager, String aPassword, String attFilePath, String initFile, String entryRdn) throws IOException {
    this();
    this.ldapURL = aURL;
    this.searchBase = aSearchBase;

    // A blank manager or password leaves the field null, which is then passed as-is to every
    // NewLdapConnection.
    if (!Text.isEmpty(aManager)) {
      this.manager = aManager;
    }
    if (!Text.isEmpty(aPassword)) {
      this.managerPassword = aPassword;
    }

    attrTable = new LdapAttributeTable();

    _initTable = new LdapInitializeTable();

    // With no path given, the table stays empty; the paths are trimmed before loading.
    if (!Text.isEmpty(attFilePath)) {
      attrTable.load(attFilePath.trim());
    }
    if (!Text.isEmpty(initFile)) {
      _initTable.load(initFile.trim());
    }

    // The IOException carries no message and is raised after both tables have already been loaded.
    if (entryRdn == null) {
      throw new IOException();
    }
    else {
      this.entryRdn = entryRdn;
    }
    NewLdapConnection ldap = new NewLdapConnection(this.ldapURL, this.manager, this.managerPassword, this.searchBase);
    try {
      NamingEnumeration enumeration = this.getSearchResults(ldap);
      while (enumeration.hasMore()) {
        SearchResult sr = (SearchResult) enumeration.next();
        Attributes attrs = sr.getAttributes();
        GroupItem item = new GroupItem(attrs, this.attrTable);
        /** 団体コード上限は、99999に*/
        if (item.getNumber() < 99999 && item.getNumber() > 0) {
          // Only numbers 1 to 99998 are cached and counted toward the maximum; an entry numbered
          // 0, negative or 99999 is skipped without a log line.
          this._items.put(new Integer(item.getNumber()), item);
          this._maxGroupNo = Math.max(this._maxGroupNo, item.getNumber());
        }

      }
      SimpleLogger.trace("size : " + _items.size());
      SimpleLogger.trace("max : " + _maxGroupNo);
    }
    catch (Exception e) {
      // Any failure during the scan is logged and swallowed, so the manager keeps whatever groups
      // were cached before the error.
      SimpleLogger.warn(e);

    }
  }

  private NamingEnumeration getSearchResults(NewLdapConnection ldap) throws NamingException {
    return this.getSearchResultsImpl(ldap);
  }

  /**
   * Builds a presence filter from the mapped name of orangeGroupNo; if it maps to "groupNo", the
   * filter is "groupNo=*", searched over the whole subtree under the search base.
   */
  private NamingEnumeration getSearchResultsImpl(NewLdapConnection ldap) throws NamingException {
    SearchControls constraints = new SearchControls();
    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
    return ldap.search(new StringBuffer(String.valueOf(attrTable.get("orangeGroupNo"))).append("=*").toString(), constraints);
  }

  /**
   *
   * @return boolean
   */
  public boolean save() {
    // Nothing is buffered here: add, modify and delete write to the directory at once, so this
    // just reports success.
    return true;
  }

  /**
   * 団体を追加する。
   * @param group GroupItem 追加する団体
   * @return boolean 追加の成否
   */
  public boolean add( GroupItem group) {
    try{
      // With entryRdn "ou" and group number 12, rdn is "ou=12"; the full DN adds the search base.
      String rdn = new StringBuffer(String.valueOf(this.entryRdn)).append("=").append(group.getNumber()).toString();
      // The entry is created first with the object classes and initial attributes, then read back
      // so createUserSchema compares against what the directory actually stored rather than an
      // empty set.
      createLDAPEntry(group, rdn);
      // Keys in this table are lower-cased attribute names, matching the lookups in the Hashtable
      // overload of createUserSchema.
      Hashtable attrs = getAttributes( rdn );
      Vector vec = new Vector();
      createUserSchema( vec, "orangeGroupNo", Integer.toString( group.getNumber() ), attrs, rdn);
      createUserSchema( vec, "orangeGroupName", group.getName(), attrs,rdn );
      createUserSchema( vec, "orangeAddressServer", group.getPublicAddressbookLdapURL(), attrs,rdn );
      createUserSchema( vec, "orangeAddressSearchBase", group.getPublicAddressbookSearchbase(), attrs,rdn );
      createUserSchema( vec, "orangeAddressCN", group.getPublicAddressbookCNAttributeName(), attrs,rdn );
      createUserSchema( vec, "orangeAddressMail", group.getPublicAddressbookMailAttributeName(), attrs,rdn );
      createUserSchema( vec, "orangeGroupFlag", Integer.toString( group.getFlag() ), attrs,rdn );
      createUserSchema( vec, "orangeMaxAccount", Integer.toString( group.getMaxAccountCount() ), attrs,rdn );

      // The cache and maximum are updated only after the modify succeeds; a NamingException from
      // create, read-back or modify returns false and leaves the cache untouched.
      executeLDAP(rdn, vec);
      this._items.put(new Integer(group.getNumber()), group);
      this._maxGroupNo = Math.max(this._maxGroupNo, group.getNumber());
      return true;
    }
    catch(NamingException ne){
      SimpleLogger.error( ne );
      return false;
    }
  }
  
  /**
   * Rescans every group entry with the orangeGroupNo presence filter and rebuilds a GroupItem for
   * each until one has the requested number. It returns null when none matches or when the search
   * fails, since the exception is logged and not rethrown.
   */
  private Attributes getGroupAttributes(int groupNumber) throws IOException {
	  	Attributes attrs = null;
	    NewLdapConnection ldap = new NewLdapConnection(this.ldapURL, this.manager, this.managerPassword, this.searchBase);
	    
	    try {
	      NamingEnumeration enumeration = this.getSearchResults(ldap);
	      while (enumeration.hasMore()) {
	        SearchResult sr = (SearchResult) enumeration.next();
	        attrs = sr.getAttributes();
	        GroupItem item = new GroupItem(attrs, this.attrTable);
	        if(item.getNumber() == groupNumber)
	        	return attrs;
	      }
	    }
	    catch (Exception e) {
	      SimpleLogger.warn(e);
	    }
	    return null;
	  }
  
	  private void updateAttribute( Vector vec, String inAttName, String inAttValue,
				Attributes inOldEntry, String aRDN) {
		// Old values are looked up by mapped attribute name in the entry just read, so the String
		// overload decides from the stored value itself.
		String attValue = getAttribute(inOldEntry, attrTable.get(inAttName));
		createUserSchema( vec, inAttName, inAttValue, attValue, aRDN );
	}
  
  private String getAttribute(Attributes attrs, String key) {
		try
		{
			// Returns null when the attribute is absent (get returns null) or its value is not a
			// String, as both exceptions are caught.
			return (String) attrs.get(key).get();
		}
		catch(Exception ex)
		{
			return null;
		}
	}

  /**
   * 団体の情報を更新する。
   * @param group GroupItem 団体オブジェクト
   * @return boolean 更新の成否
   */
  public boolean modify(GroupItem group) {
    // Same RDN form as add; the group number is also how the existing entry is found.
    String rdn = new StringBuffer(String.valueOf(this.entryRdn)).append("=").append(group.getNumber()).toString();
    Attributes old_attrs;
	try {
		// A missing entry or failed search makes modify return false before any change is sent.
		old_attrs = getGroupAttributes(group.getNumber());
	} catch (IOException e1) {
		return false;
	}
    if (old_attrs == null)
    	return false;
    Vector vec = new Vector();
    updateAttribute(vec, "orangeGroupNo", Integer.toString(group.getNumber()), old_attrs, rdn);
	updateAttribute(vec, "orangeGroupName", group.getName(), old_attrs, rdn );
	updateAttribute(vec, "orangeAddressServer", group.getPublicAddressbookLdapURL(), old_attrs, rdn );
	updateAttribute(vec, "orangeAddressSearchBase", group.getPublicAddressbookSearchbase(), old_attrs, rdn );
	updateAttribute(vec, "orangeAddressCN", group.getPublicAddressbookCNAttributeName(), old_attrs, rdn );
	updateAttribute(vec, "orangeAddressMail", group.getPublicAddressbookMailAttributeName(), old_attrs, rdn );
	updateAttribute(vec, "orangeGroupFlag", Integer.toString( group.getFlag() ), old_attrs, rdn );
	updateAttribute(vec, "orangeMaxAccount",
			Integer.toString(group.getMaxAccountCount()), old_attrs, rdn);
    try {
      // If no attribute differs, executeLDAP sends nothing and modify still returns true and
      // refreshes the cached item.
      executeLDAP(rdn, vec);
      this._items.put(new Integer(group.getNumber()), group);
      return true;
    }
    catch (NamingException ne) {
      SimpleLogger.error(ne);
      return false;
    }
  }

  /**
   * 指定された団体を削除する。
   * @param item GroupItem 削除する団体
   * @return boolean 削除の成否
   */
  public boolean delete(GroupItem item) {
    if(item == null) return false;
    String rdn = new StringBuffer(String.valueOf(this.entryRdn)).append("=").append(item.getNumber()).toString();
    NewLdapConnection ldap = new NewLdapConnection(this.ldapURL, this.manager, this.managerPassword, this.searchBase);
    try{
      // The DN is the RDN joined to the search base; item.delete() is called only after the
      // directory deletion succeeds.
      ldap.deleteEntry(new StringBuffer(String.valueOf(rdn)).append(",").append(this.searchBase).toString());
      item.delete();
      return true;
    }catch(NamingException ne){
      SimpleLogger.error(ne);
      return false;
    }
  }

  /**
   * 指定したエントリの属性情報を取得する。
   * @param rdn String 検索するエントリのRDN
   * @throws NamingException LDAPエラー
   * @return Hashtable 属性情報
   */
  private synchronized Hashtable getAttributes(String rdn) throws
      NamingException {

	// The RDN string, such as "ou=12", is used directly as the search filter across the subtree.
	NewLdapConnection ldap = new NewLdapConnection(this.ldapURL, this.manager, this.managerPassword, this.searchBase);

	    SearchControls constraints = new SearchControls();
	    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
	    NamingEnumeration enumeration = ldap.search(rdn, constraints);

    Hashtable result = new Hashtable();

    // Only the first search result is read; when nothing matches, the table is empty and every
    // attribute looks unset to createUserSchema.
    if (enumeration.hasMore()) {
      SearchResult sr = (SearchResult) enumeration.next();
      result.put("dn", sr.getName());
      Attributes attrs = sr.getAttributes();

      for (NamingEnumeration enumid = attrs.getAll(); enumid.hasMore(); ) {
        Attribute at = (Attribute) enumid.next();

        for (NamingEnumeration enumvalue = at.getAll(); enumvalue.hasMore(); ) {
          // Attribute IDs are lower-cased, and for a multi-valued attribute each value overwrites
          // the previous one, so only the last value is kept.
          result.put(at.getID().toLowerCase(), enumvalue.next());
        }
      }
    }

    return result;
  }

  /**
   * LDAPサーバのエントリを作成する。
   * @param item GroupItem 作成する団体
   * @param rdn String 作成するエントリのRDN
   * @throws NamingException エントリ作成に失敗
   *
   */
  private void createLDAPEntry(GroupItem item, String rdn) throws NamingException {
	  NewLdapConnection newldap = new NewLdapConnection(this.ldapURL, this.manager, this.managerPassword, this.searchBase);
    Attributes attributes = new BasicAttributes();
    // Object classes come from the init table, and the other initial attributes are generated for
    // this group; each value is cast to String.
    attributes.put( _initTable.getObjectTable() );
    Hashtable hash = _initTable.getAttributeTable( item );
    Enumeration enumeration = hash.keys();
    while( enumeration.hasMoreElements() ){
      String key = (String)enumeration.nextElement();
      String value = (String)hash.get(key);
      attributes.put( key,value );
    }
    // The entry is created at the RDN joined to the search base, with no attribute-level
    // comparison at this stage.
    newldap.createEntry(new StringBuffer(String.valueOf(rdn)).append(", ").append(this.searchBase).toString(), attributes);
  }

  /**
   * 更新対象のデータをVectorに変換する。
   * @param table Vector
   * @param id String
   * @param value String
   * @param old_values Hashtable
   * @param rdn String
   */
  private void createUserSchema(Vector table, String id, String value, Hashtable old_values, String rdn) {
    String attr_id = attrTable.get(id);
    // Any attribute whose name followed by "=" appears in the RDN, ignoring case, is skipped, so
    // the naming value is never touched by a modify; with rdn "ou=12", attribute "ou" is skipped.
    if (Text.indexOfIgnoreCase(rdn, new StringBuffer(String.valueOf(attr_id)).append("=").toString()) >= 0) {
      return;
    }
    boolean is_ja_old = false;
    boolean is_ja_new = false;
    String old_value;
    // For cn, sn and givenname, the old value is taken from the ";lang-ja" variant when it exists,
    // and that marks the old value as Japanese; the new value counts as Japanese when it is
    // non-blank and not pure ASCII.
    if (attr_id.equalsIgnoreCase("cn") || attr_id.equalsIgnoreCase("sn") ||
        attr_id.equalsIgnoreCase("givenname")) {
      old_value = (String) old_values.get(new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString().toLowerCase());
      if (old_value == null) {
        old_value = (String) old_values.get(attr_id.toLowerCase());
      }
      else {
        is_ja_old = true;
      }
      is_ja_new = (value != null) && (value.trim().length() != 0) &&
          !Code.isAscii(value);
    }
    else {
      old_value = (String) old_values.get(attr_id.toLowerCase());
    }
    // Blank means null or whitespace only. Old and new both set and different gives REPLACE, or
    // ADD plus REMOVE when the Japanese flag changes; new blank gives REMOVE; old blank and new
    // set gives ADD; equal or both blank adds nothing.
    if ( (old_value != null) && (old_value.trim().length() != 0)) {
      // 以前は設定がある場合
      if ( (value != null) && (value.trim().length() != 0)) {
        // 新しく値がある場合
        if (!old_value.equals(value)) {
          // 設定値が異なる場合

          if (is_ja_old != is_ja_new) {
            // ⇔ 日本語属性の変更でフィールドが異なった場合
            table.addElement(new ModificationItem(DirContext.ADD_ATTRIBUTE,
                new BasicAttribute( (is_ja_new) ?
                                   new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                                   value)));
            // Example: old cn "Tanaka" and a new non-ASCII value add "cn;lang-ja" with the new
            // value, then remove plain "cn" with "Tanaka".
            table.addElement(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                new BasicAttribute( (is_ja_old) ?
                                   new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                                   old_value)));
          }
          else {
            table.addElement(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute( (is_ja_new) ?
                                   new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                                   value)));
          }
        }
      }
      else {
        // 新しく値が無い場合 → 以前の属性を削除する

        table.addElement(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
            new BasicAttribute( (is_ja_old) ?
                               new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                               old_value)));
      }
    }
    else {
      // 以前は設定が無い場合

      if ( (value != null) && (value.trim().length() > 0)) {
        // 新しく値がある場合

        table.addElement(new ModificationItem(DirContext.ADD_ATTRIBUTE,
            new BasicAttribute( (is_ja_new) ?
                               new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                               value)));
      }
    }
  }

  /**
   * 更新対象のデータをVectorに変換する。
   * @param table Vector
   * @param id String
   * @param value String
   * @param old_value String
   * @param rdn String
   */
  private void createUserSchema(Vector table, String id, String value, String old_value, String rdn) {
    // Same decision table as the Hashtable overload, but the old value is passed in directly.
    String attr_id = attrTable.get(id);
    if (Text.indexOfIgnoreCase(rdn, new StringBuffer(String.valueOf(attr_id)).append("=").toString()) >= 0) {
      return;
    }
    boolean is_ja_old = false;
    boolean is_ja_new = false;
    if (attr_id.equalsIgnoreCase("cn") || attr_id.equalsIgnoreCase("sn") ||
        attr_id.equalsIgnoreCase("givenname")) {
      // Here the old value counts as Japanese by content (non-ASCII) rather than by which
      // attribute variant held it.
      is_ja_old = (old_value != null) && (old_value.trim().length() != 0) &&
          !Code.isAscii(old_value);
      is_ja_new = (value != null) && (value.trim().length() != 0) &&
          !Code.isAscii(value);
    }
    if ( (old_value != null) && (old_value.trim().length() != 0)) {
      // 以前は設定がある場合
      if ( (value != null) && (value.trim().length() != 0)) {
        // 新しく値がある場合
        if (!old_value.equals(value)) {
          // 設定値が異なる場合

          if (is_ja_old != is_ja_new) {
            // ⇔ 日本語属性の変更でフィールドが異なった場合
            table.addElement(new ModificationItem(DirContext.ADD_ATTRIBUTE,
                new BasicAttribute( (is_ja_new) ?
                                   new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                                   value)));
            table.addElement(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                new BasicAttribute( (is_ja_old) ?
                                   new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                                   old_value)));
          }
          else {
            table.addElement(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute( (is_ja_new) ?
                                   new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                                   value)));
          }
        }
      }
      else {
        // 新しく値が無い場合 → 以前の属性を削除する

        table.addElement(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
            new BasicAttribute( (is_ja_old) ?
                               new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                               old_value)));
      }
    }
    else {
      // 以前は設定が無い場合

      if ( (value != null) && (value.trim().length() > 0)) {
        // 新しく値がある場合

        table.addElement(new ModificationItem(DirContext.ADD_ATTRIBUTE,
            new BasicAttribute( (is_ja_new) ?
                               new StringBuffer(String.valueOf(attr_id)).append(";lang-ja").toString() : attr_id,
                               value)));
      }
    }
  }

  /**
   * LDAPへ更新を行う。
   * @param rdn String 更新するエントリのRDN
   * @param vec Vector
   * @throws NamingException エラー発生
   */
  private void executeLDAP(String rdn, Vector vec) throws NamingException {
    NewLdapConnection ldap = new NewLdapConnection(this.ldapURL, this.manager, this.managerPassword, this.searchBase);
    // An empty change list sends no request and returns normally; otherwise all changes go in one
    // modifyAttributes call on the RDN joined to the search base.
    if (vec.size() > 0) {
      javax.naming.directory.ModificationItem[] mods = new javax.naming.directory.ModificationItem[vec.size()];
      vec.copyInto(mods);

      ldap.modifyAttributes(new StringBuffer(String.valueOf(rdn)).append(", ").append(this.searchBase).toString(), mods);
    }
  }

}
