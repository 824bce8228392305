/*
 * Looks up people in an LDAP directory and turns each hit into a Person. The constructor loads an
 * optional table that maps organization-unit values to display names. One of the two init methods
 * then fills the LDAP URL, search base, attribute names and limits, taking them from a group, then
 * from global config, then from built-in defaults. search runs a subtree query and hands the
 * results to getAddressResults, which builds Person objects from those same fields. So an init
 * call must come before search.
 */
package jp.co.pellarex.xgate.addressbook;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jp.co.pellarex.net.ldap.LdapConnection;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.account.GroupItem;

/**
 * LDAPDirectoryAddressBook
 *
 */
public class PublicAddressbook {
    public static final int MAX_SEARCH = 35;

    private String _commonNameAttributeName = null;
    private String _nickNameAttributeName = null;
    private String _mailAttributeName = null;
    private String _organizationUnitAttributeName = null;
    private String _sortAttr = null;
    private String _ldapURL = null;
    private String _searchBase = null;
    private int _searchLimit;
    private int _searchTimer;

    /**
     * Pairs of {directory value, display value} read from the organization list file. The field
     * stays null when the file is missing or has no line with a comma, and then organization units
     * are shown as the directory returns them.
     */
    private List organizationList = null;

    /**
     * Construct
     */
    public PublicAddressbook(XGate xgate) {
        // 組織リストマップ読み込み
        String path = xgate.getResourceManager().getPublicaddressBookOrganizationListPath();
        // Each line is trimmed before the checks, so indented '#' lines are also skipped. A line
        // with nothing but a comma still yields a pair of two empty strings.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // '#'で始まる行の場合は無視
                if (line.startsWith("#")) continue;
                // ','がない場合は無視
                int pos = line.indexOf(",");
                if (pos == -1) continue;

                // リストの初期化
                if (organizationList == null) {
                    organizationList = new ArrayList<String[]>();
                }
                // Only the first comma splits the line. For example, "Sales,営業部,East" gives the
                // key "Sales" and the value "営業部,East".
                String[] args = { line.substring(0, pos),
                                  line.substring(pos + 1) };
                organizationList.add(args);
            }
        }
        catch (FileNotFoundException fe) {
            // A missing file or a read error ends the constructor quietly. Pairs already read stay
            // in organizationList, and the object can still be used with no mapping or a partial
            // one.
            return;
        }
        catch (IOException ie) {
            return;
        }
    }

    /**
     * Group settings win, and the global config keys fill whatever the group leaves empty. The
     * group gives only the URL, search base, common name and mail attribute. The URL and search
     * base have no hard default and can remain empty, while the attribute names fall back to "cn"
     * and "mail".
     */
    public void init(XGateConfig conf, GroupItem group) {
        setLdapURL(group.getPublicAddressbookLdapURL());
        setSearchBase(group.getPublicAddressbookSearchbase());
        setCommonNameAttributeName(group.getPublicAddressbookCNAttributeName());
        setMailAttributeName(group.getPublicAddressbookMailAttributeName());

        // 個別設定がない場合、一括設定の内容で設定
        if (Text.isEmpty(getLdapURL())) {
            setLdapURL(conf.get("ldap_address_url"));
        }
        if (Text.isEmpty(getSearchBase())) {
            setSearchBase(conf.get("ldap_address_searchbase"));
        }
        if (Text.isEmpty(getCommonNameAttributeName())) {
            setCommonNameAttributeName(conf.get("ldap_search_cn"));
            if (Text.isEmpty(getCommonNameAttributeName())) {
                setCommonNameAttributeName("cn");
            }
        }
        if (Text.isEmpty(getMailAttributeName())) {
            setMailAttributeName(conf.get("ldap_search_mail"));
            if (Text.isEmpty(getMailAttributeName())) {
                setMailAttributeName("mail");
            }
        }
        // On a new instance the organization unit and nickname fields are still null here, so they
        // always come from config. Their defaults are "ou" and "cn".
        if (Text.isEmpty(getOrganizationUnitAttributeName())) {
            setOrganizationUnitAttributeName(conf.get("ldap_search_ou"));
            if (Text.isEmpty(getOrganizationUnitAttributeName())) {
                setOrganizationUnitAttributeName("ou");
            }
        }
        if (Text.isEmpty(getNickNameAttributeName())) {
            setNickNameAttributeName(conf.get("ldap_search_nickname"));
            if (Text.isEmpty(getNickNameAttributeName())) {
                setNickNameAttributeName("cn");
            }
        }
        // ソート属性が未設定の場合 NOTE 個別設定は未対応
        if (Text.isEmpty(getSortAttr())) {
            // The sort attribute has no default. When the config is empty, getAddressResults sets
            // no kana name on any Person.
            setSortAttr(conf.get("ldap_search_sort_attr"));
        }

        // The count and time limits always come from the global config, even when a group is
        // given.
        _searchLimit = conf.getPublicAddressbookSearchLimit();
        _searchTimer = conf.getPublicAddressbookSearchTimer();
    }

    /**
     * Same fallback as the group version but without group settings. URL and search base come only
     * from config.
     */
    public void init(XGateConfig conf) {
        setLdapURL(conf.get("ldap_address_url"));
        setSearchBase(conf.get("ldap_address_searchbase"));
        setCommonNameAttributeName(conf.get("ldap_search_cn"));
        if (Text.isEmpty(getCommonNameAttributeName())) {
            setCommonNameAttributeName("cn");
        }
        setMailAttributeName(conf.get("ldap_search_mail"));
        if (Text.isEmpty(getMailAttributeName())) {
            setMailAttributeName("mail");
        }
        setOrganizationUnitAttributeName(conf.get("ldap_search_ou"));
        if (Text.isEmpty(getOrganizationUnitAttributeName())) {
            setOrganizationUnitAttributeName("ou");
        }
        setNickNameAttributeName(conf.get("ldap_search_nickname"));
        if (Text.isEmpty(getNickNameAttributeName())) {
            setNickNameAttributeName("cn");
        }
        if (Text.isEmpty(getSortAttr())) {
            setSortAttr(conf.get("ldap_search_sort_attr"));
        }

        _searchLimit = conf.getPublicAddressbookSearchLimit();
        _searchTimer = conf.getPublicAddressbookSearchTimer();
    }

    protected int getSearchTimer() {
        return _searchTimer;
    }

    protected int getSearchLimit() {
        return _searchLimit;
    }

    private void setCommonNameAttributeName(String cnAttributeName) {
        _commonNameAttributeName = cnAttributeName;
    }

    /**
     * <code>getCommonNameAttributeName</code>
     *
     * @return 共通名属性名
     */
    public String getCommonNameAttributeName() {
        return _commonNameAttributeName;
    }

    private void setMailAttributeName(String mailAttributeName) {
        _mailAttributeName = mailAttributeName;
    }

    /**
     * <code>getMailAttributeName</code>
     *
     * @return メールアドレス属性名
     */
    public String getMailAttributeName() {
        return _mailAttributeName;
    }

    private void setLdapURL(String ldapURL) {
        _ldapURL = ldapURL;
    }

    /**
     * <code>getLdapURL</code>
     *
     * @return LdapURL
     */
    public String getLdapURL() {
        return _ldapURL;
    }

    private void setSearchBase(String searchBase) {
        _searchBase = searchBase;
    }

    /**
     * <code>getSearchBase</code>
     *
     * @return ベース検索条件
     */
    public String getSearchBase() {
        return _searchBase;
    }

    /**
     * <code>getOrganizationUnitAttributeName</code>
     *
     * @return 組織単位属性名
     */
    public String getOrganizationUnitAttributeName() {
        return _organizationUnitAttributeName;
    }

    private void setOrganizationUnitAttributeName(
                                        String organizationUnitAttributeName) {
        _organizationUnitAttributeName = organizationUnitAttributeName;
    }

    // ソート属性取得
    public String getSortAttr() {
        return _sortAttr;
    }

    private void setSortAttr(String attr) {
        _sortAttr = attr;
    }

    /**
     * <code>search</code>
     *
     * @param filter 検索フィルタ
     * @return 検索結果 Person型 配列
     * @exception NamingException an error occurred
     */
    public Person[] search(String filter) throws NamingException {
        // SUBTREE_SCOPE searches the base entry and everything below it. By JNDI rules the time
        // limit is in milliseconds, and a count or time limit of 0 means no limit.
        LdapConnection ldap = new LdapConnection(getLdapURL(), null, null);
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        constraints.setTimeLimit(getSearchTimer());
        constraints.setCountLimit(getSearchLimit());
        Logger.debug("setLimit=" + getSearchLimit());
        NamingEnumeration enumeration =
                          ldap.search(getSearchBase(), filter, constraints);
        Logger.debug("search end");
        // The nickname attribute, not the common name attribute, supplies the display name of each
        // Person.
        return getAddressResults(enumeration, getNickNameAttributeName(),
                                 getMailAttributeName());
    }

    private void setNickNameAttributeName(String nickNameAttributeName) {
        _nickNameAttributeName = nickNameAttributeName;
    }

    /**
     * <code>getNickNameAttributeName</code>
     *
     * @return 愛称属性名
     */
    public String getNickNameAttributeName() {
        return _nickNameAttributeName;
    }

    /*
     * 検索結果を Person 配列に変換する
     * 途中で例外が発生した場合は、それまでの結果を返す
     */
    private Person[] getAddressResults(NamingEnumeration enumeration,
                                       String attrNameOfNickName,
                                       String attrNameOfEMail) {
        // A Vector collects Person objects in the directory's return order. It is copied to an
        // array at the end so the caller gets a typed Person[].
        Vector vec = new Vector();
        try {
            while (enumeration.hasMore()) {
                SearchResult sr = (SearchResult) enumeration.next();
                Attributes attrs = sr.getAttributes();
                Person mp = new Person();

                // Entries without a mail value are dropped entirely, so the result can hold fewer
                // Persons than the directory returned.
                String mail = getAttribute(attrs, attrNameOfEMail);
                if(Text.isEmpty(mail)){
                    continue;
                }

                // The display name is picked in this order: the ";lang-ja" subtype of the nickname
                // attribute, then the plain attribute, then the mail address. For example, an
                // entry with only mail "a@x" gets the fullname "a@x".
                String cn = getAttribute(attrs,
                                        attrNameOfNickName + ";lang-ja");
                if (Text.isEmpty(cn)) {
                    cn = getAttribute(attrs, attrNameOfNickName);
                }
                if (Text.isEmpty(cn)) {
                    cn = mail;
                }


                mp.setEmail(mail);
                mp.setFullname(cn);

                // The kana name uses the same order: ";lang-ja" first, then the plain sort
                // attribute. If neither has a value, fullnameKana is left unset.
                if (_sortAttr != null && _sortAttr.length() != 0) {
                    String attr_str = getAttribute(attrs, _sortAttr + ";lang-ja");
                    if (!Text.isEmpty(attr_str)) {
                        mp.setFullnameKana(attr_str);
                    } else {
                        attr_str = getAttribute(attrs, _sortAttr);
                        if (!Text.isEmpty(attr_str)) {
                            mp.setFullnameKana(attr_str);
                        }
                    }
                }

                // 組織単位
                String ou
                    = getAttribute(attrs, getOrganizationUnitAttributeName());
                if (!Text.isEmpty(ou)) {
                    // 変換マップ指定の場合、変換する
                    if (organizationList != null) {
                        // The lookup is a linear scan that ignores case, and the first matching
                        // key wins. With a pair {"sales","Sales Dept"}, an ou of "SALES" becomes
                        // "Sales Dept". An ou with no matching key is kept as is.
                        for (int i = 0; i < organizationList.size(); ++i) {
                            String[] args = (String[])organizationList.get(i);
                            if (args[0].compareToIgnoreCase(ou) == 0) {
                                ou = args[1];
                                break;
                            }
                        }
                    }
                    mp.setOrganizationUnit(ou);
                }

                vec.addElement(mp);
            }
        } catch (Exception e) {
            // Any exception, including a NamingException thrown by hasMore or next, such as a
            // count limit being exceeded, ends the loop. The Persons built so far are still
            // returned.
            Logger.warn(e);
        }

        // With no usable entries this is an empty array, never null.
        Person[] result = new Person[vec.size()];
        for (int n = 0; n < vec.size(); n++) {
            result[n] = (Person) vec.elementAt(n);
        }
        Logger.debug("getAddressResults=" + result.length);
        return result;
    }

    /**
     * <code>getAttribute</code>
     *
     * @param attrs a <code>Attributes</code> value
     * @param key a <code>String</code> value
     * @return a <code>String</code> value
     */
    public static String getAttribute(Attributes attrs, String key) {
        // This returns one value of the attribute. It returns null when the attribute is absent
        // (the NullPointerException is caught), when the value is not a String, or when the
        // attribute has no value.
        try {
            return (String) (attrs.get(key).get());
        } catch (Exception e) {
            return null;
        }
    }
}
