package jp.co.pellarex.xgate.util;

/**
 * LDAP connection settings.
 */
public class LdapConfig {
    private String  url;
    private String  user;
    private String  password;
    private String  searchBase;
    
    public LdapConfig () {
        // Fields start as empty strings, not null.
        this.url = this.user = this.password = this.searchBase = "";
    }

    /**
     * URL, user, password and search base.
     */
    public LdapConfig (String url, String user, String password, String searchBase) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.searchBase = searchBase;
    }

    /**
     * URL and search base, without user and password.
     */
    public LdapConfig (String url, String searchBase) {
        this.url = url;
        // Without credentials, user and password are empty strings.
        this.user = this.password = "";
        this.searchBase = searchBase;
    }

    /**
     * Copy constructor.
     */
    public LdapConfig (LdapConfig conf) {
        // The copy shares the same String values. Only the user can be changed afterwards.
        this.url = conf.url;
        this.user = conf.user;
        this.password = conf.password;
        this.searchBase = conf.searchBase;
    }

    /**
     * Password getter
     */
    public String getPassword () {
        return this.password;
    }

    /**
     * Search base getter
     */
    public String getSearchBase() {
        return this.searchBase;
    }

    /**
     * URL getter
     */
    public String getUrl () {
        return this.url;
    }

    /**
     * User getter
     */
    public String getUser () {
        return this.user;
    }

    /**
     * User setter
     */
    public void setUser (String user) {
        this.user = user;
    }
    
}
