/*
 * Stores and reads per-user address books in an LDAP directory. A user entry has the DN
 * `_userName=<cellular number>,_searchBase`, and each address is a child entry
 * `_addressName=<addressId>,<user DN>`. The constructor loads three tables: one maps attribute
 * keys to LDAP names, and two hold templates for new user entries and new address entries.
 * getAddressBook reads the child entries into an AddressBook. save applies pending removals,
 * creates the user entry if it is missing, and then creates or rewrites each address entry. Every
 * operation opens its own LdapConnection with the manager credentials; no connection is kept in a
 * field.
 */
package jp.co.pellarex.xgate.addressbook;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import jp.co.pellarex.net.ldap.AttributeTable;
import jp.co.pellarex.net.ldap.InitializeTable;
import jp.co.pellarex.net.ldap.LdapConnection;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.LdapConfig;

/**
 * <p>Title: AddressBookManagerLdap </p>
 * <p>Description: アドレス帳(LDAP環境)管理クラス </p>
 */

public class AddressBookManagerLdap extends AddressBookManager {

    //AddressBookのオブジェクトを作るのに使う属性ID
    public static final String ID = "orangeAddressId";
    /**
     * These keys, like ID above, are looked up in _attTable to get the LDAP attribute names
     * actually used, for example `_attTable.get(ID)` in the search filter.
     */
    public static final String NICKNAME = "orangeNickname";
    public static final String KANA = "orangeKana";
    public static final String MAIL_ADDRESS = "orangeMailAddress";
    public static final String ADDRESS = "orangePostalAddress";
    public static final String PHONE = "orangeTelephoneNumber";

    /**
     * Appended to an attribute name for a non-ASCII nickname. For example, key "cn" and nickname
     * "山田" give the attribute "cn;lang-ja".
     */
    public static final String LANG_JA = ";lang-ja"; // 日本語の属性を表す

    // ファイルに書いてあるこの文字列と
    // 交換してLdapに書き込む
    private final String CHANGE_USERNAME = "$username";
    /**
     * Template values equal to one of these tokens, compared case-insensitively, are replaced with
     * entry data; any other template value is written as is. Only $username is handled when
     * creating the user entry.
     */
    private final String CHANGE_ADDRESSID = "$addressid";
    private final String CHANGE_NICKNAME = "$nickname";
    private final String CHANGE_KANA = "$kana";
    private final String CHANGE_MAILADDRESS = "$mail";
    private final String CHANGE_ADDRESS = "$address";
    private final String CHANGE_PHONE = "$telephone";
    /**
     * These are compared against template keys to decide whether a non-ASCII nickname needs the
     * LANG_JA suffix.
     */
    private final String CN = "cn";				   // Common Name(必須属性)
    private final String SN = "sn";				   // Surname(必須属性)

    // Ldapのサーチタイムリミット
    private int _searchTimeLimit = 20000;

    // LDAP関係
    private String _ldapUrl;
    private String _searchBase;
    private String _manager;
    private String _password;
    /**
     * This name and _addressName are the RDN attribute names in every DN built here, so they must
     * be set even though the constructor does not check them.
     */
    private String _userName;    // ユーザエントリの属性名
    private String _addressName; // アドレスエントリの属性名

    /**
     * The three tables are filled once in the constructor and only read afterwards.
     */
    private AttributeTable _attTable;	// プロパティに記述されている属性のテーブル
    private InitializeTable _userTable; // ユーザを登録する時に使うテーブル
    private InitializeTable _adrTable;  // Addressを登録する時に使うテーブル


    // コンストラクタ
    public AddressBookManagerLdap(LdapConfig conf,
                                  String attFile,
                                  String userFile,
                                  String adrFile,
                                  String userName,
                                  String addressName) throws XGateException, IOException {
        // The LdapConfig values are passed in the order URL, search base, user (used as the
        // manager DN), password.
        this(conf.getUrl(), conf.getSearchBase(), conf.getUser(), conf.getPassword(),
             attFile, userFile, adrFile, userName, addressName);
    }

    // コンストラクタ
    public AddressBookManagerLdap(String url, String searchBase,
                                  String manager, String password,
                                  String attFile,
                                  String userFile,
                                  String adrFile,
                                  String userName,
                                  String addressName) throws XGateException, IOException {

        // The connection settings and all three table files are required; error code 213 signals
        // that one is missing or empty. userName and addressName are not checked.
        if (Text.isEmpty(url) ||
            Text.isEmpty(searchBase) ||
            Text.isEmpty(manager) ||
            Text.isEmpty(password) ||
            Text.isEmpty(attFile) ||
            Text.isEmpty(userFile) ||
            Text.isEmpty(adrFile)) {
        	
            // Error code 213: a required constructor argument was null or empty.
            throw new XGateException("", 213);
        }

        this._ldapUrl = url;        //ldap接続ホストのURL
        this._searchBase = searchBase;
        this._manager = manager;
        this._password = password;

        // プロパティの属性テーブルを読み出し
        this._attTable = new AttributeTable();
        if (!Text.isEmpty(attFile)) {
            // File names are trimmed before loading, so surrounding spaces in configuration values
            // are tolerated.
            this._attTable.load(attFile.trim());
        }

        // データ登録時に使うテーブルを読み出し
        this._userTable = new InitializeTable();
        if (!Text.isEmpty(userFile)) {
            this._userTable.load(userFile.trim());
        }
        this._adrTable = new InitializeTable();
        if (!Text.isEmpty(adrFile)) {
            this._adrTable.load(adrFile.trim());
        }

        this._userName = userName;
        this._addressName = addressName;
        /** @debug */
        Logger.debug("***searchBase:" + searchBase);
        Logger.debug("manager:" + manager);
        // The password is masked in the log; the other settings are logged as given.
        Logger.debug("password:****");
        Logger.debug("attFile:" + attFile);
        Logger.debug("userFile:" + userFile);
        Logger.debug("adrFile:" + adrFile);
        Logger.debug("addressName:" + addressName);
    }

    /**
     * アドレス帳の取得をする。
     * @param account 取得したアドレス帳のユーザ
     * @return 指定したユーザのアドレス帳(アドレス帳が無い場合空のアドレス帳)
     */
    public AddressBook getAddressBook(GateAccount account) {
        // Returned unchanged when the user has no entry in the directory.
        AddressBook book = new AddressBook();	// 空のアドレス帳生成
    	
    	// 指定したユーザのゲートウェイがない場合、空のアドレス帳を返す
        if (!this.existEntry(account.getCellularPhoneNumber())) {
            return book;
        }

        // 指定したユーザのドメインを設定
        String searchBase = _userName + "=" + escapeDnValue(account.getCellularPhoneNumber()) + "," +
                            _searchBase;
        /**@debug*/
        Logger.debug("AddressBook.searchBase:" + searchBase);

        // Ldap接続ハンドラ
        LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);

        // Ldap検索条件
        SearchControls constraints = new SearchControls();
        // 再帰検索
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // タイムリミット
        constraints.setTimeLimit(_searchTimeLimit);

        NamingEnumeration enumeration;
        try {
        	// Ldap検索
            /**@debug*/
            Logger.debug(">>>attTable.get(ID)" + _attTable.get(ID));
            // The presence filter `<ID attribute>=*` matches every entry in the subtree that
            // carries the address-id attribute.
            enumeration = ldap.search(searchBase, _attTable.get(ID) + "=*", constraints);
        }
        catch (NamingException e) {
            Logger.error(e);    //エラーログ
            // A failed search returns null, not an empty book, so callers can tell a directory
            // error apart from a user with no addresses.
            return null;
        }


        try {
            while (enumeration.hasMore()) {
            	// 検索結果のエントリーを取ってくる
                SearchResult sr = (SearchResult) enumeration.next();
                Attributes attrs = sr.getAttributes();
                // sr.getName() is the name relative to searchBase. Each entry converts its
                // attributes through _attTable.
                AddressBookEntry entry = new AddressBookEntry(sr.getName(), attrs, _attTable);
                book.addEntry(entry);
            }
        }
        catch (Exception e) {
        	Logger.error(e);
            // If reading any result fails, the entries already collected are discarded and an
            // empty book is returned.
            return new AddressBook(); // 空のアドレス帳を返す
        }

        return book;
    }

    /**
     * アドレス帳をコミット
     * @param account コミットしたいユーザ名
     * @param book コミットするアドレス帳
     */
    public synchronized void save(GateAccount account, AddressBook book) throws XGateException {

    	// 指定したユーザのドメインを設定
        String id = account.getCellularPhoneNumber();

        // 削除される予定のエントリーを取得し削除
        AddressBookEntry[] entries = book.getRemovedEntryArray();
        try {
            // If a removal fails, the error is only logged and the removed list is not cleared, so
            // those entries are tried again on the next save.
            this.removeEntries(id, entries);
            book.clearRemovedEntryArray();
        } catch (XGateException e1) {
            Logger.error(e1);  //エラーログ出力
        }


        // 上で設定したユーザのゲートウェイがなかったら
        if (!this.existEntry(id)) {
            try {
            	
                LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);
                // 新規ユーザ(新規ゲートウェイ)Ldapに書き込む
                ldap.put(_userTable.getObjectTable());
                // ユーザ登録時に使うテーブルからデータを取ってきてLdapに追加
                Hashtable hash = _userTable.getAttributeTable();
                Enumeration enumeration = hash.keys();
                while (enumeration.hasMoreElements()) {
                    //Iniファイルのキー
                    String key = (String) enumeration.nextElement();
                    // Iniファイルの値
                    String value = (String) hash.get(key);
                    // 値が"$username"だったらここにユーザを登録
                    if (value.equalsIgnoreCase(CHANGE_USERNAME)) {
                        ldap.addParameter(key, id);
                    }
                    else { 
                        // 値をそのまま代入
                        ldap.addParameter(key, value);
                    }
                }
            	// 上の変更を追加し作成
                ldap.createEntry(_userName + "=" + escapeDnValue(id) + "," + _searchBase);
            }
            catch (Exception e) {
                Logger.error(e);  //エラーログ
                throw new XGateException(e.toString(), 200); //throw
            }
        }

        // 本体のアドレス帳から一件ずつ取り出す
        for (int i = 0; i < book.size(); i++) {
            // 一件エントリーを取り出す
            AddressBookEntry entry = (AddressBookEntry) book.getEntry(i);
            // エントリーのID(orangeAddressId)を取得
            String addressId = entry.getId();

            // アドレスがLdap上に無ければ新規作成
            if (!this.existAddress(id, addressId)) {
                try {

                    LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);
                    // 新規アドレスLdapに書き込む
                    ldap.put(_adrTable.getObjectTable());
                    // アドレス登録時に使うテーブルからデータを取ってきてLdapに追加
                    Hashtable hash = _adrTable.getAttributeTable();
                    Enumeration enumeration = hash.keys();
                    while (enumeration.hasMoreElements()) {
                        //Iniファイルのキー
                        String key = (String) enumeration.nextElement();
                        //Iniファイルの値
                        String value = (String) hash.get(key);
                        // 必須属性のcn, snの日本語フラグ
                        boolean bLang_ja = (key.equalsIgnoreCase(CN) || key.equalsIgnoreCase(SN)) &&
                                           !Code.isAscii(entry.getNickName());
                        // 値によって処理
                        if (value.equalsIgnoreCase(CHANGE_ADDRESSID)) {
                            ldap.addParameter(key, addressId);
                        }
                        else if (value.equalsIgnoreCase(CHANGE_NICKNAME)) {
                            // 日本語の場合は属性名にLANG_JAを付ける
                            ldap.addParameter(
                                bLang_ja ? key + LANG_JA : key,
                                entry.getNickName());
                        }
                        else if (value.equalsIgnoreCase(CHANGE_MAILADDRESS)) {
                            ldap.addParameter(key, entry.getMailAddress());
                        }
                        else if (value.equalsIgnoreCase(CHANGE_KANA)) {
                            // カナが無い場合はスペースをセット
                            ldap.addParameter(key, ( entry.hasKana() ? entry.getKana() : " " ));
                        }
                        else if (value.equalsIgnoreCase(CHANGE_ADDRESS)) {
                            // アドレスが無い場合はスペースをセット
                            ldap.addParameter(key, ( entry.hasAddress() ? entry.getAddress() : " " ));
                        }
                        else if (value.equalsIgnoreCase(CHANGE_PHONE)) {
                            // 電話番号が無い場合はスペースをセット
                            ldap.addParameter(key, (entry.hasPhone() ? entry.getPhone() : " "));
                        }
                        else {
                            ldap.addParameter(key, value);
                        }
                    }
                    // 上の変更を追加し作成
                    ldap.createEntry(_addressName + "=" + escapeDnValue(addressId) + "," + _userName + "=" +
                                     escapeDnValue(id) + "," + _searchBase);
                    // 変更フラグをオフ
                    entry.setModifyFlag(false);
                }
                catch (Exception e) {
                    Logger.error(e);  //エラーログ
                    throw new XGateException(e.toString(), 200); //throw
                }
            }
            else {
                // 指定した履歴が変更されていたら
                if (entry.isModify()) {
                    Vector data = new Vector();
                    Hashtable hash = _adrTable.getAttributeTable();
                    Enumeration enumeration = hash.keys();
                    try {
                        LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);
                        while (enumeration.hasMoreElements()) {
                            //inifileのキー
                            String key = (String) enumeration.nextElement();

                            // addressIdの属性は削除しない
                            if (!key.equalsIgnoreCase(_attTable.get(ID))) {
                                // 必須属性で、旧ニックネームが日本語で設定されている場合
                                if ((key.equalsIgnoreCase(_attTable.get(CN)) ||
                                     key.equalsIgnoreCase(_attTable.get(SN))
                                    ) &&
                                    entry.isOldNickName_Ja()
                                ) {
                                    // 既存の日本語の属性(ex:cn;lang-ja)を削除
                                    data.addElement(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                            new BasicAttribute(_attTable.get(key) + LANG_JA)));
                                }
                                else {
                                    // 既存の属性を削除
                                    data.addElement(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                            new BasicAttribute(_attTable.get(key))));
                                }
                            }

                            // 必須属性のcn, snの日本語フラグ
                            boolean bLang_ja = (key.equalsIgnoreCase(_attTable.get(CN)) ||
                                                key.equalsIgnoreCase(_attTable.get(SN))) &&
                                               !Code.isAscii(entry.getNickName());
                            // ニックネームの場合(orangeNickName, sn, cn)
                            if (key.equalsIgnoreCase(_attTable.get( NICKNAME)) ||
                                    key.equalsIgnoreCase(_attTable.get(SN)) ||
                                    key.equalsIgnoreCase(_attTable.get(CN))) {
                                // 日本語の場合は属性名にLANG_JAを付ける
                                String str = bLang_ja ? key + LANG_JA : key;
                                // The nickname, cn and sn attributes all receive the nickname. cn
                                // and sn get the ";lang-ja" suffix when the new nickname is
                                // non-ASCII.
                                data.addElement(new ModificationItem(
                                    DirContext.REPLACE_ATTRIBUTE,
                                    new BasicAttribute(str, entry.getNickName())));
                            }
                            // フリガナの場合(orangeKana)
                            else if (key.equalsIgnoreCase(_attTable.get( KANA))) {
                                // カナが無い場合はスペースをセット
                                data.addElement(new ModificationItem(
                                        DirContext.REPLACE_ATTRIBUTE,
                                        new BasicAttribute(key, (entry.hasKana() ? entry.getKana() : " "))));
                            }
                            // メールアドレスの場合(orangeMailAddress)
                            else if (key.equalsIgnoreCase(_attTable.get( MAIL_ADDRESS))) {
                                data.addElement(new ModificationItem(
                                        DirContext.REPLACE_ATTRIBUTE,
                                        new BasicAttribute(key, entry.getMailAddress())));
                            }
                            // 住所の場合(orangePostalAddress)
                            else if (key.equalsIgnoreCase(_attTable.get( ADDRESS))) {
                                // 住所が無い場合はスペースをセット
                                data.addElement(new ModificationItem(
                                        DirContext.REPLACE_ATTRIBUTE,
                                        new BasicAttribute(key, (entry.hasAddress() ? entry.getAddress() : " "))));
                            }
                            // 電話番号の場合(orangeTelephoneNumber)
                            else if (key.equalsIgnoreCase(_attTable.get( PHONE))) {
                                // 電話番号が無い場合はスペースをセット
                                data.addElement(new ModificationItem(
                                        DirContext.REPLACE_ATTRIBUTE,
                                        new BasicAttribute(key, (entry.hasPhone() ? entry.getPhone() : " "))));
                            }
                            // 固定値の属性は登録時と同じ値を再設定
                            else if (!key.equalsIgnoreCase(_attTable.get(ID)) && !((String) hash.get(key)).startsWith("$")) {
                                data.addElement(new ModificationItem(
                                        DirContext.REPLACE_ATTRIBUTE,
                                        new BasicAttribute(key, (String) hash.get(key))));
                            }
                        }

                        // 変更点をLdapに更新
                        ModificationItem[] mods = new ModificationItem[data.size()];
                        data.copyInto(mods);
                        // The DN is built from entry.getId(), the same value existAddress looked
                        // up.
                        ldap.modifyAttributes(_addressName + "=" + escapeDnValue(entry.getId()) + "," +
                                              _userName + "=" + escapeDnValue(id) + "," + _searchBase, mods);
                        // 履歴が修正されたかのフラグをオフ
                        entry.setModifyFlag(false);
                    }
                    catch (Exception e) {
                        Logger.error(e);  //エラーログ
                        throw new XGateException(e.toString(), 200); //throw
                    }
                }
            }
        }
    }


    /**
     * Moves an address book from the old cellular number to the new one. It reads all of the old
     * entries, deletes them one at a time, saves the whole book under the new account, and finally
     * deletes the old user entry. If the old user has no entry, or both numbers are equal, nothing
     * is changed.
     */
    public synchronized void changeAccout(GateAccount oldAccount, GateAccount newAccount) throws XGateException {

        // 指定したユーザのドメインを設定
        String id = oldAccount.getCellularPhoneNumber();
        // 指定したユーザのドメインがあるとき
        if (this.existEntry(id)) {
            if (oldAccount.getCellularPhoneNumber().equals(newAccount.getCellularPhoneNumber())) {
                return;
            }

            LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);
            // getAddressBook opens its own connection for the read; the connection created above
            // is used only for the deletes.
            AddressBook book = this.getAddressBook(oldAccount);
            for (int i = 0; i < book.size(); i++) {
                AddressBookEntry entry = (AddressBookEntry) book.getEntry(i);
                // Each old address entry is deleted before its user entry, because a directory
                // entry with children cannot be deleted.
                this.removeEntry(ldap, id, entry.getId());
                entry.setModifyFlag(true);
            }

            // save runs before the old user entry is deleted. If save throws, the old user entry
            // stays, but the address entries under it are already gone.
            this.save(newAccount, book);
            try {
                ldap.destroyEntry(_userName + "=" + escapeDnValue(id) + "," + _searchBase);
            }
            catch (NamingException e) {
                // This exception carries only the message text, without an error code.
                throw new XGateException(e.toString());
            }
        }
    }

   /**
    * Ldap上のエントリを複数削除する
    * @param userId ゲートウェイのユーザネーム
    * @param entries 削除するエントリの配列
    */
     public void removeEntries(String userId, AddressBookEntry[] entries) throws XGateException {
         // One connection is shared by all removals. The first failure throws code 214, and the
         // remaining entries are not removed.
         LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);
         for (int n = 0; n < entries.length; n++) {
             this.removeEntry(ldap, userId, entries[n].getId());
         }
     }

    /**
     * Ldap上のエントリを一件削除する
     * @param userId ゲートウェイのユーザネーム
     * @param addressId find a record
     */
    public void removeEntry(String userId, String addressId) throws XGateException {
        // Opens a fresh connection for this single deletion.
        LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);
        this.removeEntry(ldap, userId, addressId);
    }


    /**
     * Ldap上のエントリを一件削除する
     * @param userId ゲートウェイのユーザネーム
     * @param addressId find a record
     */
    private synchronized void removeEntry(LdapConnection ldap, String userId, String addressId) throws XGateException {
        try {
	        // 指定したエントリーのドメインを指定し削除
            ldap.destroyEntry(_addressName + "=" + escapeDnValue(addressId) + "," + _userName + "=" +
                              escapeDnValue(userId) + "," + _searchBase);
        }
        catch (NamingException e) {
            // Error code 214 replaces the NamingException, and the exception itself is not passed
            // along.
            throw new XGateException("", 214);
        }
    }

    /**
     * ユーザがLdap上に存在するかどうか確認する
     * @param username ゲートウェイのユーザネーム
     * @return boolean ユーザがLdap上にあればtrue
     */
    private boolean existEntry(String username) {

        try {
            LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);
            // Searches the whole search base with the filter `<userName>=<escaped number>` and
            // requests only that attribute. Any result counts as a hit.
            String[] result = ldap.searchAttribute(_searchBase,
                                                   _userName + "=" + escapeFilterValue(username), _userName);
            if (result.length > 0) {
                return true;
            }
            else {
            	return false;
            }
        }
        catch (Exception e) {
            // A directory error is logged as a warning and counted as "not present", so save then
            // tries to create the user entry.
            Logger.warn(e);    //ワーニングログ
            return false;
        }
    }

    /**
     * アドレスがLdap上に存在するかどうか確認する
     * @param username ゲートウェイのユーザネーム
     * @return boolean 指定のアドレスがLdap上にあればtrue
     */
    private boolean existAddress(String username, String id) {
        try {
            LdapConnection ldap = new LdapConnection(_ldapUrl, _manager, _password);
            // Searches below the user's DN with the filter `<addressName>=<escaped id>`. The id is
            // escaped as a filter value here but as a DN value when building DNs.
            String[] result = ldap.searchAttribute(_userName +
                                                   "=" + escapeDnValue(username) +
                                                   "," + _searchBase,
                                                   _addressName + "=" + escapeFilterValue(id),
                                                   this._attTable.get(ID));
            if (result.length > 0) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            // Errors are printed to standard error rather than the Logger, and are counted as "not
            // present", which leads save to call createEntry.
            e.printStackTrace();
            return false;
        }
    }

    // LDAP検索フィルタの特殊文字をエスケープする
    private static String escapeFilterValue(String value) {
        // null is passed through unchanged.
        if (value == null) {
            return value;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Each character with special meaning in an LDAP filter becomes '\' followed by
                // two hex digits. For example, "a*b" becomes "a\2ab", so a value cannot act as a
                // wildcard or close the filter.
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // DNの属性値の特殊文字をエスケープする
    private static String escapeDnValue(String value) {
        if (value == null) {
            return value;
        }
        // Rdn.escapeValue escapes characters that are special in a DN. For example, "a,b" becomes
        // "a\,b", so the value stays one RDN value.
        return Rdn.escapeValue(value);
    }

}
