/*
 * Reads the settings for the personal address book and reports whether it uses LDAP. When the
 * personal_address_ldap flag is true, all six LDAP settings must be present, or construction
 * fails. When it is false, the LDAP fields stay null, and getLdapConfig builds its config from
 * those nulls.
 */
package jp.co.pellarex.xgate.addressbook;

import jp.co.pellarex.xgate.PropertyNotFoundException;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.util.LdapConfig;

/** 個人アドレス帳の設定を保持する */
public class PersonalAddressbookProperty {

    private boolean isUseLDAP;

    private String ldapURL;
    private String ldapSearchBase;
    private String ldapPassword;
    private String ldapManagerName;
    private String ldapUserName;
    private String ldapAddressName;

    public PersonalAddressbookProperty(XGateConfig properties) throws PropertyNotFoundException {
        // The flag defaults to false when absent, in which case no LDAP setting is read or
        // required.
        isUseLDAP = properties.getBoolean("personal_address_ldap", false); 
        if (isUseLDAP) {
            ldapURL = getPropertyString(properties, "personal_address_ldapurl"); 
            ldapSearchBase = getPropertyString(properties, "personal_address_ldapsearchbase");
            ldapManagerName = getPropertyString(properties, "personal_address_ldapmanager");
            ldapPassword = getPropertyString(properties, "personal_address_ldappassword");
            ldapUserName = getPropertyString(properties, "personal_address_ldapusername"); 
            ldapAddressName = getPropertyString(properties, "personal_address_ldapname");
        }
    }

    private String getPropertyString(XGateConfig properties, String name) throws PropertyNotFoundException {
        String value = properties.get(name);
        if (value == null) {
            // Only a missing key is rejected here; an empty value passes through.
            throw new PropertyNotFoundException("no config paramater[" + name + "]");
        }
        return value;
    }

    public boolean isUseLDAP() {
        return isUseLDAP;
    }

    public String getLdapAddressName() {
        return ldapAddressName;
    }

    public LdapConfig getLdapConfig() {
        // A new LdapConfig is built on every call, with arguments in the order URL, manager name,
        // password, search base.
        return new LdapConfig(
            ldapURL,
            ldapManagerName,
            ldapPassword,
            ldapSearchBase);
    }

    public String getLdapUserName() {
        return ldapUserName;
    }

}
