/*
 * Builds the attribute map that is written to LDAP for a user account or a group. Each configured
 * attribute in the inherited _attributes table maps to a value. A value naming a placeholder is
 * replaced by the matching account or group field, and any other value is copied unchanged. A
 * non-ASCII name is stored under the attribute name plus the ";lang-ja" suffix rather than the
 * plain name.
 */
package jp.co.pellarex.xgate;

import java.util.Enumeration;
import java.util.Hashtable;

import jp.co.pellarex.net.ldap.InitializeTable;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GroupItem;

/**
 * ユーザ情報に応じたLDAP属性値の代入処理を行います。
 *
 * @see jp.co.pellarex.net.ldap.InitializeTable
 *
 */
public class LdapInitializeTable extends InitializeTable {
    /**
     * アカウント情報から、LDAP属性値のテーブルを返します。
     *
     * @param account ユーザアカウント情報
     * @return LDAP属性値を格納したハッシュテーブル
     */
    public Hashtable getAttributeTable(GateAccount account) {
        // A fresh table per call, so the inherited _attributes template is never changed.
        Hashtable hash = new Hashtable();

        Enumeration enumeration = _attributes.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            String value = (String)_attributes.get(key);

            // Placeholders are matched ignoring case, so "$FullName" and "$fullname" both select
            // the full name.
            if (value.equalsIgnoreCase("$fullname")) {
                // 名
                if (Code.isAscii(account.getFullName())) {
                    hash.put(key, account.getFullName());
                } else {
                    // For example, key "cn" with a non-ASCII full name produces the entry
                    // "cn;lang-ja", and no plain "cn" entry is added.
                    hash.put(key + LdapAttribute.SUFFIX_LANG_JA, account.getFullName());
                }
            } else if (value.equalsIgnoreCase("$mailaddress")) {
                // Hashtable.put throws NullPointerException on a null value, so each account
                // getter used here must return a non-null value.
                hash.put(key, account.getMailAddress());
            } else if (value.equalsIgnoreCase("$loginname")) {
                hash.put(key, account.getLoginName());
            } else if (value.equalsIgnoreCase("$cellular")) {
                hash.put(key, account.getCellularPhoneNumber());
            } else {
                // Anything that is not a known placeholder, including an unknown "$..." word, is
                // written literally as the attribute value.
                hash.put(key, value);
            }
        }

        return hash;
    }

    /**
     * グループ情報から、LDAP属性値のテーブルを返します。
     *
     * @param item グループ情報
     * @return LDAP属性値を格納したハッシュテーブル
     */
    public Hashtable getAttributeTable(GroupItem item) {
        Hashtable hash = new Hashtable();

        Enumeration enumeration = _attributes.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            String value = (String)_attributes.get(key);
            if (value.equalsIgnoreCase("$groupname")) {
                // 名
                if (Code.isAscii(item.getName())) {
                    hash.put(key, item.getName());
                } else {
                    hash.put(key + LdapAttribute.SUFFIX_LANG_JA, item.getName());
                }
            } else if (value.equalsIgnoreCase("$groupno")) {
                // The group number is turned into decimal text, for example 12 becomes "12".
                hash.put(key, Integer.toString(item.getNumber()));
            } else {
                hash.put(key, value);
            }
        }

        return hash;
    }
}
