/*
 * Builds absolute paths to configuration, account, template and resource files under a home
 * directory's WEB-INF tree. The home directory is either a fixed default, a caller-given path, or
 * the servlet context's real root path set by init. Every getter concatenates onto it with the
 * platform separator, so the string constructor and init make sure it ends with one. Most
 * configuration files resolve through getConfPath to WEB-INF/conf, while template lookups first
 * map a terminal name to a subdirectory. Only getWorkDirectory reads the stored ServletContext.
 */
package jp.co.pellarex.xgate;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.TemplateLoader;

public class XGateResourceManager {

    /**
     * Default home used by the no-argument constructor; it already ends with "/".
     */
    private String _homeDir = "/usr/local/xGate/";
    ServletContext _context;

    public XGateResourceManager() {
    }

    /**
     * Appends File.separator when it is missing, so "/opt/xg" becomes "/opt/xg/" on Unix.
     */
    public XGateResourceManager(String home) {
        _homeDir = home;
        if (!_homeDir.endsWith(File.separator))
            _homeDir = new StringBuffer(String.valueOf(_homeDir)).append(File.separator).toString();
    }

    /**
     * Private, so context-based instances come through getInstance, and each getInstance call
     * builds a new instance rather than sharing one.
     */
    private XGateResourceManager(ServletContext ctx) {
        init(ctx);
    }

    public static XGateResourceManager getInstance(HttpServlet servlet) {
        return new XGateResourceManager(servlet.getServletContext());
    }

    public static XGateResourceManager getInstance(ServletContext context) {
        return new XGateResourceManager(context);
    }

    public void init(ServletContext ctx) {
        _context = ctx;
        // getRealPath gives the web application's root on disk. The separator check below keeps
        // the concatenated paths well formed.
        _homeDir = ctx.getRealPath("/");
        if (!_homeDir.endsWith(File.separator))
            _homeDir = new StringBuffer(String.valueOf(_homeDir)).append(File.separator).toString();
    }

    // XGate Configuration File
    public String getXGateConfPath() {
        return getConfPath("xgate.conf");
    }

    // Address Book
    public String getPublicaddressBookOrganizationListPath() {
        return getConfPath("publicAddressbookOraganizationList.txt");
    }

    // Group Attribute Table
    public String getGroupAttributeTablePath() {
        return getConfPath("group.map");
    }

    // Group Entry Table
    public String getGroupEntryTablePath() {
        return getConfPath("group.data");
    }

    public String getGroupFilePath() {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("account").append(File.separator).append("group.dat").toString();
    }

    public String getMimeTypePath() {
        return getConfPath("extra.types");
    }

    // Device ID List
    public String getDeviceMatchTablePath() {
        return getConfPath("device_match.conf");
    }

    // GroupList
    public String getGroupPath() {
        return getConfPath("group.conf");
    }

    // Notification Service Configuration
    public String getNotifyPath() {
        return getConfPath("notify.conf");
    }

    // Notification by URL Configuration
    public String getUrlMessagePath() {
        return getConfPath("notify_url.conf");
    }

    // Notification by 'Delete' Configuration
    public String getDeleteMessagePath() {
        return getConfPath("notify_delete.conf");
    }

    // Notification and SMS Configuration
    public String getSMSPrefixTablePath() {
        return getConfPath("sms_prefix.conf");
    }

    /**
     * With home "/opt/xg/" and "log.conf" this gives "/opt/xg/WEB-INF/conf/log.conf".
     */
    private String getConfPath(String filename) {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("conf").append(File.separator).append(filename).toString();
    }

    public String getNoticeConfPath() {
        return getConfPath("notice.conf");
    }

    //	Template Path
    public String getTemplatePath() {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("template").append(File.separator).toString();
    }

    public String getResourcePath() {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("res").append(File.separator).toString();
    }

    /**
     * Returns the same conf directory that getConfPath puts in front of file names, with a
     * trailing separator.
     */
    public final String getSpamFileDir() {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("conf").append(File.separator).toString();
    }

    /**
     * Resolves the terminal name to a subdirectory, so "imode" gives
     * ".../WEB-INF/template/mobile/". An unrecognized name yields null from the lookup, which
     * StringBuffer appends as the text "null".
     */
    public String getTemplatePath(String subname) {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("template").append(File.separator).append(getTempletePathSuffix(subname)).append(File.separator).toString();
    }

    // ACL File
    public String getACLFilePath() {
        return getConfPath("access.dat");
    }

    // Log Config File
    public String getLogConfFilePath() {
        return getConfPath("log.conf");
    }

    // Terminal By Subno File
    public String getTerminalFilePath() {
        return getConfPath("terminal.dat");
    }

    // ユーザインポート設定
    public String getImportAccountConfFilePath() {
        return getConfPath("createuser.conf");
    }

    /**
     * These message files sit in the etc folder of the base template directory, not in a
     * terminal-specific one.
     */
    public String getNoticeMessageTextFilePath() {
        return new StringBuffer(String.valueOf(getTemplatePath())).append("etc").append(File.separator).append("noticemail.txt").toString();
    }

    public String getSignOnMessageFilePath() {
        return new StringBuffer(String.valueOf(getTemplatePath())).append("etc").append(File.separator).append("mail.txt").toString();
    }

    public String getHdmlSignOnMessageFilePath() {
        return new StringBuffer(String.valueOf(getTemplatePath())).append("etc").append(File.separator).append("hdml.txt").toString();
    }

    public String getAccountSignOnMessageFilePath() {
        return new StringBuffer(String.valueOf(getTemplatePath())).append("etc").append(File.separator).append("admin.txt").toString();
    }

    public String getAccountLockOnMessageFilePath() {
        return new StringBuffer(String.valueOf(getTemplatePath())).append("etc").append(File.separator).append("account_lock.txt").toString();
    }

    public String getAccountFilePath() {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("account").append(File.separator).append("account.dat").toString();
    }

    public String getLicenceFilePath() {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("account").append(File.separator).append("license.dat").toString();
    }

    // Ldap Table
    public String getLdapMapFilePath() {
        return getConfPath("ldap.map");
    }

    // Ldap Entry
    public String getLdapEntryFilePath() {
        return getConfPath("entry.data");
    }

    // Addressbook
    public String getAddressbookDir() {
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("address").append(File.separator).toString();

    }

    // Personal Addressbook Table
    public String getPersonalAddressbookLdapMapFilePath() {
        return getConfPath("address.map");
    }

    public String getPersonalAddressbookLdapTableFilePath() {
        return getConfPath("address.data");
    }

    public String getPersonalAddressbookLdapUserTableFilePath() {
        return getConfPath("user.data");
    }


    /**
     * Reads the container's temp directory attribute from _context, so the instance must come from
     * getInstance or init. Instances made by the other constructors have no context.
     */
    public String getWorkDirectory() {
        return new StringBuffer(String.valueOf(((File) _context.getAttribute("javax.servlet.context.tempdir")).getAbsolutePath())).append(File.separator).toString();
    }

    public TemplateLoader createGateTemplate(String sub) {
        return new TemplateLoader(getTemplatePath(sub));
    }

    /**
     * Matching ignores case and stops at the first matching row. Several terminal names share the
     * "mobile" directory, and "setup" maps to "confsetup".
     */
    private String getTempletePathSuffix(String sub) {
        String names[][] = {
                                    {"astel",    "mobile"},
                                    {"imode",    "mobile"},
                                    {"jsky",     "jsky"},
                                    {"wml",      "mobile"},
                                    {"wml_nokia", "mobile"},
                                    {"hdml",     "wap"},
                                    {"palm",     "pda"},
                                    {"pc",       "pc"},
                                    {"tnavi",    "tnavi"},
                                    {"willcom",  "mobile"},
                                    {"account",  "account"},
                                    {"setup",    "confsetup"},
        };

        for (int n = 0; n < names.length; n++) {
            if (sub.equalsIgnoreCase(names[n][0])) return names[n][1];
        }

        return null;
    }

    public static void main(String[] args) {
    }
    
    //javacat設定ファイルのパス
    public String getJavacatProperties(){
        return getConfPath("javacat.properties");
    }
    
    private String getDhklibPath(String filename){
        return new StringBuffer(String.valueOf(_homeDir)).append("WEB-INF").append(File.separator).append("dhklib").append(File.separator).append(filename).toString();
    }
    
    public String getJavacatLicenseDirectory(){
        // Cuts the path just after the drive colon and turns backslashes into slashes. For home
        // "C:\xg\" the dhklib path is "C:\xg\WEB-INF\dhklib\"; the colon-backslash sits at index
        // 1, so the start is 2 and the result is "/xg/WEB-INF/dhklib/". The index comes from the
        // conf path, which shares the same home prefix. Without a colon-backslash the start is 0
        // and the whole path is kept.
        return getDhklibPath("").substring(getConfPath("").indexOf(":\\") + 1 ).replace('\\', '/');
    }

}
