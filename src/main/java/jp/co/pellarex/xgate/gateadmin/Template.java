/*
 * Holds the file names of templates and scripts as package-level constants, so code in this
 * package names pages by constant rather than by literal. Names ending in .html are page or
 * fragment templates, names ending in .scr are scripts, and one entry is an image. Each value is a
 * bare file name with no directory part.
 */
package jp.co.pellarex.xgate.gateadmin;

/**
 * テンプレートファイルのパス名を管理します。
 *
 */
public class Template {
    /**
     * Whole pages for login, errors and notices.
     */
    static final String LOGIN_PAGE = "login.html";
    static final String ERROR_PAGE = "error.html";
    static final String INFO_PAGE = "info.html";

    //メインメニュー
    static final String LOGIN_MENU = "login_menu.html";

    /**
     * Account-editing page and user menu; the admin_ names further down are the administrator side
     * of the same screens.
     */
    static final String MODIFYACCOUNT_PAGE = "modifyaccount.html";
    static final String USER_MENU = "user_menu.html";
    //Terminal
    static final String MODIFYACCOUNT_CELLULAR = "modifyaccount_cellular_change.html";
    /**
     * The two cellular templates differ only by the change or nochange suffix.
     */
    static final String MODIFYACCOUNT_CELLULAR_NOCHANGE = "modifyaccount_cellular_nochange.html";

    /**
     * Administrator pages; ADMIN_LDAPLOGIN_PAGE is a separate LDAP login page beside LOGIN_PAGE.
     */
    static final String ADMIN_LDAPLOGIN_PAGE = "admin_ldaplogin.html";
    static final String ADMIN_MAIN_PAGE = "admin_main.html";
    static final String ADMIN_NEWACCOUNT_PAGE = "admin_newaccount.html";
    static final String ADMIN_SEARCHACCOUNT_PAGE = "admin_searchaccount.html";
    /**
     * Mail variant of the account search page.
     */
    static final String ADMIN_SEARCHACCOUNT_PAGE_MAIL = "admin_searchaccount_mail.html";
    static final String ADMIN_MODIFYACCOUNT_PAGE = "admin_modifyaccount.html";
    static final String ADMIN_LICENSE_PAGE = "admin_license.html";
    static final String ADMIN_LICENSEENTRY_PAGE = "admin_licenseentry.html";
    static final String ADMIN_MENU = "admin_menu.html";
    //Group
    static final String ADMIN_GROUPLIST = "grouplist.html";
    /**
     * Group list page and the page for a single group's data.
     */
    static final String ADMIN_GROUPDATA = "groupdata.html";
    //Monitor
    static final String ADMIN_MONITOR = "admin_monitor.html";
    //Log
    static final String ADMIN_LOGVIEW = "admin_logview.html";
    //Import user
    static final String ADMIN_IMPORTUSERS = "admin_importusers.html";
    /**
     * The result page has matching table and row fragments further down: IMPORTUSERS_RESULT_TABLE
     * and IMPORTUSERS_RESULT_ITEM.
     */
    static final String ADMIN_IMPORTUSERS_RESULT = "admin_importusers_result.html";

    //メインメニュー
    //メインデータ
    static final String ADMIN_MAIN_ADJUST = "admin_main_adjust.html";
    /**
     * Each ADMIN_MAIN_ fragment has an ADMIN_MENU_ counterpart with the same suffix (adjust,
     * license, group) just below.
     */
    static final String ADMIN_MAIN_LICENSE = "admin_main_license.html";
    static final String ADMIN_MAIN_GROUP = "admin_main_group.html";
    //ボタン
    static final String ADMIN_MENU_ADJUST = "admin_menu_adjust.html";
    static final String ADMIN_MENU_LICENSE = "admin_menu_license.html";
    static final String ADMIN_MENU_GROUP = "admin_menu_group.html";

    //新規アカウント登録
    static final String ADMIN_NEW_RADIUS = "admin_newaccount_radius.html";
    /**
     * Section fragments of the new-account page, one per suffix; GROUPADMIN_NEW_GROUP keeps the
     * group suffix under a groupadmin_ prefix.
     */
    static final String ADMIN_NEW_PASS = "admin_newaccount_pass.html";
    static final String ADMIN_NEW_KEY = "admin_newaccount_key.html";
    static final String ADMIN_NEW_LEVEL = "admin_newaccount_level.html";
    static final String ADMIN_NEW_GROUP = "admin_newaccount_group.html";
    static final String GROUPADMIN_NEW_GROUP = "groupadmin_newaccount_group.html";

    //Group new account
    static final String GROUP_ITEM = "groupitem.html";
    /**
     * Repeated item fragments for groups and terminals.
     */
    static final String TERMINAL_ITEM = "terminalitem.html";

    //ユーザー情報修正
    static final String ADMIN_MODIFY_PASS = "admin_modifyaccount_pass.html";
    /**
     * Administrator edit fragments; PASS, KEY, ALIAS, RADIUS and GROUP also have a user version in
     * the block below, while LEVEL and GROUPNO exist only here.
     */
    static final String ADMIN_MODIFY_KEY = "admin_modifyaccount_key.html";
    static final String ADMIN_MODIFY_ALIAS = "admin_modifyaccount_alias.html";
    static final String ADMIN_MODIFY_RADIUS = "admin_modifyaccount_radius.html";
    static final String ADMIN_MODIFY_LEVEL = "admin_modifyaccount_level.html";
    static final String ADMIN_MODIFY_GROUP = "admin_modifyaccount_group.html";
    static final String ADMIN_MODIFY_GROUPNO = "admin_modifyaccount_groupno.html";


    //ユーザーメニュー
    static final String MODIFY_PASS = "modifyaccount_pass.html";
    /**
     * User edit fragments; FILTER and DB have no administrator counterpart above.
     */
    static final String MODIFY_KEY = "modifyaccount_key.html";
    static final String MODIFY_FILTER = "modifyaccount_filter.html";
    static final String MODIFY_ALIAS = "modifyaccount_alias.html";
    static final String MODIFY_RADIUS = "modifyaccount_radius.html";
    static final String MODIFY_DB = "modifyaccount_db.html";
    static final String MODIFY_GROUP = "modifyaccount_group.html";
    //Recent mail
    static final String RECENT_MAIL = "recent_mail.html";
    static final String RECENT_MAIL_PASS = "recent_mail_pass.html";

    //Group
    static final String GROUPLIST_ITEM = "grouplist_item.html";
    /**
     * Group fragments: list rows, creating or modifying a group number, the LDAP address and
     * deletion.
     */
    static final String GROUPNO_CREATE = "groupno_create.html";
    static final String GROUPNO_MODIFY = "groupno_modify.html";
    static final String GROUP_LDAPADDRESS = "group_ldap.html";
    static final String GROUP_DELETE = "group_delete.html";

    //Monitor
    static final String MONITOR_ITEM = "admin_monitoritem.html";
    //Log
    static final String LOG_ITEM = "admin_logviewitem.html";
    /**
     * Log viewer row fragment and the log file list.
     */
    static final String LOGFILE_LIST = "logfile.html";
    //Import users
    static final String IMPORTUSERS_RESULT_TABLE = "admin_importusers_result_table.html";
    /**
     * Table and row fragments for the import result page.
     */
    static final String IMPORTUSERS_RESULT_ITEM = "admin_importusers_result_item.html";



    //Script

    //暗号鍵登録
    static final String NEW_KEY_SCR = "newaccount_key.scr";
    //アカウント新規登録
    static final String NEW_PASS_SCR = "newaccount_pass.scr";

    /**
     * Each MODIFY_*_SCR script shares its suffix with a MODIFY_* template; DB and GROUP have no
     * script.
     */
    static final String MODIFY_KEY_SCR = "modifyaccount_key.scr";
    static final String MODIFY_PASS_SCR = "modifyaccount_pass.scr";
    static final String MODIFY_FILTER_SCR = "modifyaccount_filter.scr";
    static final String MODIFY_ALIAS_SCR = "modifyaccount_alias.scr";
    static final String MODIFY_RADIUS_SCR = "modifyaccount_radius.scr";
    /**
     * RECENTMAIL_SCR has no underscore between the words, unlike RECENT_MAIL.
     */
    static final String RECENTMAIL_SCR = "recentmail.scr";
    static final String GROUP_SCR = "group.scr";
    /**
     * The only entry that is neither a template nor a script: an image file.
     */
    static final String TITLE_IMAGE = "logo.gif";
}
