/*
 * Serves a web screen for administering gateway mail accounts. serviceImpl sets the display
 * language, applies a host access list and a reload check, and requires a logged-in account in the
 * session. It then dispatches on the "cmd" parameter to handlers for login, self-editing, groups,
 * account create/search/edit/delete, log view and export, bulk import and login monitoring.
 * Handlers validate form fields, call the account, group and address book managers, set request
 * attributes and forward to a .vm template through showPage. Session attributes carry state
 * between requests: "gate_account" and "keycode" for the user, "old_account" from the edit page to
 * saveAccount, and the "modify_*" values showError2 saves to redisplay a form.
 */
package jp.co.pellarex.xgate.gateadmin;

import com.oreilly.servlet.MultipartRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.HeaderTextEncoder;
import jp.co.pellarex.net.ACLBadFormatException;
import jp.co.pellarex.net.Apop;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.Pop;
import jp.co.pellarex.net.Smtp;
import jp.co.pellarex.net.imap.ImapServer;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.InsensitiveProperties;
import jp.co.pellarex.util.SimpleLogger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.WWWFormEncoder;
import jp.co.pellarex.util.terminal.TerminalFactory;
import jp.co.pellarex.xgate.FilterCondition;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.OptionManager;
import jp.co.pellarex.xgate.ProductKey;
import jp.co.pellarex.xgate.PropertyNotFoundException;
import jp.co.pellarex.xgate.TerminalType;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.XGateLogParser;
import jp.co.pellarex.xgate.XGateLogger;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.account.AccountImporter;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;
import jp.co.pellarex.xgate.account.GroupItem;
import jp.co.pellarex.xgate.account.GroupManager;
import jp.co.pellarex.xgate.account.ImportAccount;
import jp.co.pellarex.xgate.account.MailboxAlias;
import jp.co.pellarex.xgate.account.XGateAccountFlag;
import jp.co.pellarex.xgate.addressbook.AddressBookManager;
import jp.co.pellarex.xgate.addressbook.AddressBookManagerFactory;
import jp.co.pellarex.xgate.addressbook.PersonalAddressbookProperty;
import jp.co.pellarex.xgate.configsetup.ReloadConfig;
import jp.co.pellarex.xgate.core.AccountNotFoundException;
import jp.co.pellarex.xgate.core.SessionManager;
import jp.co.pellarex.xgate.core.XGateContextNotFoundException;
import jp.co.pellarex.xgate.servlet.GateServlet;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.UnknownLaguageException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.util.WrapHttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * GateAdminサーバ
 */
public class GateAccountServer extends GateServlet {

    /**
     * Option switches (group, OTP, LDAP, notification) read throughout the handlers to decide
     * which fields are taken from a form and which checks apply; rebuilt by reset on init and on
     * RELOAD.
     */
    private OptionManager serviceManager;
    /**
     * Loaded from the terminal definition file in reset; its parser list is handed to the account
     * pages as "terms", and sendSignMail uses it to map a carrier number to a terminal.
     */
    private TerminalFactory terminalFactory;

    /**
     * Account store used for every lookup, count, create, modify and delete; its instance is
     * recreated on each reset.
     */
    private GateAccountManager accountManager;
    /**
     * Used only by saveAccount, which moves address book data from the old account to the new one
     * after a successful modify.
     */
    private AddressBookManager addressManager;
    /**
     * Stays null unless the group option was enabled at the last reset. Several methods test it
     * for null to decide whether per-group limits and filters apply.
     */
    private GroupManager groupManager = null;

    /**
     * Language of the current response. serviceImpl sets it at the start of every request, and
     * login and logout may change it later. res() and showPage read it. It is a servlet-wide
     * field, so only the synchronized serviceImpl keeps one request's value from leaking into
     * another.
     */
    private Locale _locale;
    /**
     * Upper limit on the byte length of an alias name, measured in MS932 by saveAccount. For
     * example, 20 double-byte characters take 40 bytes and pass, while 21 take 42 and are rejected
     * with ALIAS_OVER.
     */
    static final int MAX_ALIAS_NAME = 40;

    public void init() throws ServletException {
        // The parent init must run first, because reset reads the resource manager and
        // configuration that it provides.
        super.init();
        this.reset();
    }

    /**
     * Builds all manager fields from the current configuration. It runs once from init and again
     * on an accepted RELOAD, so anything added here is refreshed by a reload as well. Any failure
     * surfaces as a ServletException.
     */
    private void reset() throws ServletException {
        // The logger is configured before any other step so that later failures in this method can
        // be logged.
        SimpleLogger.init(getResourceManager().getLogConfFilePath());

        this.serviceManager = OptionManager.createInstance(getServletContext());
        this.accountManager = GateAccountManager.createInstance(getServletContext());

        //端末情報の取得
        try {
            // A terminal file that cannot be read makes init or the reload fail, instead of
            // leaving terminalFactory null for later handlers.
            terminalFactory = new TerminalFactory(getResourceManager().getTerminalFilePath());
		} catch (IOException e) {
			throw new ServletException (e);
		}
        //アカウントグループサービスの初期化
        if (serviceManager.isEnableGroupOption()) {
            try {
                // Built only in group mode. Outside group mode groupManager keeps its null value,
                // and that null is what other methods test.
                groupManager = GroupManager.getInstanse(conf(), getResourceManager(), true);
            } catch (IOException e) {
				throw new ServletException (e);
			}
        }
        // The address book backend is chosen from configuration; see
        // createPrivateAddressbookManager.
        addressManager = createPrivateAddressbookManager(conf(), getResourceManager());
        
    }

    /**
     * 個人アドレス帳管理クラスの初期化
     * 
     * @param config
     * @param resMgr
     * @throws ServletException
     */
    private AddressBookManager createPrivateAddressbookManager(XGateConfig config, XGateResourceManager resMgr)
        throws ServletException {
        // A missing personal address book property stops initialisation, because there is no
        // backend to fall back to.
        PersonalAddressbookProperty prop ;
        try {
			prop = config.getPersonalAddressbookProperty();
		} catch (PropertyNotFoundException e1) {
			throw new ServletException(e1);
		}
        // With LDAP enabled, the manager is built from the LDAP settings and three mapping files.
        // XGateException and IOException are logged and rethrown, so reset fails as a whole.
        if (prop.isUseLDAP()) {
            try {
                return AddressBookManagerFactory.createInstance(prop.getLdapConfig(),
                    resMgr.getPersonalAddressbookLdapMapFilePath(), resMgr.getPersonalAddressbookLdapUserTableFilePath(),
                    resMgr.getPersonalAddressbookLdapTableFilePath(), prop.getLdapUserName(),
                    prop.getLdapAddressName());
            } catch (XGateException e) {
                SimpleLogger.error(e);
                throw new ServletException(e);
            } catch (IOException e) {
                SimpleLogger.error(e);
                throw new ServletException(e);
            }
        } else {
            // Without LDAP, the address books live in the configured directory.
            return AddressBookManagerFactory.createInstance(resMgr.getAddressbookDir());
        }
    }
    /**
     * i18n対応のメッセージリソースの取得 <br>
     * 
     * @param id
     *            メッセージID
     */
    private String res(String id) {
        // Only a locale equal to Locale.JAPANESE (language "ja" with no country or variant)
        // selects Japanese text. Every other locale, including one with a country part, gets the
        // English resource.
        Locale locale = _locale;
        if (!locale.equals(Locale.JAPANESE))
            return getResource().getString(Language.English, id);
        else
            return getResource().getString(Language.Japanese, id);
    }
    /**
     * Entry point for every request. Steps run in this order: language, logger, command
     * extraction, host ACL, RELOAD, session check, then dispatch. The method is synchronized, so
     * the shared _locale and the handlers run for one request at a time per servlet instance.
     */
    protected synchronized void serviceImpl(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        req = new WrapHttpServletRequest(req);
        HttpSession session = req.getSession();

		Charset charset;
        //言語の設定(String code -> ja or en)
		try{
        	// The "lang" parameter picks both the locale and the response charset. An absent or
        	// unknown value throws UnknownLaguageException and falls into the catch below.
        	Language lang = Language.getInstance(req.getParameter("lang"));
        	_locale = lang.toLocale();
        	charset = lang.toHttpCharset();
        }catch(UnknownLaguageException e){
            //langパラメータが無い or 無効の場合
			_locale = Locale.JAPANESE;
			// In the fallback the charset stays Shift_JIS, even when the locale is later taken
			// from the account or the configuration.
			charset = Charset.SHIFT_JIS;
            //ログイン中アカウントの言語を使用する.
			try{
                // With no account in the session, the cast yields null and getLanguage throws. The
                // broad catch then uses the configured default language.
                GateAccount account = (GateAccount) session
					.getAttribute("gate_account");
                _locale = account.getLanguage().toLocale();
            }catch(Exception e2){
                _locale = XGateConfig.getInstanse(getServletContext()).getDefaultLanguage(); 
            }
        }
        
        //ログの初期化
        XGateLogger logger = new XGateLogger();
        // The logger is bound to this request and tagged "Account" so that each CMD line written
        // below is attributed to this screen.
        logger.init(req);
        logger.setAppName("Account");

        // The local address is used below as the one source that may pass the host ACL even when
        // the list rejects it.
        InetAddress hostAddress = InetAddress.getLocalHost();

        //リクエストコマンドの取得
        String command = Utils.getParameterIgnoreCase(req, "cmd");
        // Multipart uploads carry "cmd" inside the body, so they are parsed only when the plain
        // parameter is empty and a user is logged in. Parsing also stores the uploaded file in the
        // session.
        if (Text.isEmpty(command) && session.getAttribute("gate_account") != null) {
            //multipart requestの対応
            command = getCommandFromMultipartRequest(req);
        }
        // An empty command falls back to the login screen. This also happens when multipart
        // parsing fails and returns null.
        if (Text.isEmpty(command))
            command = "LOGIN_ENTRY";
        // Every command except LOGIN_ENTRY is subject to the host check, so the login form can
        // always be displayed.
        if (command.compareTo("LOGIN_ENTRY") != 0) {
            XGateConfig config = XGateConfig.getInstanse(getServletContext());
            String realAddress = config.getRealHost();

            //ホスト制限のチェック
            try {
                // A request rejected by the "admin" ACL is still let through only when its remote
                // address equals this machine's own address and the server name it used differs
                // from the configured real host. A request from another machine is refused, and so
                // is a local one addressed by the real host name.
                if (!getACL().isAllow("admin", req.getRemoteAddr())) {
                    //ループバックとサーバアドレスを許可する.
                    if(hostAddress==null || !req.getRemoteAddr().equals(hostAddress.getHostAddress()) || realAddress.compareTo(req.getServerName().toString())==0){
                        logger.info("ACCESS_DENY");
                        req.setAttribute("is_windowCls", Boolean.valueOf(true));
                        // The flag tells the message template to offer closing the window instead
                        // of navigation.
                        showError(req, res, res("SC_FORBIDDEN"), null, charset);
                        return;
                    }
                }
            } catch (ACLBadFormatException e) {
                throw new ServletException(e);
            }
        }

        // RELOAD is handled before the session check, so it needs no login. ReloadConfig decides
        // whether this servlet is due for a reload.
        if (command.equalsIgnoreCase("RELOAD")) {
            // The servlet is removed from the reload list before reset runs, so the same reload is
            // not applied twice. A reload failure is reported in the response body and does not
            // throw.
            if (ReloadConfig.needsReload(getServletName(), this)) {
                ReloadConfig.removeReloadServlet(getServletName(), this);

                logger.info(new StringBuffer("CMD=").append(command).toString());

                try {
                    SimpleLogger.info("reload GateAccountServer START...");
                    reset();
                    SimpleLogger.info("reload GateAccountServer OK");
                    Utils.sendResult(res, "OK");
                } catch (Exception e) {
                    SimpleLogger.error("GateAccountServer: RELOAD fail.", e);
                    Utils.sendResult(res, e.toString());
                }
				return;
			} else {
				// A RELOAD for which ReloadConfig reports no pending reload is logged and answered
				// as an invalid command.
				SimpleLogger
					.error("GateAccountServer: RELOAD fail. Request come from other host.");
				showError(req, res, res("INVALID_COMMAND"), null, charset);
				return;
			}
        }

        //アカウント情報を取得する.
        GateAccount account = (GateAccount) session.getAttribute("gate_account");
        // Any command not beginning with "LOGIN" requires an account in the session; otherwise the
        // session is treated as timed out. LOGIN_ENTRY, LOGIN and any other LOGIN-prefixed name
        // pass this check.
        if (account == null && !command.startsWith("LOGIN")) {
            SimpleLogger.debug("*******TIMEOUT");
            logout(req, res, res("SESSION_TIMEOUT"));
            return;
        }

        //リクエストコマンドをログに出力する
        logger.info(new StringBuffer("CMD=").append(command).toString());
        // Any exception thrown by a handler below is logged as fatal and answered with the generic
        // FATAL_ERROR page. This includes a NullPointerException from a form parameter that is
        // missing altogether.
        try {
            //LOGIN_ENTRY------------------
            if (command.equalsIgnoreCase("LOGIN_ENTRY")) {
                //ログアウト処理を行う.（セッションを破棄する.）
                logout(req, res, null);
                return;
            }

            //LOGIN------------------
            if (command.equalsIgnoreCase("LOGIN")) {
                login(req, res, charset);
                return;
            }

            //アカウント・自己管理（管理者以外）
            if (command.equalsIgnoreCase("MODIFY_ACCOUNT_ENTRY")) {
                // The session keycode is passed on so that a self-editing user's page can show the
                // decrypted mail password.
                modifyAccountEntry(req, res, session, account, (String) session
                    .getAttribute("keycode"), "MODIFY_ACCOUNT", charset);
                return;
            }
            if (command.equalsIgnoreCase("MODIFY_ACCOUNT_ENTRY2")) {
                modifyAccountEntry2(req, res, session, account, (String) session
                    .getAttribute("keycode"), "MODIFY_ACCOUNT", charset);
                return;
            }

            // Saving is open to non-administrators; saveAccount itself restricts which account may
            // be changed through isEditableAccount.
            if (command.equalsIgnoreCase("MODIFY_ACCOUNT")) {
                saveAccount(req, res, account, charset);
                return;
            }

            //LOGOUT
            if (command.equalsIgnoreCase("LOGOUT")) {
                logout(req, res, null);
                return;
            }

            // TOP logs out users without administrator rights. An administrator continues as
            // SHOW_MAINPAGE, which is matched near the end of the dispatch.
            if (command.equalsIgnoreCase("TOP")) {
                //システム管理者/グループ管理者 でない場合は自動ログアウトを行う.
                if (!account.hasAdminRight()) {
                    logout(req, res, null);
                    return;
                }
                command = "SHOW_MAINPAGE";
            }

            //--------------------------------------------------
            //　アカウントグループ・システム管理者用のコマンド
            //--------------------------------------------------
            //システム管理者限定：アカウントグループ機能が有効の場合
            //管理者のみが有効な機能：アカウントグループ機能が無効の場合
            if (((serviceManager.isEnableGroupOption() && account.hasSystemAdminRight(serviceManager
                .isEnableGroupOption())) || (!serviceManager.isEnableGroupOption() && account
                .hasAdminRight()))) {
                //ライセンス情報の表示
                if (command.equalsIgnoreCase("SHOW_LICENSE")) {
                    // This block is reached in group mode only by accounts with system
                    // administrator rights, and outside group mode by any administrator. Commands
                    // that match here and do not return fall through to the checks below, where
                    // nothing else matches.
                    showLicense(req, res);
                } else if (command.equalsIgnoreCase("GROUPLIST")) {
                    showGroupList(req, res);
                } else if (command.equalsIgnoreCase("CREATEGROUP_ENTRY")) {
                    //新規グループの情報の入力画面
                    showCreateGroupPage(req, res);
                } else if (command.equalsIgnoreCase("MODIFYGROUP_ENTRY")) {
                    //グループの変更（編集）画面
                    GroupItem item = groupManager.getGroup(Text.parseInt(req.getParameter("num"), 0));
                    // A missing or non-numeric "num" parses to 0, which is looked up like any
                    // other number. Absent and soft-deleted groups are both reported as
                    // NO_GROUPITEM.
                    if (item == null || item.isDeleted()) {
                        showError(req, res, res("NO_GROUPITEM"), account, charset);
                        return;
                    }
                    showEditGroupPage(req, res, item);
                } else if (command.equalsIgnoreCase("CREATEGROUP")) {
                    //新規グループの作成
                    GroupItem item = new GroupItem();
                    // createGroup fills the item and returns all validation messages joined by
                    // newlines. An empty buffer means every field was accepted.
                    StringBuffer sb = createGroup(req, command, item);

                    if (sb.length() > 0) {
                        showError(req, res, sb.toString(), account, charset);
                        return;
                    } else {
                        // The item is stored in memory first and save writes the group list out;
                        // both steps are needed for the change to persist.
                        groupManager.add(item);
                        groupManager.save();
                        showInformation(req, res, res("CREATE_GROUP_COMPLETE"), account);
                    }
                } else if (command.equalsIgnoreCase("MODIFYGROUP")) {
                    //グループの変更
                    GroupItem item = new GroupItem();
                    StringBuffer sb = createGroup(req, command, item);
                    if (sb.length() > 0) {
                        showError(req, res, sb.toString(), account, charset);
                        return;
                    } else {
                        groupManager.modify(item);
                        groupManager.save();
                        showInformation(req, res, res("MODIFY_GROUP_COMPLETE"), account);
                    }
                } else if (command.equalsIgnoreCase("DELETEGROUP")) {
                    // deleteGroup validates "num" itself and writes its own response.
                    deleteGroup(req, res, charset, account);
                    return;
                } else if (command.equalsIgnoreCase("MONITOR_USER")) {
                    //ログインユーザ一覧
                    showLoginList(req, res, account, charset);
                } else if (command.equalsIgnoreCase("LOGOUT_USER")) {
                    //ログインユーザの強制ログアウト
                    logoutUser(req, res, session, account);
                    return;
                }
            }
            //システム管理者・グループ管理者のみ
            if (!account.hasAdminRight()) {
                // Users without administrator rights stop here with nothing further written. The
                // account-management commands below therefore need administrator rights.
                return;
            }

            // Opens the new-account form after license and group quota checks.
            if (command.equalsIgnoreCase("NEW_ACCOUNT_ENTRY")) {
                //新規ユーザ登録画面
                newAccountEntryAction(req, res, charset, account);
                return;
            }
            if (command.equalsIgnoreCase("NEW_ACCOUNT_ENTRY2")) {
                //新規ユーザ登録画面
                newAccountEntryAction2(req, res, charset, account);
                return;
            }

            if (command.equalsIgnoreCase("NEW_ACCOUNT")) {
                //新規ユーザの作成
                createAccount(req, res, account, charset);
                return;
            }
            if (command.equalsIgnoreCase("MODIFY_ACCOUNT_USER")) {
                //ユーザ編集
                showUserSearchPage(req, res);
                return;
            }
            if (command.equalsIgnoreCase("MODIFY_ACCOUNT_SEARCH")) {
                //ユーザ検索
                searchAccount(req, res, account, charset);
                return;
            }

            if (command.equalsIgnoreCase("DELETE_ACCOUNT")) {
                //ユーザ削除
                deleteAccount(req, res, account, session, charset);
                return;
            }

            if (command.equalsIgnoreCase("LOG_VIEW")) {
                //ログファイルの閲覧・検索
                req.getSession().removeAttribute("logfilename");
                showLogPage(req, res, account);
                return;
            }
            if (command.equalsIgnoreCase("SEARCH_LOG")) {
                showLogPage(req, res, account);
                return;
            }
            if (command.equalsIgnoreCase("EXPORT_LOG")) {
                exportLog(req, res, charset, account);
                return;
            }

            if (command.equalsIgnoreCase("IMPORT_USERS_VIEW")) {
                showImportUsers(req, res);
                return;
            }

            if (command.equalsIgnoreCase("IMPORT_USERS")) {
                showImportUsersResult(req, res, account, charset);
                return;
            }

            // Reached both for an explicit SHOW_MAINPAGE and for TOP from an administrator.
            if (command.equalsIgnoreCase("SHOW_MAINPAGE")) {
                showMainPage(req, res, account);
                return;
            }
        } catch (Exception e) {
            // Failures are logged at fatal level and the page is rendered without an account, so
            // the message page has no user context.
            SimpleLogger.fatal("XGATE_FATAL_ERROR");
            SimpleLogger.fatal(e);
            showError(req, res, res("FATAL_ERROR"), null, charset);
        }

    }

    /**
     * 新規アカウント作成画面（単純オープン）
     * 
     * @param req
     * @param res
     * @param charset
     * @throws NamingException
     * @throws IOException
     * @throws ServletException
     */
    private void newAccountEntryAction(HttpServletRequest req, HttpServletResponse res,
        Charset charset, GateAccount account) throws NamingException, IOException, ServletException {
        //ライセンス数のオーバーチェック
        if (getLicenseKey().getMaxAccountCount() <= accountManager.getAccountCount() && !getLicenseKey().isUnlimited()) {
            // With a limited license, a new form is refused once the registered count reaches the
            // maximum. For example, with a maximum of 100 and 100 accounts, LICENSE_OVER is shown.
            // createAccount repeats this check at save time.
            showError(req, res, res("LICENSE_OVER"), account, charset);
            return;
        }
        //アカウントグループのライセンス数チェック
        if (groupManager != null
            && !account.hasSystemAdminRight(serviceManager.isEnableGroupOption())
            && groupManager.getMaxAccountCount(account.getGroupNo()) <= accountManager
                .getAccountCount(account.getGroupNo())) {
            // Only group administrators in group mode are held to their group's quota here; system
            // administrators skip this check.
            showError(req, res, res("GROUP_LICENSE_OVER"), account, charset);
            return;
        }
        // The template receives the option switches, configuration, logged-in account, terminal
        // parsers and group manager to build the group and terminal choices.
        req.setAttribute("service", serviceManager);
        req.setAttribute("config", conf());
        req.setAttribute("login_account", account);
        req.setAttribute("terms", terminalFactory.getAllParsers());
        req.setAttribute("group_manager", groupManager);
        showPage(req, res, "new_account.vm");
    }
    /**
     * 新規アカウント作成画面（単純オープン）
     * 
     * @param req
     * @param res
     * @param charset
     * @throws NamingException
     * @throws IOException
     * @throws ServletException
     */
    private void newAccountEntryAction2(HttpServletRequest req, HttpServletResponse res,
        Charset charset, GateAccount account) throws NamingException, IOException,
        ServletException ,GeneralSecurityException {
        // Redisplays the new-account form after a failed save, without the license checks.
        // new_account2.vm reads the entered values that showError2 put into the session.
        req.setAttribute("service", serviceManager);
        req.setAttribute("config", conf());
        req.setAttribute("login_account", account);
        req.setAttribute("terms", terminalFactory.getAllParsers());
        req.setAttribute("group_manager", groupManager);
        showPage(req, res, "new_account2.vm");
        //アプリケーションの値を空にする(画面遷移が終わったら)
        req.getSession().removeAttribute("modify_account");
        req.getSession().removeAttribute("modify_keycode");
        req.getSession().removeAttribute("modify_password");
        req.getSession().removeAttribute("easy_send");
        req.getSession().removeAttribute("url_send");
    }
    /**
     * アカウントグループの削除
     *  
     */
    private void deleteGroup(HttpServletRequest req, HttpServletResponse res, Charset charset,
        GateAccount account) throws ServletException, IOException {
        // A group number is required. Its absence is reported before any lookup is made.
        String num = req.getParameter("num");
        if (Text.isEmpty(num)) {
            showError(req, res, res("GROUPNO_EMPTY"), account, charset);
            return;
        } else {
            num = num.trim();
            // Only the canonical decimal form is accepted. " 12 " passes after trim, "012" fails
            // because it prints back as "12", and "abc" fails because it parses to the default 0.
            if (!num.equals(Integer.toString(Text.parseInt(num, 0)))) {
                showError(req,  res, res("GROUPNO_ILLEGAL"), account,charset);
                return;
            }
        }
        // Already-deleted groups are reported as not found, so a group is never deleted twice.
        GroupItem item = groupManager.getGroup(Text.parseInt(num, 0));
        if (item == null || item.isDeleted()) {
            showError(req, res, res("NO_GROUPITEM"), account, charset);
            return;
        }
        groupManager.delete(item);
        groupManager.save();
        showInformation(req, res, res("DELETE_GROUP_COMPLETE"), account);
    }
    /**
     * ログインユーザの強制ログアウト
     *  
     */
    private void logoutUser(HttpServletRequest req, HttpServletResponse res, HttpSession session,
        GateAccount account) throws IOException {
        // The keycode is read before any session is invalidated, because the ids chosen may
        // include the administrator's own sub ID.
        String keycode = (String) session.getAttribute("keycode");
        String[] ids = req.getParameterValues("id");
        // Each selected sub ID is matched against every live session, so one user logged in from
        // several sessions loses all of them.
        for (int n = 0; ids != null && ids.length > 0 && n < ids.length; n++) {
            // The session list is fetched again for each id, since invalidating sessions in the
            // previous pass may have changed it.
            HttpSession[] sessions = SessionManager.getSessionList();
            for (int i = 0; i < sessions.length; i++) {
                try {
                    XGateContext xgContext = XGateContext.getInstance(sessions[i]);
                    // Sessions without a gateway context are skipped, as are sessions whose
                    // context lookup throws.
                    if (xgContext == null) 
                        continue;
                    if (xgContext.getSubID().equals(ids[n])) {
                        sessions[i].invalidate();
                    }
                } catch (XGateContextNotFoundException e) {
            }
        }
        }
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        // getSession(true) returns the current session if it survived, or a new one if the
        // administrator's own session was invalidated. The account and keycode are then restored
        // so the redirect below still finds a logged-in user.
        session = req.getSession(true);
        session.setAttribute("gate_account", account);
        session.setAttribute("keycode", conf().isKeycodeLessMode() ? "" : keycode);
        // The redirect sends the browser back to the login list, which is rebuilt from the
        // remaining sessions.
        res.sendRedirect(new StringBuffer(res.encodeRedirectURL(req.getRequestURI())).append(
            "?cmd=MONITOR_USER").toString());
    }
    /**
     * ログファイルのエクスポート
     *  
     */
    private void exportLog(HttpServletRequest req, HttpServletResponse res, Charset charset,
        GateAccount account) throws ServletException, IOException {
        // The file to export comes from the client and is checked against the known log files
        // before any file access.
        String filename = req.getParameter("logfile");
        if (Text.isEmpty(filename)) {
            showError(req, res, res("INVALID_INPUT"), account, charset);
            return;
        }
        boolean isLogfile = false;
        // The candidate list is the log file and its siblings with the same name prefix, as built
        // by getLogfileList.
        ArrayList logFiles = getLogfileList(null);
        for (int i = 0; i < logFiles.size(); i++) {
            // Paths are compared in canonical form, so a request naming a listed file by a
            // relative or dotted path still matches, and no file outside the list does.
            if (((File) logFiles.get(i)).getCanonicalPath().equals(new File(filename).getCanonicalPath()))
                isLogfile = true;
        }
        if (!isLogfile) {
            showError(req, res, res("INVALID_INPUT"), account, charset);
            return;
        }
        try {
            File f = new File(filename);
            // The file is sent as an attachment under its own name, with the length taken from the
            // file size.
            res.setContentType("application/binary");
            res.setHeader("Content-Disposition", new StringBuffer("attachment; filename=\"").append(
                f.getName()).append("\"").toString());
            res.setContentLength(new Long(f.length()).intValue());
            DataInputStream in = new DataInputStream(new FileInputStream(filename));
            DataOutputStream out = new DataOutputStream(res.getOutputStream());
            int size = 0;
            int totalsize = 0;
            byte[] b = new byte[2048];
            // The file is copied in 2048-byte chunks until read returns -1.
            while ((size = in.read(b)) > 0) {
                out.write(b, 0, size);
                totalsize += size;
            }
            out.flush();
            out.close();
            in.close();
        } catch (Exception e) {
            SimpleLogger.warn(e);
        }
    }
    /**
     * ログイン処理
     * 
     * @param req
     * @param res
     * @param charset
     * @throws GeneralSecurityException
     * @throws ServletException
     * @throws IOException
     * @throws NamingException
     */
    private void login(HttpServletRequest req, HttpServletResponse res, Charset charset)
        throws GeneralSecurityException, ServletException, IOException, NamingException {

        //未入力チェック
        boolean hasError = false;

        // The login form sends the phone number or login name as "telno", the password, and the
        // keycode as "key".
        String telno = req.getParameter("telno");
        String password = req.getParameter("password");
        String keycode = req.getParameter("key");

        // In keycode-less mode only the name and password are required; otherwise all three are. A
        // missing parameter, as opposed to an empty one, throws and ends in the FATAL_ERROR page.
        if (conf().isKeycodeLessMode()) {
            if (telno.length() == 0 || password.length() == 0)
                hasError = true;
        } else {
            if (telno.length() == 0 || password.length() == 0 || keycode.length() == 0)
                hasError = true;
        }
        if (hasError) {
            logout(req, res, res("EMPTY_ENTRY"));
            return;
        }
        GateAccount account;
        try {
            // The name is tried first as phone number or login name, depending on configuration,
            // and then as a sub ID. Either form identifies the account.
            account = getAccount(telno);
            if (account == null) {
                account = accountManager.getAccountFromSubID(telno);
            }
        } catch (NamingException e) {
			throw new ServletException(e);
		}

        // No account found by either lookup returns the user to the login screen with
        // ACCOUNT_NOT_REGIST.
        if (account == null) {
            logout(req, res, res("ACCOUNT_NOT_REGIST"));
            return;
        }

        // In keycode mode the stored encrypted password must decrypt and match with the given
        // keycode.
        if (!conf().isKeycodeLessMode()) {
            if (!account.authenticate(keycode, password)) {
                logout(req, res, res("INVALID_PASSWORD"));
                return;
            }
        } else {
            // In keycode-less mode the password is checked against the account's mail server. If
            // that fails, an administrator may still log in with the password stored under the
            // fixed key string, which createAccount encrypts for accounts with a level above zero.
            if (!checkLogin(account, password)) {
                //システム管理者はログインパスワードでログインできる
                if (!account.hasAdminRight()) {
                    logout(req, res, res("INVALID_MAILPASSWORD"));
                    return;
                } else {
                    // The same fixed key string is used when createAccount and showError2 store an
                    // administrator's password.
                    if (!account.authenticate("ADMIN_KEY_PLACEHOLDER", password)) {
                        logout(req, res, res("INVALID_MAILPASSWORD"));
                        return;
                    }
                }
            }
        }

        //アカウントグループサービスが無効の場合はグループ番号をリセットする.
        //これはデータベース上にはグループ番号が残るため.
        if (groupManager == null) {
            // With groups disabled, the in-session copy of the account drops its stored group
            // number, so group checks elsewhere see no group.
            account.resetGroupNo();
        }

        HttpSession session = req.getSession();
        // アカウント情報、キーコードをセッションに保存
        session.setAttribute("gate_account", account);
        session.setAttribute("keycode", conf().isKeycodeLessMode() ? "" : keycode);

        //アカウントの言語設定を反映する
        try{
            _locale = account.getLanguage().toLocale(); 
		}catch(Exception e){
        	_locale = XGateConfig.getInstanse(getServletContext()).getDefaultLanguage(); 
		}
        //システム管理者/グループ管理者 or それ以外の処理
        if (account.hasAdminRight()) {
            showMainPage(req, res, account);
        } else {
            modifyAccountEntry(req, res, session, account, (String) session.getAttribute("keycode"),
                "MODIFY_ACCOUNT", charset);
        }
    }
    /**
     * Chooses the lookup key from configuration: the phone number when login is by telephone,
     * otherwise the login name. Both createAccount and the login path rely on this same choice.
     */
    private GateAccount getAccount(String name) throws NamingException {
        if (conf().isLoginByTelphone()) {
            return accountManager.getAccountFromTelno(name);
        } else {
            return accountManager.getAccountFromName(name);
        }
    }
    private boolean checkLogin(GateAccount account, String password) {
        // Surrounding blanks are removed before the password is sent to the mail server.
        password = password.trim();
        // The protocol is chosen from account flags in order APOP, POP, IMAP. APOP and POP default
        // to port 110, IMAP to 143, whenever the account port is not above zero; all of them use
        // the account's IMAP host and port fields.
        if (account.isUseApop()) {
            //apopチェック
            Apop mailServer = new Apop();
            // Any exception during connect or login is logged and leads to the final false. A
            // successful login returns true after the finally block logs out.
            int port = (account.getImapPort() > 0 ? account.getImapPort() : 110);
            try {
                mailServer.connect(account.getImapHostName(), port);
                mailServer.login(account.getLoginName(), password);
                return true;
            } catch (Exception e) {
                SimpleLogger.error(e);
            } finally {
                try {
                    mailServer.logout();
                } catch (Exception e) {
                    SimpleLogger.error(e);
                }
            }
        }else if (account.isUsePop()) {
            //popチェック
            Pop mailServer = new Pop();
            int port = (account.getImapPort() > 0 ? account.getImapPort() : 110);
            try {
                mailServer.connect(account.getImapHostName(), port);
                mailServer.login(account.getLoginName(), password);
                return true;
            } catch (Exception e) {
                SimpleLogger.error(e);
            } finally {
                try {
                    mailServer.logout();
                } catch (Exception e) {
                    SimpleLogger.error(e);
                }
            }
        } else {
            //imapチェック
        ImapServer mailServer = new ImapServer();
            try {
                // For IMAP, connect and login report failure through their return values as well
                // as through exceptions; both lead to false.
                int port = (account.getImapPort() > 0 ? account.getImapPort() : 143);
                if (!mailServer.connect(account.getImapHostName(), port)) {
                mailServer = null;
                return false;
            }
                if(!mailServer.login(account.getLoginName(), password))
                    return false;
            return true;
            } catch (Exception e) {
                SimpleLogger.error(e);
            } finally {
                try {
                    mailServer.logout();
            } catch (Exception e) {
                SimpleLogger.error(e);
            }
        }
        }
        // Reached when a connection or login threw, so every failure path answers false.
        return false;
    }

    /**
     * フォームユーティリティ用内部クラス
     *  
     */
    class FormUtil {
        /**
         * Map from form field names to values, used to move values between request parameters,
         * beans and templates with commons-beanutils. Most methods start by replacing the map, so
         * its content always comes from the last call only.
         */
        private HashMap properties = new HashMap();

        public FormUtil() {
            properties = new HashMap();
        }

        /**
         * プロパティを設定する
         * 
         * @param table
         *            [0]にフォーム項目名,[1]にプロパティ名
         */
        public void init(Object[][] table) {
            properties = new HashMap();
            for (int n = 0; n < table.length; n++) {
                Object[] item = table[n];
                if (item.length >= 2) {
                    properties.put(table[0], table[1]);
                }
            }
        }

        /**
         * リクエストパラメータをプロパティに設定する
         * 
         * @param table
         *            フォーム項目名,オブジェクトのプロパティ名の表
         * @param req
         *            リクエストパラメータ
         */
        public void setRequestToForm(Object[][] table, HttpServletRequest req) {
            properties = new HashMap();
            for (int n = 0; n < table.length; n++) {
                Object[] item = table[n];
                if (item.length >= 2) {
                    String value = req.getParameter(item[0].toString());
                    if (value != null && value.length() != 0) {
                        properties.put(table[0], value);
                    }
                }
            }

        }
        /**
         * リクエストパラメータをビーンのプロパティに設定する．
         * @param dest
         * @param src
         * @param names
         */
        public void copyPropertiesSimple(Object dest, HttpServletRequest src, String[] names) {
            // Each name is used both as the request parameter and as the bean property. BeanUtils
            // converts the string to the property type. Empty or absent values leave the property
            // unchanged, and conversion errors are printed and skipped.
            for (int n = 0; n < names.length; n++) {
                String value = src.getParameter(names[n]);
                if (value != null && value.length() != 0) {
                    try {
                        BeanUtils.setProperty(dest ,names[n] ,value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        /**  
         * ビーンの値をフォームに設定する
         * 
         * @param table
         *            フォーム項目名,オブジェクトのプロパティ名
         */
        public void setBeanToForm(String[][] table, Object bean) {
            // Reads bean property map[1] and stores it under form name map[0]. Only Long, Integer
            // and String values are kept; null values and any other type are left out of the map.
            properties = new HashMap();
            for (int n = 0; n < table.length; n++) {
                String[] map = table[n];
                if (map.length >= 2) {
                    try {
                        Object value = PropertyUtils.getProperty(bean, map[1]);
                        if (value != null) {
                        	// Each of the three accepted types is stored as is, without conversion
                        	// to a string.
                        	if (value instanceof Long){
								properties.put(map[0], value);
							} else 
								if(value instanceof Integer) {
								properties.put(map[0], value);
							} else 
								if(value instanceof String){
								properties.put(map[0], value);
							}
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void setFormToBean(String[][] table, Object bean) {
            properties = new HashMap();
            for (int n = 0; n < table.length; n++) {
                String[] map = table[n];
                if (map.length >= 2) {
                    try {
                        Object value = get(map[0]);
                        if (value != null) {
                            // The property type decides the conversion: primitive long and int are
                            // recognised by their Class.toString names "long" and "int", and any
                            // type that accepts a String instance (String or a supertype) receives
                            // the value unchanged. Other types are skipped.
                            Class type = PropertyUtils.getPropertyType(bean, map[1]);
                            if (type != null) {
                            		if(type.toString().equals("long"))
										PropertyUtils.setProperty(bean, map[1],
												 Long.valueOf((String) value));
                            		else if(type.toString().equals("int"))
										PropertyUtils.setProperty(bean, map[1],
												 Integer.valueOf((String) value));
                                    else if(type.isInstance(new String()))
										PropertyUtils.setProperty(bean, map[1],
										                value);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * Returns null both for a missing name and for a name stored with a null value.
         */
        public Object get(String name) {
            if (properties.containsKey(name)) {
                return properties.get(name);
            } else {
                return null;
            }
        }
        
        public void remove(String name) {
            if (properties.containsKey(name)) {
                properties.remove(name);
            }
        }
    }

    /**
     * ユーザ作成
     * 
     * @param req
     * @param res
     * @param old_account
     * @param charset
     * @throws GeneralSecurityException
     * @throws IOException
     * @throws ServletException
     * @throws NamingException
     */
    private void createAccount(HttpServletRequest req, HttpServletResponse res,
            GateAccount old_account, Charset charset) throws ServletException, IOException,
            GeneralSecurityException, NamingException {
        // Reads every field of the new-account form. Ports fall back to the configured default
        // SMTP and mail server ports when absent or non-numeric.
        String cellular = req.getParameter("telno");
        String subid = req.getParameter("subid");
        String username = req.getParameter("login");
        String fullname = req.getParameter("fullname");
        String password = req.getParameter("password");
        String keycode = req.getParameter("key");
        String smtphost = req.getParameter("smtphost");
        String mailhost = req.getParameter("mailhost");
        String email = req.getParameter("email");
        String bccAddress = req.getParameter("bcc_mail");
        String replyAddress = req.getParameter("reply_mail");
        int user_level = Text.parseInt(req.getParameter("level"), 0);
        int smtpport = Text.parseInt(req.getParameter("smtpport"), conf().getDefaultSmtpServer()
            .getPort());
        int mailport = Text.parseInt(req.getParameter("mailport"), conf().getDefaultMailServer()
            .getPort());
        String fqdn = req.getParameter("smtpfqdn");
        String cellular_mail = req.getParameter("EasyAddress");
        int carrier = Text.parseInt(req.getParameter("cellular"), 0);
        int easy_send = Text.parseInt(req.getParameter("easy_send"), 0);
        int url_send = Text.parseInt(req.getParameter("url_send"), 0);

		
		Language language;
        try{
            // "language" is a number; an unknown one falls back to Language.System.
            language = Language.getInstance(Text.parseInt(req.getParameter("language"),0));
        }catch(UnknownLaguageException e){
            language = Language.System;
        }
        // OTP fields are read only when the OTP option is on; otherwise they are null or zero, so
        // a posted value is ignored.
        String radius_id = serviceManager.isEnableOTPOption() ? req.getParameter("radius_id")
                : null;
        String radius_pin = serviceManager.isEnableOTPOption() ? req.getParameter("radius_pin")
                : null;
        int otp_length = serviceManager.isEnableOTPOption() ? Text.parseInt(req
            .getParameter("otp_length"), 0) : 0;
        // Outside group mode the group is always 0, whatever the form sends.
        int group = serviceManager.isEnableGroupOption() ? Text
            .parseInt(req.getParameter("group"), 0) : 0;
        String trash = req.getParameter("trash"); 
        //サインオン時のパスワード変更要求
        boolean change_pass = false;

        // The account flag is a sum of bits: the server class chooses one of 256, 512, 32, 64 or
        // 128, and "list_new" set to "on" adds 1. For example, serverclass 2 with list_new on
        // gives 513.
        int flag = 0;

        //メールサーバ種別のフラグ
        switch (Text.parseInt(req.getParameter("serverclass"), 0)) {
        // Values other than 1 to 4, including a missing field, take the default bit 128.
        case 1:
            flag += 256;
            break;
        case 2:
            flag += 512;
            break;
        case 3:
                flag += 32;
                break;
        case 4:
            flag += 64;
            break;
        default:
            flag += 128;
        }
        //メッセージ一覧を新しい順に表示
        String list = req.getParameter("list_new");
        // Only the exact value "on", ignoring case, sets the newest-first bit.
        if (!Text.isEmpty(list) && list.equalsIgnoreCase("on")) {
            flag++;
        }
        //入力チェック
        if (subid.length() == 0 || username.length() == 0 || smtphost.length() == 0
            || mailhost.length() == 0 || email.length() == 0 || cellular.length() == 0) {
            // Sub ID, login name, both hosts, mail address and phone number must be non-empty. A
            // field absent from the request throws here, and serviceImpl's catch shows FATAL_ERROR
            // instead.
            showError2(req, res, res("EMPTY_ENTRY"), old_account, charset);
            return;
        }
        // Password and keycode are required only in keycode mode; in keycode-less mode ordinary
        // users authenticate against their mail server.
        if (!conf().isKeycodeLessMode()
            && (password.length() == 0 || keycode.length() == 0)) {
            showError2(req, res, res("EMPTY_ENTRY"), old_account, charset);
            return;
        }
        // The phone number must consist of checkTelno's characters, the sub ID and login name must
        // pass checkSubno, and the sub ID may not contain a space.
        if (!checkTelno(cellular) || !checkSubno(subid) || !checkSubno(username) || subid.indexOf(" ")>=0) {
            showError2(req, res, res("INVALID_INPUT"), old_account, charset);
            return;
        }
        if(!conf().isKeycodeLessMode()){
            // The confirmation fields must match exactly, case-sensitively.
            if(!password.equals(req.getParameter("password2"))){
                showError2(req, res, res("DIFFERENT_PASSWORD"), old_account, charset);
                return;
            }
            if(!keycode.equals(req.getParameter("key2"))){
                showError2(req, res, res("DIFFERENT_KEY"), old_account, charset);
                return;
            }
            //半角英数字のみ許可
            if (!Code.isAscii(keycode)) {
                // Keycodes must be ASCII.
                showError2(req, res, res("INVALID_INPUT"), old_account, charset);
                return;
            }
        }
        // Sending the sign-up mail needs a mobile mail address to send it to.
        if (easy_send > 0 && (cellular_mail == null || cellular_mail.length() == 0)) {
            showError2(req, res, res("EMPTY_CELLULARMAIL"), old_account, charset);
            return;
        }
        if (serviceManager.isEnableGroupOption()) {
            // Group mode requires a group to be chosen; 0 means none.
            if (group == 0) {
                showError2(req, res, res("INVALID_INPUT"), old_account, charset);
                return;
            }
            try {
                // Group number 99999 skips the quota check, here and in saveAccount; createGroup
                // accepts only 1 to 99998. Otherwise a full group refuses new members: a maximum
                // of 10 with 10 members gives GROUP_LICENSE_OVER.
                if (group != 99999
                    && accountManager.getAccountCount(group) >= groupManager
                        .getMaxAccountCount(group)) {

                    showError2(req, res, res("GROUP_LICENSE_OVER"), old_account, charset);
                    return;
                }
            } catch (NamingException e) {
				throw new ServletException (e);
			}
        }
        //ゴミ箱フォルダの半角英数チェック（null以外）
        if ((!Text.isEmpty(trash) && !Code.isAscii(trash))) {
            // A trash folder name, when given, must be ASCII.
            showError2(req, res, res("INVALID_INPUT"), old_account, charset);
            return;
        }
        
        //端末有効・無効
        int terminal_flag = getTerminalFlag(req);
        // At least one terminal checkbox must produce a bit; see getTerminalFlag.
        if (terminal_flag == 0) {
            showError2(req, res, res("INVALID_INPUT"), old_account, charset);
            return;
        }

        //ユーザ重複チェック
        boolean berror = false;
        // The sub ID must be unique in every mode. The phone number or the login name must also be
        // unique, whichever one serves as the login key.
        try {
            if (accountManager.getAccountFromSubID(subid) != null) {
                berror = true;
            }

            //電話番号またはログイン名をチェックする.
            if (!berror && conf().isLoginByTelphone()) {
                if (accountManager.getAccountFromTelno(cellular) != null) {
                    berror = true;
                }
            }
            if (!berror && !conf().isLoginByTelphone()) {
                if (accountManager.getAccountFromName(username) != null) {
                    berror = true;
                }
            }
        } catch (NamingException e) {
            SimpleLogger.error(e);
            throw new ServletException (e);
        }

        if (berror) {
            showError2(req, res, res("ACCOUNT_ALREADY_REGISTED"), old_account, charset);
            return;
        }
        //ライセンス数のオーバーチェック（入力画面を開いた後に上限に達した場合）
        if (getLicenseKey().getMaxAccountCount() <= accountManager.getAccountCount() && !getLicenseKey().isUnlimited()) {
            // The license is checked again at save time, because accounts may have been added
            // since the form was opened.
            showError2(req, res, res("LICENSE_OVER"), old_account, charset);
            return;
        }

        // A blank SMTP FQDN field still counts as given; only an absent one takes the configured
        // FQDN.
        if (fqdn == null) {
            fqdn = conf().getFqdn();
        }

        // With sign-on type 1, new accounts are flagged to change their password.
        if(conf().getSignOnType() == 1) {
            change_pass = true;
        }
	
        //ユーザ管理者の場合
        if(group>0 && user_level>0){
            // In group mode a level above zero is replaced by the group number; for example, group
            // 3 with level 1 stores level 3. showLoginList compares user levels with the highest
            // group number on that basis.
            user_level = group;
        }

        

        String encPass = "";
        // In keycode mode the password is stored encrypted with the keycode. In keycode-less mode
        // only accounts with a level above zero get a password, encrypted with the fixed key
        // string that login's fallback uses; everyone else stores an empty string.
        if (!conf().isKeycodeLessMode()) {
            encPass = CipherHelper.encryptWithPrefix(keycode, password, 1);
        } else {
            if (user_level > 0) {
                encPass = CipherHelper.encryptWithPrefix("ADMIN_KEY_PLACEHOLDER", password, 1);
            }
        }
        //アカウント生成
        GateAccount account = new GateAccount(cellular, subid, email, new InetHost(smtphost,
            smtpport), new InetHost(mailhost, mailport), fqdn, username, fullname, encPass, flag,
            user_level, cellular_mail, carrier);

        // Settings that the constructor does not take are applied one by one. A new account always
        // starts with no filters.
        account.setLanguage(language);
        account.setRadiusID(radius_id);
        account.setRadiusPIN(radius_pin);
        account.setOTPLength(otp_length);
        account.setGroupNo(group);
        account.setTrash(trash);
        account.setIsChangePassword(change_pass ? 1 : 0);
        account.setTerminalFlag(terminal_flag);
        account.setBccAddress(bccAddress);
        account.setReplyAddress(replyAddress);
        account.setFilters(null);
        // The LDAP entry name is set only when accounts are kept in LDAP.
        if (accountManager.isLDAP()) {
            account.setLdapEntryRDN(conf());
        }

        //アカウント作成処理
        boolean bcreate = accountManager.createAccount(account);
        // A failed create stops before any mail is sent.
        if (!bcreate) {
            showError2(req, res, res("CREATE_ACCOUNT_FAILED"), old_account, charset);
            return;
        }
        //作成したアカウントを再取得
        if (conf().isLoginByTelphone()) {
            // The account is read back from the store, by the same key as getAccount, so the mails
            // below use the stored form.
            account = accountManager.getAccountFromTelno(cellular);
        } else {
            account = accountManager.getAccountFromName(username);
        }
        //アカウント作成成功
        StringBuffer error_msg = new StringBuffer();
        // A failed completion mail to the user's address does not undo the account. Its message is
        // collected and shown in place of the success text.
        if (url_send > 0) {
            try {
                sendAccountMail(account, req);
            } catch (Exception e) {
                SimpleLogger.warn(e);
                error_msg.append(new StringBuffer(res("CREATE_ACCOUNT_COMPLETE3")).append("\n")
                    .toString());
            }
        }
        if (easy_send > 0) {
            try {
                sendSignMail(account, carrier, true, req);
            } catch (XGateException xe) {
                // An XGateException from the sign-up mail, raised for a missing mail file or SMTP
                // host, is shown as an input error even though the account already exists. Other
                // failures only add a note.
                SimpleLogger.warn(xe);
                showError2(req, res, xe.getMessage(), old_account, charset);
                return;
            } catch (Exception e) {
                SimpleLogger.warn(e);
                error_msg.append(new StringBuffer(res("CREATE_ACCOUNT_COMPLETE2")).append("\n")
                    .toString());
            }
        }
        // Any collected mail failure text replaces the plain completion message.
        if (error_msg.length() == 0) {
            showInformation(req, res, res("CREATE_ACCOUNT_COMPLETE"), old_account);
        } else {
            showInformation(req, res, error_msg.toString(), old_account);
        }
        return;
    }
    /**
     * ユーザ検索処理
     * 
     * @param req
     * @param res
     * @param account
     * @param charset
     * @throws NamingException
     * @throws IOException
     * @throws ServletException
     */
    private void searchAccount(HttpServletRequest req, HttpServletResponse res,
        GateAccount account, Charset charset) throws ServletException, IOException,
        NamingException {
        // The search term comes from "telno" and is handed as is to the account manager's search.
        String telno = req.getParameter("telno");

        // Only a missing parameter is refused here; an empty string reaches the search.
        if (telno == null) {
            showError(req, res, res("EMPTY_ENTRY"), account, charset);
            return;
        }
        // Non-ASCII search terms are refused before the search runs.
        if (!Code.isAscii(telno)) {
            showError(req, res, res("INVALID_INPUT"), account, charset);
            return;
        }

        GateAccount[] users = null;
        // Group administrators in group mode search only their own group; system administrators
        // and non-group setups search all accounts.
        if (groupManager != null
            && !account.hasSystemAdminRight(serviceManager.isEnableGroupOption())) {
            users = accountManager.searchAccount(telno, account.getGroupNo());
        } else {
            users = accountManager.searchAccount(telno);
        }
        // A null result, not an empty array, means nothing matched.
        if (users == null) {
            showError(req, res, res("ACCOUNT_NOT_MATCH"), account, charset);
            return;
        }
        req.setAttribute("conf", conf());
        req.setAttribute("users", users);
        showPage(req, res, "account_list.vm");
    }

    /**
     * ユーザ編集エントリ
     * 
     * @param req
     * @param res
     * @param session
     * @param account
     * @param keycode
     * @param cmd
     * @param charset
     * @throws ServletException
     * @throws IOException
     * @throws NamingException
     */
    private void modifyAccountEntry(HttpServletRequest req, HttpServletResponse res,
        HttpSession session, GateAccount account, String keycode, String cmd, Charset charset)
        throws ServletException, IOException, NamingException {
        // Without a "telno" parameter the user edits their own account, looked up by phone number
        // under the configured login key.
        String telno = req.getParameter("telno");
        if( telno == null ) {
        	telno = account.getCellularPhoneNumber();
        }
        // getAccount uses the phone number or login name, so a login name is expected in "telno"
        // when login is by name.
        GateAccount account_user = getAccount(telno);
        if (account_user == null) {
            showError(req, res, res("ACCOUNT_NOT_REGIST"), account, charset);
            return;
        }
	
        //自分自身のアカウント情報は変更可能
        if(!isEditableAccount(account, account_user)){
            // Editing another account without the right ends the session and answers 403, so the
            // user must log in again.
            req.getSession().invalidate();
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // The account as loaded is kept in the session; saveAccount compares the posted values
        // against it and needs it to be present.
        session.setAttribute("old_account", account_user);
        // A non-administrator sees their own account with the session keycode, so the password can
        // be decrypted for display. An administrator sees the target with an empty keycode on the
        // administrator template.
        if (!account.hasAdminRight()) {
            showModifyAccountPage(req, res, account, keycode, account, false, charset);
        } else {
            showModifyAccountPage(req, res, account_user, "", account, true, charset);
        }
    }
    
    private void modifyAccountEntry2(HttpServletRequest req, HttpServletResponse res,
            HttpSession session, GateAccount account, String keycode, String cmd, Charset charset)
            throws ServletException, IOException, NamingException,GeneralSecurityException {
            // Redisplays the edit form from the values showError2 saved after a failed save, not
            // from the store.
            GateAccount target_account = (GateAccount) session.getAttribute("modify_account");
            if (target_account == null) {
                showError(req, res, res("ACCOUNT_NOT_REGIST"), account, charset);
                return;
            }
    
            //自分自身のアカウント情報は変更可能
            if(!isEditableAccount(account, target_account)){
                // The same permission rule as the first entry page applies to the saved values.
                req.getSession().invalidate();
                res.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
    
            // The choice of page and keycode follows the same rule as modifyAccountEntry.
            if (!account.hasAdminRight()) {
                showModifyAccountPage2(req, res, target_account, keycode, account, false, charset);
            } else {
                showModifyAccountPage2(req, res, target_account, "", account, true, charset);
            }
            //アプリケーションの値を空にする(画面遷移が終わったら)
            req.getSession().removeAttribute("modify_account");
            // The saved values are cleared after rendering so a later visit starts from stored
            // data again.
            req.getSession().removeAttribute("modify_keycode");
            req.getSession().removeAttribute("modify_password");
            req.getSession().removeAttribute("easy_send");
            req.getSession().removeAttribute("url_send");
        }

    /**
     * アカウント編集の保存
     * 
     * @param req
     * @param res
     * @param account
     * @param charset
     * @throws GeneralSecurityException
     * @throws NamingException
     * @throws ServletException
     * @throws IOException
     */
    private void saveAccount(HttpServletRequest req, HttpServletResponse res,
        GateAccount account, Charset charset) throws GeneralSecurityException,
        NamingException, ServletException, IOException {

        // Reads the whole edit form. "admin" is present only on the administrator's form and
        // relaxes the password rules below.
        String admin = req.getParameter("admin");
        String cellular = req.getParameter("telno");
        String subid = req.getParameter("subid");
        String login = req.getParameter("login");
        String fullname = req.getParameter("fullname");
        String password = req.getParameter("password");
        String keycode = req.getParameter("key");
        String encPassword = req.getParameter("encpassword");
        String recentPassword = req.getParameter("recentpassword");
        String mailhost = req.getParameter("mailhost");
        String smtphost = req.getParameter("smtphost");
        // Ports fall back to the configured default mail and SMTP ports when absent or
        // non-numeric.
        int mailport = Text.parseInt(req.getParameter("mailport"), conf().getDefaultMailServer()
            .getPort());
        int smtpport = Text.parseInt(req.getParameter("smtpport"), conf().getDefaultSmtpServer()
            .getPort());
        String fqdn = req.getParameter("smtpfqdn");
        String email = req.getParameter("email");
        String bcc_mail = req.getParameter("bcc_mail"); // bcc mail　address
        String reply_mail = req.getParameter("reply_mail"); // reply mail address
        String list_new = req.getParameter("list_new");
        	// メッセージ一覧を新しい順に表示する
        String send_bcc = req.getParameter("send_bcc");
        	// 自分宛ての送信メールにBccを付ける
        String recent_mail = req.getParameter("recent_mail");
        int user_level = Text.parseInt(req.getParameter("level"), 0);
        String allread = req.getParameter("allread");
        String isUseSpamFilter = req.getParameter("is_use_spam_filter");
        
		Language language;
        try{
            language = Language.getInstance(Text.parseInt(req.getParameter("language"),0));
        }catch(UnknownLaguageException e){
            language = Language.System;
        }
        int server = Text.parseInt(req.getParameter("serverclass"), 0);
        String link = req.getParameter("link"); // フィルタリング条件式
        // Each row holds a filter's type, value and include flag. Form fields are numbered from 1,
        // array rows from 0, so field n lands in row n-1.
        String[][] filters = new String[conf().getMaxFilter()][3];
        for (int n = 1; n <= conf().getMaxFilter(); n++) {
            filters[n - 1][0] = req.getParameter(new StringBuffer("filter_type_").append(n)
                .toString());
            String text = req.getParameter(new StringBuffer("filter_value_").append(n).toString());
            if (text != null && text.length() > 0) {
                // A double quote in any filter value is refused, and the message names the field;
                // for example, filter_value_2 containing a quote gives INVALID_FILTER[2].
                if (text.indexOf('\"') >= 0) {
                    showError2(req, res, new StringBuffer(res("INVALID_FILTER")).append("[")
                        .append(n).append("]").toString(), account, charset);
                    return;
                }
                filters[n - 1][1] = text;
            }
            filters[n - 1][2] = req.getParameter(new StringBuffer("filter_include_").append(n)
                .toString());
        }

        String cellular_mail = req.getParameter("EasyAddress");
        int carrier = Text.parseInt(req.getParameter("cellular"), 0);
        int easy_send = Text.parseInt(req.getParameter("easy_send"), 0);
        int url_send = Text.parseInt(req.getParameter("url_send"), 0);

        String radius_id = serviceManager.isEnableOTPOption() ? req.getParameter("radius_id")
                : null;
        String radius_pin = serviceManager.isEnableOTPOption() ? req.getParameter("radius_pin")
                : null;
        int otp_length = serviceManager.isEnableOTPOption() ? Text.parseInt(req
            .getParameter("otp_length"), 0) : 0;
        int group = serviceManager.isEnableGroupOption() ? Text
            .parseInt(req.getParameter("group"), 0) : 0;
        String trash = req.getParameter("trash"); 

        //管理者による編集の場合はパスワード・キーコードの入力を必須としない
        if (admin != null) {
            // Administrators need only the basic fields; the password and keycode may stay empty
            // to keep the stored password.
            if (subid.length() == 0 || login.length() == 0 || smtphost.length() == 0
                || mailhost.length() == 0 || email.length() == 0) {
                showError2(req, res, res("EMPTY_ENTRY"), account, charset);
                return;
            }
        } else {
            // Users editing themselves must fill the same basic fields and, in keycode mode, also
            // a password and keycode.
            if (subid.length() == 0 || login.length() == 0 || smtphost.length() == 0
                || mailhost.length() == 0 || email.length() == 0) {
                showError2(req, res, res("EMPTY_ENTRY"), account, charset);
                return;
            }
            // In keycode mode a self-edit therefore always sets the password again.
            if (!conf().isKeycodeLessMode()
                && (password.length() == 0 || keycode.length() == 0)) {
                showError2(req, res, res("EMPTY_ENTRY"), account, charset);
                return;
            }
        }

        // Confirmation fields are compared only when the main field was sent; an empty password
        // must have an empty confirmation.
        if(password!=null && !password.equals(req.getParameter("password2"))){
            showError2(req, res, res("DIFFERENT_PASSWORD"), account, charset);
            return;            
        }
        // The keycode confirmation follows the same rule.
        if(keycode!=null && !keycode.equals(req.getParameter("key2"))){
                showError2(req, res, res("DIFFERENT_KEY"), account, charset);
                return;            
        }
        //半角英数字のみ許可
        if (keycode!=null && !Code.isAscii(keycode)) {
            // Keycodes must be ASCII, as in createAccount.
            showError2(req, res, res("INVALID_INPUT"), account, charset);
            return;
        }
        if (easy_send > 0 && (cellular_mail == null || cellular_mail.length() == 0)) {
            showError2(req, res, res("EMPTY_CELLULARMAIL"), account, charset);
            return;
        }
        // Field format rules match createAccount's.
        if (!checkTelno(cellular) || !checkSubno(subid) || !checkSubno(login) || subid.indexOf(" ")>=0) {
            showError2(req, res, res("INVALID_INPUT"), account, charset);
            return;
        }
        // Group mode requires a group to be chosen.
        if (serviceManager.isEnableGroupOption() && (group == 0)) {
            showError2(req, res, res("INVALID_INPUT"), account, charset);
            return;
        }
        //ゴミ箱フォルダの半角英数チェック（null以外）
        if ((!Text.isEmpty(trash) && !Code.isAscii(trash))) {
            showError2(req, res, res("INVALID_INPUT"), account, charset);
            return;
        }
        //端末のチェック
        int terminal_flag = Text.parseInt(req.getParameter("terminal_flag"), 0);
        // A hidden "terminal_flag" value takes priority. Checkboxes are consulted only when it is
        // absent or zero, and a result of 0 is refused.
        if (terminal_flag == 0) {
            terminal_flag = getTerminalFlag(req);
        }
        if (terminal_flag == 0) {
            showError2(req, res, res("INVALID_INPUT"), account, charset);
            return;
        }
        
        //フィルター条件の生成
        Vector vec = new Vector();
        // A row with a type but a blank value is refused and reported with its 1-based number.
        // Rows with type 0 are dropped silently.
        for (int n = 0; n < conf().getMaxFilter(); n++) {
            boolean binclude = false;
            if (filters[n][2].equals("yes")) {
                binclude = true;
            }
            // Rows whose include field is missing cause an exception in the equals call above,
            // which the dispatcher's catch reports as a fatal error.
            if (Text.parseInt(filters[n][0], 0) != 0
                && (filters[n][1] == null || filters[n][1].trim().length() == 0)) {
                showError2(req, res, new StringBuffer(res("INVALID_FILTER")).append("[")
                    .append(n + 1).append("]").toString(), account, charset);
                return;
            }

            // Each complete row is saved as a string; the argument to toSaveString is true when
            // the LDAP option is off.
            if (Text.parseInt(filters[n][0], 0) != 0
                && filters[n][1] != null && filters[n][1].trim().length() > 0) {
                FilterCondition filter = new FilterCondition(Text.parseInt(filters[n][0], 0),
                    filters[n][1].trim(), binclude);
                vec.addElement(filter.toSaveString(!serviceManager.isEnableLDAPOption()));
            }
        }
        // With no complete rows, filter stays null, which clears the stored filters.
        String[] filter = null;
        if (vec.size() > 0) {
            filter = new String[vec.size()];
            vec.copyInto(filter);
        }
        //編集対象のアカウントをセッションから取得する
        HttpSession session = req.getSession();
        // Without the account stored by the edit entry page, for example after that session
        // attribute was removed, the save is refused.
        GateAccount old_account = (GateAccount) session.getAttribute("old_account");
        if (old_account == null) {
            showError2(req, res, res("ILLEGAL_OPARATION"), account, charset);
            return;
        }
	
        //自分自身のアカウント情報は変更可能
        if(!isEditableAccount(account, old_account)){
            // Editing rights are checked against the account loaded on the entry page, not the
            // posted values.
            req.getSession().invalidate();
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
	
        //管理者以外は権限レベルを変更できない
        if (!account.hasAdminRight()) {
            // Non-administrators cannot change their level; the posted value is replaced by the
            // stored one.
            user_level = old_account.getUserLevel();
        }

        //状態フラグを制御
        XGateAccountFlag flag = new XGateAccountFlag(old_account.getFlag());
        //メッセージ一覧を新しい順に表示
        flag.set(1, (list_new != null && list_new.equalsIgnoreCase("on")));
        //自分宛ての送信メールにBccを付ける
        flag.set(2, (send_bcc != null && send_bcc.equalsIgnoreCase("on")));
        //新着メール通知
        flag.set(16, (recent_mail != null && recent_mail.equalsIgnoreCase("on")));
        //フィルターの使用有無
        flag.set(4, (allread != null && !allread.equalsIgnoreCase("yes")));
        //spamfilterの使用有無
	flag.set(4096, (isUseSpamFilter != null && isUseSpamFilter.equalsIgnoreCase("yes")));
        
        // フィルターのＡＮＤ・ＯＲリンク
        flag.set(8, (link != null && link.equalsIgnoreCase("and")));

        //サーバーのクラスフラグを除去しておく
        flag.clear(992);

        //サーバーフラグを設定
        switch (server) {
            // Before this switch, the flag was copied from the old account so bits not on the form
            // keep their values. Bits 1, 2, 16, 4, 4096 and 8 were then set or cleared from the
            // checkboxes, and clear(992) removed all server-class bits (32+64+128+256+512 = 992).
            // Exactly one class bit is set here.
            case 1:
                flag.set(256);
                break;
            case 2:
                flag.set(512);
                break;
            case 3:
                flag.set(32);
                break;
            case 4:
                flag.set(64);
                break;
            default:
                flag.set(128);
                break;
        }
	
        // A blank FQDN field is kept as given; only an absent one takes the configured value.
        if (fqdn == null) {
            fqdn = conf().getFqdn();
        }

        
        // With the notification option on and new-mail notice requested in keycode-less mode, a
        // notification password must be given, because no login password is stored to use instead.
        if (serviceManager.isEnableNotificationOption() && flag.get(16) && 
            conf().isKeycodeLessMode() && Text.isEmpty(recentPassword)) {
                showError2(req, res, res("NO_RECENT_PASSWORD"), account, charset);
                 return;
        }
        // As in createAccount, a group member with a level above zero gets the group number as
        // level.
        if(group>0 && user_level>0){
            user_level = group;
        }
        
        // The quota is checked only when the account moves to another group, so saving within a
        // full group still works; group 99999 is exempt.
        if (serviceManager.isEnableGroupOption()
            && old_account.getGroupNo() != group) {
            if (group != 99999) {
                try {
                    if (groupManager.getMaxAccountCount(group) <= accountManager
                        .getAccountCount(group)) {
                        showError2(req, res, res("GROUP_LICENSE_OVER"), account, charset);
                        return;
                }
                } catch (NamingException e) {
					throw new ServletException (e);
				}
            }
        }
        GateAccount new_account;
        // In keycode-less mode the stored password field is always empty; the notification
        // password, if the option is on, comes from "recentpassword".
        if (conf().isKeycodeLessMode()) {
            new_account = new GateAccount(cellular, subid, email,
		    new InetHost(smtphost, smtpport),
		    new InetHost(mailhost, mailport), fqdn,
		    login, fullname, "", flag.intValue(), user_level, cellular_mail,
		    carrier);
            if (serviceManager.isEnableNotificationOption())
                new_account.setNotificationPassword(recentPassword);
        } else {
            // In keycode mode an empty password keeps the encrypted value posted back in
            // "encpassword", so the stored password is unchanged.
            if (Text.isEmpty(password)) {
                //パスワード未入力の場合はログインパスワードを変更しない
                new_account = new GateAccount(cellular, subid, email,
		        new InetHost(smtphost, smtpport),
		        new InetHost(mailhost, mailport), fqdn,
		        login, fullname, encPassword, flag.intValue(), user_level, cellular_mail,
		        carrier);

                // When the old account reports isDes3, the reused value's crypt setting is reset
                // to 0.
                if (old_account.isDes3())
                    new_account.setCrypt(0);

                if (serviceManager.isEnableNotificationOption()
                    && new_account.isNotifyNewMessage()) {
                    new_account.setNotificationPassword(recentPassword);
            }
            } else {
                // A new password is encrypted with the posted keycode. With notification on, the
                // plain password also becomes the notification password.
                new_account = new GateAccount(cellular, subid, email,
                        new InetHost(smtphost, smtpport), new InetHost(mailhost, mailport), fqdn, login, fullname,
                        CipherHelper.encryptWithPrefix(keycode, password, 1), flag.intValue(),
                        user_level, cellular_mail, carrier);
                if (serviceManager.isEnableNotificationOption() && new_account.isNotifyNewMessage()) {
                    new_account.setNotificationPassword(password);
                }
            }
        }

        // The group number is copied only in group mode; otherwise the constructor's default
        // stays.
        if (serviceManager.isEnableGroupOption()) {
            new_account.setGroupNo(group);
        }
        // Settings the constructor does not take are copied from the form, in the same set as
        // createAccount uses.
        new_account.setFilters(filter);
        new_account.setLanguage(language);
        new_account.setTrash(trash);
        new_account.setBccAddress(bcc_mail);
        new_account.setReplyAddress(reply_mail);
        new_account.setRadiusID(radius_id);
        new_account.setRadiusPIN(radius_pin);
        new_account.setOTPLength(otp_length);
        new_account.setTerminalFlag(terminal_flag);
        account.setLdapEntryRDN(conf());

        String account_lock = req.getParameter("account_lock");
        if (account_lock != null && account_lock.equalsIgnoreCase("on")) {
            //既にロックされている場合は以前の状態を保持する
            if (old_account.isAccountLocked(conf().getLoginFaultLimit())) {
                // An account that is already locked keeps its fault count and lock time, so
                // ticking the lock box again does not restart the lock period.
                new_account.setFaultCount(old_account.getFaultCount());
                new_account.setLockedTime(old_account.getLockedTime());
            } else {
                // A new lock sets the fault count to the configured limit and records the current
                // time in milliseconds since the epoch.
                new_account.setFaultCount(conf().getLoginFaultLimit());
                Date day = new Date();
                //ロック時間をミリ秒で保存
                new_account.setLockedTime(day.getTime());
            }
        } else {
            //ロック解除した場合は認証失敗回数を初期化する
            new_account.resetFaultCount();
            // Unlocking resets the fault count but keeps the old lock time.
            new_account.setLockedTime(old_account.getLockedTime());
        }

        //メールエイリアス
        for (int n = 1; n <= conf().getMaxAlias(); n++) {
            // Alias fields run from 1 to the configured maximum. A name with an empty value is
            // skipped, and so is an empty name.
            String text = req.getParameter(new StringBuffer("alias_name_").append(n).toString());
            if (text != null && text.length() != 0) {
                String key = text;
                //エイリアス名のバイト数チェック
                if (key.getBytes("MS932").length > MAX_ALIAS_NAME) {
                    // The name length is counted in MS932 bytes against MAX_ALIAS_NAME; the
                    // message names the field number.
                    showError2(req, res, new StringBuffer(res("ALIAS_OVER")).append("[").append(n)
                        .append("]").toString(), account, charset);
                    return;
                }

                text = req.getParameter(new StringBuffer("alias_value_").append(n).toString());

                if (text != null && text.length() != 0) {
                    String value = text;
                    new_account.addAlias(key, value);
                }
            }
        }
        // 引用文字列をコピーする．
        new_account.setReplyQuoteString(old_account.getReplyQuoteString());
        // 署名をコピーする．
        for (int i = 0; i < 3; i++) {
            // Values that the administration form does not show are carried over from the old
            // account: the reply quote string, the three signatures (only non-empty ones) and the
            // PC message list page size.
            String sign = old_account.getSignature(i);
            if (!Text.isEmpty(sign)) {
                new_account.setSignature(i, sign);
        }
        }

        //メッセージリストのページサイズをコピーする（PCのみ管理画面には出力しない）
        new_account.setMessageListPageSizePC(old_account.getMessageListPageSizePC());

        //管理者がパスワードを変更した場合はパスワード変更を要求する
        if (!Text.isEmpty(password)
            && !Text.isEmpty(admin)
            && conf().getSignOnType() == 1) {
            // When an administrator sets a new password under sign-on type 1, the user is asked to
            // change it at the next login.
            new_account.setIsChangePassword(1);
        }

        //重複チェック
        if (!old_account.getCellularPhoneNumber().equalsIgnoreCase(
            new_account.getCellularPhoneNumber())) {
            // Uniqueness is checked only for values that changed, ignoring case, so an unchanged
            // account never collides with itself.
            if (accountManager.getAccountFromTelno(new_account.getCellularPhoneNumber()) != null) {
                showError2(req, res, res("ACCOUNT_ALREADY_REGISTED"), account, charset);
                return;
            }
        }
        // The sub ID is checked the same way.
        if (!old_account.getSubID().equalsIgnoreCase(
            new_account.getSubID())) {
            if (accountManager.getAccountFromSubID(new_account.getSubID()) != null) {
                showError2(req, res, res("ACCOUNT_ALREADY_REGISTED"), account, charset);
                return;
            }
        }
        // The login name is checked only when it is the login key, that is, when login is not by
        // telephone.
        if (!conf().isLoginByTelphone()
            && !old_account.getLoginName().equalsIgnoreCase(new_account.getLoginName())) {
            if (accountManager.getAccountFromName(new_account.getLoginName()) != null) {
                showError2(req, res, res("ACCOUNT_ALREADY_REGISTED"), account, charset);
                return;
            }
        }
        //DBへの登録
        if (!accountManager.modifyAccount(old_account, new_account)) {
            // A failed modify stops before the address book is touched and before any session
            // change.
            showError2(req, res, res("MODIFY_ACCOUNT_FAILED"), account, charset);
            return;
        }

        //アカウントの再取得
        if (conf().isLoginByTelphone()) {
            // The account is read back by its new key so the session and the mails use the stored
            // form.
            new_account = accountManager.getAccountFromTelno(cellular);
        } else {
            new_account = accountManager.getAccountFromName(login);
        }
        //アドレス帳
        try {
            // The address book is moved to the new identity after the account was saved; a failure
            // here is reported, but the account change remains.
            addressManager.changeAccout(old_account, new_account);
        } catch (XGateException xe) {
            showError2(req, res, res("ADR_FAILED_SAVING"), account, charset);
            return;
        }

        //セッション情報の変更
        if (admin == null) {
            //本人による編集の場合
            session.setAttribute("gate_account", new_account);
            // When users edit themselves, the session is switched to the new account and the
            // posted keycode, so later requests act on current data.
            session.setAttribute("keycode", keycode);
        }

        //完了通知
        StringBuffer error_msg = new StringBuffer();
        // Mail failures are collected as in createAccount and do not undo the save.
        if (url_send > 0) {
            try {
                sendAccountMail(new_account, req);
            } catch (Exception e) {
                SimpleLogger.warn(e);
                error_msg.append(new StringBuffer(res("MODIFY_ACCOUNT_COMPLETE3")).append("\n")
                    .toString());
            }
        }

        if (easy_send > 0) {
            try {
                // The sign-up mail uses the administrator sender address when an administrator
                // made the edit.
                sendSignMail(new_account, carrier, (admin != null), req);
            } catch (XGateException xe) {
                SimpleLogger.warn(xe);
                showError2(req, res, xe.getMessage(), old_account, charset);
                return;
            } catch (Exception e) {
                SimpleLogger.warn(e);
                error_msg.append(new StringBuffer(res("MODIFY_ACCOUNT_COMPLETE2")).append("\n")
                    .toString());
            }
        }

        // A collected mail failure is shown through showError2, which also saves the posted values
        // for redisplay.
        if (error_msg.length() == 0) {
            showInformation(req, res, res("MODIFY_ACCOUNT_COMPLETE"), account);
        } else {
            showError2(req, res, error_msg.toString(), account, charset);
        }
        // old_account is removed only here, after a completed save or a mail notice; earlier
        // returns keep it so the form can be posted again.
        session.removeAttribute("old_account");
    }

    /**
     * リクエストより端末情報を取得する．
     * 
     * @param req
     * @return 端末フラグ
     */
    private int getTerminalFlag(HttpServletRequest req) {
        // Builds a bit mask from the checked "terminal" values: value v sets bit v-1. Values 1 and
        // 2 always set both bit 0 and bit 1. For example, {"1", "3"} gives 1|2|4 = 7. No
        // checkboxes give 0, which callers treat as invalid.
        int terminal_flag = 0;
        String[] terminals = req.getParameterValues("terminal");
        for (int i = 0; terminals != null && i < terminals.length; i++) {
            // Non-numeric entries parse to -1 and are ignored.
            int value = Text.parseInt(terminals[i], -1);
            if (value >= 0) {
                // Because subtraction binds tighter than shift, this is 1 << (v-1). A value of 0
                // shifts by -1, which Java masks to 31 and so sets the sign bit.
                terminal_flag |=  (1 << value - 1);
                //docomoとHDMLについては同じ端末フラグに設定する．
                if (value == 1)
                    terminal_flag |= (1 << 2 - 1); // docomo map hdml
                if (value == 2)
                    terminal_flag |=  (1 << 1 - 1); // hdml map docomo
            }
        }
        // The result is stored as the account's terminal flag and used by saveAccount and
        // createAccount alike.
        return terminal_flag;
    }

    /**
     * ユーザ削除処理
     * 
     * @param req
     * @param res
     * @param account_user
     * @param session
     * @param charset
     * @throws NamingException
     * @throws ServletException
     * @throws IOException
     */
    private void deleteAccount(HttpServletRequest req, HttpServletResponse res,
        GateAccount account_user, HttpSession session, Charset charset) throws NamingException,
        ServletException, IOException {
        // The account to delete is found by sub ID; an unknown or absent sub ID is reported as not
        // registered.
        String subid = req.getParameter("subid");
        // The lookup result is named account here, and account_user is the logged-in user, which
        // is the reverse of most other methods.
        GateAccount account = accountManager.getAccountFromSubID(subid);
        if (account == null) {
            showError(req, res, res("ACCOUNT_NOT_REGIST"), account_user, charset);
            return;
        }

        //編集権限のチェック
        if(!isEditableAccount(account_user, account)){
            req.getSession().invalidate();
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Deleting requires the same right as editing; refusing ends the session with 403 before
        // anything is removed.
        if (!accountManager.deleteAccount(account)) {
            showError(req, res, res("DELETE_ACCOUNT_FAILED"), account_user, charset);
        } else {
            showInformation(req, res, res("DELETE_ACCOUNT_COMPLETE"), account_user);
        }
    }

    /**
     * グループアカウント作成処理
     * 
     * @param req
     * @param cmd
     * @param item
     * @return エラーメッセージ
     */
    private StringBuffer createGroup(HttpServletRequest req, String cmd, GroupItem item) {
        // Validates the group form into item and collects every error message instead of stopping
        // at the first, so the user sees all problems at once.
        StringBuffer sb = new StringBuffer();

        // A valid number is stored in item, and later checks use it; an invalid one leaves item's
        // number at its default.
        String num = req.getParameter("num");
        if (Text.isEmpty(num)) {

            sb.append(new StringBuffer(res("GROUPNO_EMPTY")).append("\n").toString());
        } else {
            num = num.trim();
            // The number must be canonical decimal and between 1 and 99998. "0" and "99999" fail,
            // "012" fails as non-canonical, and "12" passes.
            if (!num.equals(Integer.toString(Text.parseInt(num, 0)))
                || (Text.parseInt(num, 0) >= 99999 || Text.parseInt(num, 0) <= 0)) {
                sb.append(new StringBuffer(res("GROUPNO_ILLEGAL")).append("\n").toString());
            } else {
                item.setNumber(Text.parseInt(num, 0));
            }
        }

        // The name must be non-empty; it is not checked with checkName here.
        String name = req.getParameter("name");
        if (Text.isEmpty(name)) {
            sb.append(new StringBuffer(res("GROUPNAME_EMPTY")).append("\n").toString());
        } else {
            item.setName(name);
        }

        // The member maximum must be a positive number; absent or non-numeric input parses to 0
        // and fails.
        int max_account = Text.parseInt(req.getParameter("max_account"), 0);
        if (max_account <= 0) {
            sb.append(new StringBuffer(res("GROUPACCOUNT_INVALID")).append("\n").toString());
        } else {
            // With a limited license, the maximums of all other live groups plus this one may not
            // exceed the license. Excluding the item's own number lets a modify replace its old
            // value instead of adding to it.
            if (!getLicenseKey().isUnlimited()) {
                int reg_account = 0;
                // Group numbers are scanned from 1 to the highest one in use; gaps and deleted
                // groups add nothing.
                for (int n = 1; n <= groupManager.getMaxGroupNo(); n++) {
                    GroupItem group = groupManager.getGroup(n);
                    if (group != null && !group.isDeleted()
                        && group.getNumber() != item.getNumber()) {
                        reg_account += group.getMaxAccountCount();
                    }
                }
                SimpleLogger.trace(new StringBuffer("registered group account :")
                    .append(reg_account).toString());
                // For example, a license of 100 with 60 already assigned accepts 40 but refuses
                // 50, since 60 + 50 = 110.
                if (getLicenseKey().getMaxAccountCount() < reg_account
                    + max_account) {
                    sb.append(new StringBuffer(res("GROUPACCOUNT_OVER")).append("\n")
                        .toString());
                } else {
                    item.setMaxAccount(max_account);
                }
            } else {
                item.setMaxAccount(max_account);
            }
        }
        //LDAP情報
        String ldap_server = req.getParameter("ldap_server");
        String ldap_base = req.getParameter("ldap_base");
        String ldap_cn = req.getParameter("ldap_cn");
        String ldap_mail = req.getParameter("ldap_mail");
        // LDAP settings are stored as given, including null or empty values.
        item.setLdap(ldap_server, ldap_base, ldap_cn, ldap_mail);

        String text = req.getParameter("check_group");
        // Only "yes", ignoring case, adds flag 1; an absent box leaves the flag unset.
        if (!Text.isEmpty(text) && text.equalsIgnoreCase("yes")) {
            item.addFlag(1);
        }
        // Only creation tests for an existing number. A group that getGroup still returns also
        // blocks its number, whether or not it is marked deleted.
        if (cmd.indexOf("CREATE") >= 0) {
            GroupItem old = groupManager.getGroup(item.getNumber());
            // The number comparison also covers a lookup that returns a different item.
            if (old != null && old.getNumber() == item.getNumber()) {
                sb.append(new StringBuffer(res("GROUPNO_REGISTERED")).append("\n").toString());
            }
        }
        return sb;
    }

    /**
     * エラー画面を出力する
     * 
     * @param req
     * @param res
     * @param message
     * @param account
     * @param charset
     * @throws ServletException
     * @throws IOException
     *  
     */
    private void showError(HttpServletRequest req, HttpServletResponse res, String message,
            GateAccount account, Charset charset) throws ServletException, IOException {
        // The charset argument is not used by this page. The message page receives the account so
        // the template can offer navigation for the logged-in user.
        req.setAttribute("account", account);
        req.setAttribute("message", message);
        req.setAttribute("is_error", Boolean.valueOf(true));
        showPage(req, res, "message.vm");
    }
    /**
     * エラー画面を出力する
     * 
     * @param req
     * @param res
     * @param message
     * @param account
     * @param charset
     * @throws ServletException
     * @throws IOException
     *  
     */
    private void showError2(HttpServletRequest req, HttpServletResponse res, String message,
            GateAccount account, Charset charset) throws ServletException, GeneralSecurityException,
        IOException {
        //遷移のために必要なもの
        //１）入力エラーのとき、入力画面に戻るとき，２）ダイアログを閉じるとき，３）modify用のアカウント情報
        String cellular = req.getParameter("telno");
        // Rebuilds a GateAccount from the posted form and saves it, plus the keycode, password and
        // mail switches, in the session. This lets the "…ENTRY2" pages redisplay what the user
        // typed after an input error.
        String subid = req.getParameter("subid");
        String username = req.getParameter("login");
        String fullname = req.getParameter("fullname");
        String password = req.getParameter("password");
        String keycode = req.getParameter("key");
        String smtphost = req.getParameter("smtphost");
        String mailhost = req.getParameter("mailhost");
        String email = req.getParameter("email");
        String bccAddress = req.getParameter("bcc_mail"); 
        String replyAddress = req.getParameter("reply_mail"); 
        int user_level = Text.parseInt(req.getParameter("level"), 0);
        int smtpport = Text.parseInt(req.getParameter("smtpport"), conf().getDefaultSmtpServer()
            .getPort());
        int mailport = Text.parseInt(req.getParameter("mailport"), conf().getDefaultMailServer()
            .getPort());
        String fqdn = req.getParameter("smtpfqdn");
        String cellular_mail = req.getParameter("EasyAddress");
        int carrier = Text.parseInt(req.getParameter("cellular"), 0);
        int easy_send = Text.parseInt(req.getParameter("easy_send"), 0);
        int url_send = Text.parseInt(req.getParameter("url_send"), 0);
		Language language;
        try{
            language = Language.getInstance(Text.parseInt(req.getParameter("language"),0));
        }catch(UnknownLaguageException e){
            language = Language.System;
        }
        String link = req.getParameter("link"); //フィルタリング条件式
        // Filter rows are read as in saveAccount. A double quote in a value ends this method at
        // once.
        String[][] filters = new String[conf().getMaxFilter()][3];
        for (int n = 1; n <= conf().getMaxFilter(); n++) {
            filters[n - 1][0] = req.getParameter(new StringBuffer("filter_type_").append(n)
                .toString());
            String text = req.getParameter(new StringBuffer("filter_value_").append(n).toString());
            if (text != null && text.length() > 0) {
                if (text.indexOf('\"') >= 0) {
                    return;
                }
                filters[n - 1][1] = text;
            }
            filters[n - 1][2] = req.getParameter(new StringBuffer("filter_include_").append(n)
                .toString());
        }

        String radius_id = serviceManager.isEnableOTPOption() ? req.getParameter("radius_id")
                : null;
        String radius_pin = serviceManager.isEnableOTPOption() ? req.getParameter("radius_pin")
                : null;
        int otp_length = serviceManager.isEnableOTPOption() ? Text.parseInt(req
            .getParameter("otp_length"), 0) : 0;
        int group = serviceManager.isEnableGroupOption() ? Text
            .parseInt(req.getParameter("group"), 0) : 0;
        String trash = req.getParameter("trash");

        boolean change_pass = false;

        // The server-class bits and the newest-first bit are computed as in createAccount.
        int flag = 0;
        //サーバー種別を取得
        switch (Text.parseInt(req.getParameter("serverclass"), 0)) {
        case 1:
            flag += 256;
            break;
        case 2:
            flag += 512;
            break;
        case 3:
                flag += 32;
                break;
        case 4:
            flag += 64;
            break;
        default:
            flag += 128;
        }
        if (fqdn == null) {
            fqdn = conf().getFqdn();
        }
        // A level above zero in group mode is replaced by the group number, as in the save
        // methods.
        if(group>0 && user_level>0){
            user_level = group;
        }
        //メッセージ一覧を新しい順に表示
        String list = req.getParameter("list_new");
        if (!Text.isEmpty(list) && list.equalsIgnoreCase("on")) {
            flag++;
        }
        //端末機種フラグの取得
	String[] terminals = req.getParameterValues("terminal");
	// This loop sums 1 << (v-1) for each checked value, without the pairing of values 1 and 2 that
	// getTerminalFlag applies.
	int terminal_flag = 0;
	for (int i=0; terminals != null && i<terminals.length; i++) {
	    if (Text.parseInt(terminals[i], -1) >= 0) {
		// The second parse uses default 1, but only entries already parsed as non-negative reach
		// it.
		terminal_flag += (1 << (Text.parseInt(terminals[i], 1)-1));
            }
	}

        if(group>0 && user_level>0){
            user_level = group;
        }

        //アカウント生成
        String encPass = "";
        // The password is encrypted as createAccount would store it, so the redisplayed account
        // carries the same encrypted value.
        if (!conf().isKeycodeLessMode()) {
            encPass = CipherHelper.encryptWithPrefix(keycode, password, 1);
        } else {
            //ユーザー管理者にパスワードを登録している場合、暗号化する．
            if (user_level > 0) {
                encPass = CipherHelper.encryptWithPrefix("ADMIN_KEY_PLACEHOLDER", password, 1);
            }
        }
        // The command that failed decides which entry page the message links back to.
        String cmd = Utils.getParameterIgnoreCase(req, "cmd");
        // The comparisons are case-sensitive, so only the exact upper-case commands set
        // "return_to".
        if ("NEW_ACCOUNT".equals(cmd)) {
            req.setAttribute("return_to", "NEW_ACCOUNT_ENTRY2");
        } else if ("MODIFY_ACCOUNT".equals(cmd)) {
            req.setAttribute("return_to", "MODIFY_ACCOUNT_ENTRY2");
            // On a failed edit with an empty password, the previously posted encrypted value is
            // kept so redisplay does not lose it.
            if (Text.isEmpty(password))
                encPass = req.getParameter("encpassword");

            // For an edit, the hidden terminal value takes priority over the checkbox sum, as in
            // saveAccount.
            terminal_flag = Text.parseInt(req.getParameter("terminal_flag"), 0);
            if( terminal_flag == 0 )
            	terminal_flag = getTerminalFlag(req);
        }
        // The account is built only for display and is never written to the store.
        GateAccount target_account = new GateAccount(cellular, subid, email, new InetHost(smtphost,
            smtpport), new InetHost(mailhost, mailport), fqdn, username, fullname, encPass, flag,
            user_level, cellular_mail, carrier);
        //メールエイリアス
        for (int n = 1; n <= conf().getMaxAlias(); n++) {
            String text = req.getParameter(new StringBuffer("alias_name_").append(n).toString());
            // Unlike saveAccount, alias names with an empty value are kept, so the redisplayed
            // form shows every name the user entered.
            if (text != null && text.length() != 0) {
                String key = text;
                text = req.getParameter(new StringBuffer("alias_value_").append(n).toString());
                if (text != null && text.length() != 0) {
                    String value = text;
                    target_account.addAlias(key, value);
                } else {
                    // At this point text is null or empty, and that value is stored with the name.
                    target_account.addAlias(key, text);
                }
            }
        }

        // Filters with an empty value are skipped; the rest become FilterCondition objects in form
        // order.
        Vector vec = new Vector();
        for (int i = 1; i <= conf().getMaxFilter(); i++) {
            String filterValue = req
                .getParameter(new StringBuffer("filter_value_").append(String.valueOf(i))
                    .toString());
            if (Text.isEmpty(filterValue)) {
                continue;
            }
            int filterType = Text.parseInt(req.getParameter(new StringBuffer(
                "filter_type_").append(String.valueOf(i)).toString()), 0);
            // A filter whose include field is absent causes an exception here.
            boolean bInclude = req.getParameter(
                new StringBuffer("filter_include_").append(String.valueOf(i)).toString())
                .equalsIgnoreCase("yes");
            FilterCondition filter = new FilterCondition(filterType, filterValue, bInclude);
            vec.addElement(filter);
        }
        // The vector is cleared after use; its contents have already been handed to changeFilters.
        target_account.changeFilters(vec);
        vec.clear();
        String listNew = req.getParameter("list_new");
        String sendBcc = req.getParameter("send_bcc");
        String recentMail = req.getParameter("recent_mail");
        String allRead = req.getParameter("allread");
        String isUseSpamFilter = req.getParameter("is_use_spam_filter");
        // Each checkbox is true only for its exact accepted word: "on" for list_new and send_bcc,
        // "on" or "yes" for recent_mail, "yes" for the spam filter. The filter switch is true when
        // allread is present and not "yes".
        target_account.setIsShowMessageListNewer(!Text.isEmpty(listNew)
            && listNew.equalsIgnoreCase("on"));
        target_account.setIsSendBcc(!Text.isEmpty(sendBcc) && sendBcc.equalsIgnoreCase("on"));

        target_account.setIsNotifyNewMessage(!Text.isEmpty(recentMail) &&
                (recentMail.equalsIgnoreCase("yes") || recentMail.equalsIgnoreCase("on"))
                );
        target_account.setIsUseFilter(!Text.isEmpty(allRead) && !allRead.equalsIgnoreCase("yes"));
        target_account.setIsAndLink(!Text.isEmpty(link) && link.equalsIgnoreCase("and"));
        target_account.setIsUseSpamFilter(!Text.isEmpty(isUseSpamFilter) && isUseSpamFilter.equalsIgnoreCase("yes"));

        String account_lock = req.getParameter("account_lock");
        // The lock box sets the fault count to the limit and records the current time, without the
        // check for an existing lock that saveAccount makes.
        if (account_lock != null && account_lock.equalsIgnoreCase("on")) {
            target_account.setFaultCount(conf().getLoginFaultLimit());
            Date day = new Date();
            //ロック時間をミリ秒で保存
            target_account.setLockedTime(day.getTime());
        } else {
            target_account.resetFaultCount();
        }
        //パスワード
        target_account.setPassword(password);
        // Settings the constructor does not take are copied as in createAccount.
        target_account.setLanguage(language);
        target_account.setRadiusID(radius_id);
        target_account.setRadiusPIN(radius_pin);
        target_account.setOTPLength(otp_length);
        target_account.setGroupNo(group);
        target_account.setTrash(trash);
        target_account.setIsChangePassword(change_pass ? 1 : 0);
        target_account.setTerminalFlag(terminal_flag);
        target_account.setBccAddress(bccAddress);
        target_account.setReplyAddress(replyAddress);
        if (accountManager.isLDAP()) {
            target_account.setLdapEntryRDN(conf());
        }

        //アプリケーションの値を設定する
        HttpSession session = req.getSession();
        // The send switches are stored as "1" or "0" strings so the redisplayed form can restore
        // its checkboxes.
        if (easy_send > 0) {
            session.setAttribute("easy_send", "1");
        } else {
            session.setAttribute("easy_send", "0");
        }
        if (url_send > 0) {
            session.setAttribute("url_send", "1");
        } else {
            session.setAttribute("url_send", "0");
        }
        // These attributes are read by the ENTRY2 handlers, which remove them after rendering.
        session.setAttribute("modify_account", target_account);
        session.setAttribute("modify_keycode", keycode);
        session.setAttribute("modify_password", password);
       session.setAttribute("terms", terminalFactory.getAllParsers());
            
        // The page shown is message2.vm, which offers the "return_to" link set above.
        req.setAttribute("message", message);
        req.setAttribute("is_error", Boolean.valueOf(true));
        showPage(req, res, "message2.vm");
    }

    /**
     * インフォメーション画面の出力
     * 
     * @param req
     * @param res
     * @param message
     * @param account
     * @throws ServletException
     * @throws IOException
     *  
     */
    private void showInformation(HttpServletRequest req, HttpServletResponse res, String message,
            GateAccount account) throws ServletException, IOException {
        // The message page shows the text as information and offers TOP as the next command.
        req.setAttribute("account", account);
        req.setAttribute("message", message);
        req.setAttribute("is_error", Boolean.valueOf(false));
        // TOP leads administrators to the main menu and logs out anyone else.
        req.setAttribute("command", "TOP");
        showPage(req, res, "message.vm");
    }

    /**
     * ログアウト処理
     * 
     * @param req
     * @param res
     * @param message
     * @throws ServletException
     * @throws IOException
     */
    private void logout(HttpServletRequest req, HttpServletResponse res, String message)
            throws ServletException, IOException {
        //ログアウト処理（実体はセッションの破棄）
        req.getSession().invalidate();

        // The message is a request attribute, so it reaches the login page only when that page is
        // forwarded to below; after a redirect a new request starts without it.
        req.setAttribute("error_message", message);

        // The configured real host decides whether the login page is served here or on that host.
        XGateConfig config = XGateConfig.getInstanse(getServletContext());
        String host = config.getRealHost();
        String name = req.getServerName();
        //実ホストと異なるサーバ名でアクセスされた場合は実ホスト側へリダイレクトする.
        if (!Text.isEmpty(host) && host.compareTo(name) != 0) {
            // When the request used another server name, the browser is sent to the real host with
            // the same scheme, port and context path, ending in "/GateAdmin".
            String url = new StringBuffer(req.getScheme()).append("://").append(host).append(":")
                .append(req.getServerPort()).append(req.getContextPath()).toString();
            url = new StringBuffer(req.getScheme()).append("://").append(host).append(":")
                .append(req.getServerPort()).append(req.getContextPath()).toString();
            // The redirect ends the response, so no login page is rendered here.
            res.sendRedirect(new StringBuffer(url).append("/GateAdmin").toString());
            return;
        }else{
            // The login page is shown in the configured default language, whatever the session's
            // language was.
            _locale = config.getDefaultLanguage();
		}
        //ログイン画面の出力
        showPage(req, res, "login.vm");
    }

    /**
     * メイン画面の出力
     * 
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     * 
     */
    private void showMainPage(HttpServletRequest req, HttpServletResponse res,
        GateAccount account) throws ServletException, IOException {
            // The main menu receives the option switches so it can show entries only for enabled
            // options.
            req.setAttribute("account", account);
            req.setAttribute("service", serviceManager);
        showPage(req, res, "admin_main_menu.vm");
    }

    /**
     * 変更するユーザを検索する画面の出力 <br>
     * 
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    private void showUserSearchPage(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Only displays the search form; the search itself is MODIFY_ACCOUNT_SEARCH.
        showPage(req, res, "search_account.vm");
    }

    /**
     * アカウント編集画面の出力 <br>
     * 
     * @param req <br>
     * @param res <br>
     * @param account <br>
     * @param keycode <br>
     * @param user <br>
     * @param isAdmin <br>
     * @throws ServletException <br>
     * @throws IOException <br>
     */
    private void showModifyAccountPage(HttpServletRequest req, HttpServletResponse res,
            GateAccount account, String keycode, GateAccount user, boolean isAdmin, Charset charset)
            throws ServletException, IOException {
        // Prepares the edit page for one account. Alias and filter arrays are padded to the
        // configured maximum with empty entries, so the template always renders a fixed number of
        // rows.
        MailboxAlias[] accountAliases = account.getAliases();
        // The array starts with blank aliases; the account's own aliases then overwrite the first
        // slots in order.
        MailboxAlias[] aliases = new MailboxAlias[conf().getMaxAlias()];
        for (int n = 0; n < aliases.length; n++) {
            aliases[n] = new MailboxAlias();
        }
        // For example, with a maximum of 5 and 2 stored aliases, slots 0 and 1 hold those aliases
        // and slots 2 to 4 stay blank.
        for (int n = 0; n < accountAliases.length; n++) {
            aliases[n] = accountAliases[n];
        }
        //REQUEST：keycode & password
        String password = "";
        // The password is decrypted with the given keycode for display. Any failure, such as the
        // empty keycode passed for administrators, leaves it empty.
        try {
            password = account.getPassword(keycode);
        } catch (Exception e) {
        }

        // Filters are padded the same way as aliases.
        FilterCondition[] filters = new FilterCondition[conf().getMaxFilter()];
        FilterCondition[] accountFilters = account.getFilters();
        for (int n = 0; n < filters.length; n++) {
            filters[n] = new FilterCondition();
        }
        for (int n = 0; n < accountFilters.length; n++) {
            filters[n] = accountFilters[n];
        }

        //ユーザー情報
        req.setAttribute("service", serviceManager);
        req.setAttribute("config", conf());
        // target_account is the account being edited, while login_account is the user doing the
        // editing.
        req.setAttribute("target_account", account);
        req.setAttribute("group_manager", groupManager);
        req.setAttribute("filters", filters);
        req.setAttribute("aliases", aliases);
        //ユーザー管理者
        req.setAttribute("password", password);
        // The keycode is handed to the page along with the decrypted password.
        req.setAttribute("keycode", keycode);
        req.setAttribute("terms", terminalFactory.getAllParsers());
        req.setAttribute("login_account", user);	
        // Administrators and users get different templates from the same data.
        showPage(req, res, isAdmin ? "admin_modify_account.vm"
                : "modifyaccount.vm");
    }
    private void showModifyAccountPage2(HttpServletRequest req, HttpServletResponse res,
            GateAccount account, String keycode, GateAccount user, boolean isAdmin, Charset charset)
            throws ServletException, IOException {
        // Same padding as showModifyAccountPage, but for an account rebuilt from a failed form,
        // and with no password or keycode placed in the request; the ENTRY2 templates read those
        // from the session.
        MailboxAlias[] accountAliases = account.getAliases();
        MailboxAlias[] aliases = new MailboxAlias[conf().getMaxAlias()];
        for (int n = 0; n < aliases.length; n++) {
            aliases[n] = new MailboxAlias();
        }
        for (int n = 0; n < accountAliases.length; n++) {
            aliases[n] = accountAliases[n];
        }

        FilterCondition[] filters = new FilterCondition[conf().getMaxFilter()];
        FilterCondition[] accountFilters = account.getFilters();
        for (int n = 0; n < filters.length; n++) {
            filters[n] = new FilterCondition();
        }
        for (int n = 0; n < accountFilters.length; n++) {
            filters[n] = accountFilters[n];
        }

        //ユーザー情報
        req.setAttribute("service", serviceManager);
        req.setAttribute("config", conf());
        req.setAttribute("target_account", account);
        req.setAttribute("group_manager", groupManager);
        req.setAttribute("filters", filters);
        req.setAttribute("aliases", aliases);
        //ユーザー管理者
        req.setAttribute("terms", terminalFactory.getAllParsers());
        req.setAttribute("login_account", user);	
        // The "2" templates are the redisplay variants used after showError2.
        showPage(req, res, isAdmin ? "admin_modify_account2.vm"
                : "modifyaccount2.vm");
    }
    /**
     * ライセンス画面の出力
     * 
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     *  
     */

    private void showLicense(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // License and the current account count are passed together so the page can compare them.
        try {
            License license = new License();
            license.key = getLicenseKey();
            license.count = accountManager.getAccountCount();
            req.setAttribute("license", license);
        } catch (Exception e) {
            // Any failure to read the key or count still shows the page, with a null license.
            req.setAttribute("license", null);
        }
        showPage(req, res, "license.vm");
    }

    /**
     * 言語に応じた画面テンプレートへフォワードする
     * 
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     *  
     */
    private void showPage(HttpServletRequest req, HttpServletResponse res, String page)
		throws ServletException, IOException {
        // Templates live in /WEB-INF/pages/gateadmin/ for Japanese and in its en/ subdirectory for
        // every other locale, matching the rule in res().
        RequestDispatcher dispatcher;
        // The choice uses _locale as it stands at this call, so a handler that changes _locale
        // earlier in the request changes the page language too.
        if(_locale.equals(Locale.JAPANESE))
            dispatcher = getServletContext().getRequestDispatcher(
                new StringBuffer("/WEB-INF/pages/gateadmin/").append(page).toString());
        else
             dispatcher = getServletContext().getRequestDispatcher(
                new StringBuffer("/WEB-INF/pages/gateadmin/en/").append(page).toString());
        // forward requires that nothing has been committed to the response yet; every caller ends
        // with this as its last output.
        dispatcher.forward(req, res);
    }

    /**
     * アカウントグループ一覧の出力
     * 
     *  
     */
    private void showGroupList(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Lists live groups in number order from 1 to the highest number in use, skipping gaps and
        // deleted entries.
        ArrayList groups = new ArrayList();
        for (int n = 1; n <= groupManager.getMaxGroupNo(); n++) {
            GroupItem item = groupManager.getGroup(n);
            if (item == null || item.isDeleted())
                continue;
            try {
                // Each listed group is given its current member count so the page can show usage
                // against the maximum.
                item.setSumAccount(accountManager.getAccountCount(n));
            } catch (NamingException e) {
				throw new ServletException(e);
			}
            groups.add(item);
        }
        req.setAttribute("groups", groups);
        showPage(req, res, "group_list.vm");
    }

    /**
     * アカウントグループ情報の入力画面を出力
     *  
     */
    private void showCreateGroupPage(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // The create form needs no data from the server.
        showPage(req, res, "create_group.vm");
    }

    /**
     * アカウントグループの編集画面を出力
     *  
     */
    private void showEditGroupPage(HttpServletRequest req, HttpServletResponse res,
        GroupItem item) throws ServletException, IOException {
        // The group item is passed to the template, which fills the edit form from it.
        req.setAttribute("group", item);
        showPage(req, res, "edit_group.vm");
    }

    /**
     * ログインユーザ一覧の出力
     * 
     *  
     */
    private void showLoginList(HttpServletRequest req, HttpServletResponse res,
        GateAccount account, Charset charset) throws ServletException, IOException {
        // Builds one row per logged-in session, holding login and last access times, sub ID, mail
        // address and phone number.
        ArrayList users = new ArrayList();
        // The list covers every session the SessionManager tracks, including ones without a
        // gateway context, which are skipped below.
        HttpSession[] sessions = SessionManager.getSessionList();
        //ログインユーザの収集
        for (int n = 0; n < sessions.length; n++) {
            try {
                // Sessions without a gateway context or account throw and are skipped by the empty
                // catches.
                XGateContext xgContext = XGateContext.getInstance(sessions[n]);
                GateAccount user_account = xgContext.getAccount();
                // In group mode, a viewer whose level is at most the highest group number sees
                // only sessions of their own group. For example, with groups up to 50, a viewer at
                // level 3 in group 3 skips a user in group 7; a viewer with a higher level sees
                // everyone.
                if (groupManager != null && account.getUserLevel() <= groupManager.getMaxGroupNo()
                        && account.getGroupNo() != user_account.getGroupNo()) {
                    continue;
                }
                //ログイン時間の表示
                LoginUser user = new LoginUser();
                MailerContext mc = xgContext.getMailerContext();
                // Sessions without a mailer context, or whose mailer context has timed out, are
                // left out.
                if (mc == null || mc.isTimeOut()) {
                    continue;
                }
                // The times shown come from the mailer context, not the servlet session.
                user.lastAccessDate = mc.getLastAccessTime();
                user.loginDate = mc.getLoginTime();
                user.id = user_account.getSubID();
                user.mailAddress = user_account.getMailAddress();
                user.cellularPhoneNumber = user_account.getCellularPhoneNumber();
                users.add(user);
            } catch (XGateContextNotFoundException e) {
            } catch (AccountNotFoundException e) {
            }
        }
        req.setAttribute("users", users);
        showPage(req, res, "login_user.vm");
    }

    /**
     * LOGFILEを取得する
     * 
     * @return ログファイル
     * @throws IOException
     *  
     */
    private String getLogfile() throws IOException {
        //ログの取得
        String conffile = getResourceManager().getLogConfFilePath();
        // Finds the log file path by reading the log4j configuration file, because the log4j
        // configuration names the file.
        if (Text.isEmpty(conffile))
            throw new IOException("Log4J is not use.");
        // The configuration is loaded case-insensitively, and each key maps to a String array
        // whose first element is the value.
        InsensitiveProperties logprop = new InsensitiveProperties();
        logprop.load(conffile);
        String cname = null;
        Enumeration enumeration = logprop.keys();
        // The first key whose value is the PatternLayout class, in the order the keys are
        // enumerated, names the appender to use.
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            String[] value = (String[]) logprop.get(key);
            // Keys with any other value are passed over.
            if (!"org.apache.log4j.PatternLayout".equalsIgnoreCase(value[0])) {
                continue;
            } else {
                cname = key;
                break;
                }
        }
        // Without such a key, log viewing reports that log4j is not in use.
        if (Text.isEmpty(cname)) {
            throw new IOException("Log4J is not use.");
        }
        // The first three dot-separated parts of the layout key plus ".file" form the file
        // property. For example, "log4j.appender.A1.layout" leads to "log4j.appender.A1.file". A
        // key with fewer than three parts throws NoSuchElementException.
        StringTokenizer tokens = new StringTokenizer(cname, ".");
        String[] filename = (String[]) logprop.get(new StringBuffer(tokens.nextToken()).append(".")
                .append(tokens.nextToken()).append(".").append(tokens.nextToken()).append(".file")
                .toString());
        // A missing file property yields null, which getLogfileList treats as no log files.
        if (filename != null && filename.length > 0) {
            return filename[0];
        } else {
            return null;
    }
    }
    /**
     * 
     * xgate.logファイルの一覧を取得する
     * 
     * @return ログファイルの配列
     *  
     */
    private ArrayList getLogfileList(String selected_file) {
        // Returns the log file and every file in its directory whose name starts with the log
        // file's name, such as rolled copies. An error or an unset path returns an empty list.
        ArrayList files = new ArrayList();
        String logFile;
            // A configuration error is logged and gives an empty list instead of failing the page.
            try {
                logFile = getLogfile();
            } catch (IOException e) {
                SimpleLogger.error(e);
                return files;
            }
            if (Text.isEmpty(logFile))
                return files;
            // The configured path is expected to be absolute, so getParent names the log
            // directory.
            File fn = new File(logFile); // logFileには絶対ファイル名が入る
            File d = new File(new File(logFile).getParent());
            File[] fl = d.listFiles();
            // A name-prefix match picks up the rolled files; a directory whose name starts with
            // that prefix would match as well.
            for (int i = 0; fl != null && i < fl.length; i++) { // fl:dにあるファイル及びディレクトリのファイル名の配列
                if (!fl[i].getName().startsWith(fn.getName()))
                    continue;
                files.add(fl[i]);
            }
            // 更新日時順にソート
            Collections.sort(files, new BeanComparator());

        // The list is sorted newest first, by modification time.
        return files;
    }

    /**
     * Orders files by modification time, newest first. Equal times compare as 0.
     */
    private static class BeanComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            File f1 = (File) o1;
            File f2 = (File) o2;
            // Comparing f2 with f1, not f1 with f2, is what makes the order descending.
            return new Long(f2.lastModified()).compareTo(new Long(f1.lastModified()));
            }
    }

    /**
     * XGATE.LOG表示の出力
     * 
     *  
     */
    private void showLogPage(HttpServletRequest req, HttpServletResponse res, GateAccount account)
            throws ServletException, IOException {
        //検索文字列のチェック
        String search_id = req.getParameter("subid");
        // The optional filters are an exact user ID (matched ignoring case) and a text searched in
        // the application name and parameter.
        String search_text = req.getParameter("text");

        // With no "logfile" parameter, only the file list is shown, without reading any log file.
        String filename = req.getParameter("logfile");
        String page = req.getParameter("page");
        // ログファイル一覧を取得
        req.setAttribute("files", getLogfileList(getLogfile()));
        // A selected file is read in full and filtered line by line. The whole filtered result is
        // placed in the request; any paging is left to the template.
        if (filename != null) {
            //ログの取得
            String conffile = getResourceManager().getLogConfFilePath();
            if (Text.isEmpty(conffile))
                throw new IOException("Log4J is not use.");
            //読みとり
            BufferedReader reader = new BufferedReader(new FileReader(filename));
            // Lines that XGateLogParser cannot parse are skipped.
            ArrayList logs = new ArrayList();
            String line;
            while ((line = reader.readLine()) != null) {
                // Surrounding blanks are trimmed first, and trimControlChar then removes control
                // characters from the line.
                line = Text.trimControlChar(line.trim());//ctrl-A以下を削除
                XGateLogParser lf = new XGateLogParser();
                if (!lf.parse(line))
                    continue;
                // The ID filter is an exact match ignoring case, not a substring search.
                if (!Text.isEmpty(search_id) && !search_id.equalsIgnoreCase(lf.getUserID()))
                    continue;
                // In group mode, a viewer whose group number lies between 1 and the highest group
                // number sees only lines logged for that group; a viewer with group 0 sees all
                // lines.
                int groupno = account.getGroupNo();
                if (serviceManager.isEnableGroupOption() && groupno > 0
                        && groupno <= groupManager.getMaxGroupNo()
                        && groupno != Text.parseInt(lf.getGroupNo(), 0))
                    continue;
                // A text filter keeps a line when the text occurs, ignoring case, in either the
                // application name or the parameter; an empty text keeps every line.
                boolean is_disp = false;
                if (!Text.isEmpty(search_text)) {
                    if (!Text.isEmpty(lf.getAppName())
                            && Text.indexOfIgnoreCase(lf.getAppName(), search_text) >= 0) {
                        is_disp = true;
                    }
                    if (!Text.isEmpty(lf.getParameter())
                            && Text.indexOfIgnoreCase(lf.getParameter(), search_text) >= 0) {
                        is_disp = true;
                    }
                } else {
                    is_disp = true;
                }
                if (!is_disp)
                    continue;
                logs.add(lf);
                }
                reader.close();
                req.setAttribute("log", logs);
            //ページ情報の設定
            try {
                // The page number and file name are set only when "page" is a valid integer;
                // otherwise both are left out.
                req.setAttribute("page", Integer.valueOf(page));
                req.setAttribute("logfilename", filename);
            } catch (NumberFormatException e) {
            }
            }
        // 画面遷移
        showPage(req, res, "log_view.vm");
    }

    

    /***************************************************************************
     * GateAdminアクセスURLの取得 <br>
     */
    public String getGateAdminURL(HttpServletRequest req) throws MalformedURLException {
        // Builds the base URL of this application from the request, keeping its protocol and port
        // but using the configured virtual host when one is set.
        String host = conf().getVirtualHost();
        URL orgURL = new URL(req.getRequestURL().toString());
        // An empty virtual host keeps the host of the request.
        if (host.length() == 0)
            host = orgURL.getHost();
        return new URL(orgURL.getProtocol(), host, orgURL.getPort(), req.getContextPath())
            .toString();
    }

    /** Gateアクセス時のＵＲＬ（ログイン用） <br> */
    public String getAccessURL(GateAccount account, String subname, HttpServletRequest req)
            throws MalformedURLException, XGateException {
        // Builds the login URL sent to users. The terminal type decides between http and https,
        // and the host is the virtual host or the request's server name, with no port.
        TerminalType type = TerminalType.getInstanse(subname);
        // SSL is configured per terminal type, so the same account can get different protocols for
        // different terminals.
        String protocol = (conf().isUseSSL(type) ? "https" : "http");
        URL url = new URL(req.getRequestURL().toString());
        String host = conf().getVirtualHost();
        // Both branches leave out the port, so the URL uses the scheme's default port.
        if (host.length() > 0) {
            url = new URL(protocol, host, "");
        } else {
            url = new URL(protocol, req.getServerName(), "");
        }
        String baseUrl = new StringBuffer(url.toString()).append(req.getContextPath()).toString();
        String gateURL = null;
        //OTPオプションが有効の場合
        if (serviceManager.isEnableOTPOption()) { 
            // The OTP option selects the SECURE_ENTRY command instead of ENTRY. The home-page
            // login style leaves the sub ID out of the URL, and the other style appends it
            // ("subno=" with OTP, "id=" without).
            if (conf().isHomePageLoginStyle()) {
            	gateURL = new StringBuffer(baseUrl).append("/xGate?cmd=SECURE_ENTRY").toString();
        	} else {
            	gateURL = new StringBuffer(baseUrl).append("/xGate?cmd=SECURE_ENTRY&subno=$SUBID").toString();
	    	}
        } else {
            if (conf().isHomePageLoginStyle()) {
		gateURL = new StringBuffer(baseUrl).append("/xGate?cmd=ENTRY").toString();
	    	} else {
		gateURL = new StringBuffer(baseUrl).append("/xGate?cmd=ENTRY&id=$SUBID").toString();
            }
        }
        if (Text.isEmpty(gateURL))
            throw new XGateException(res("INVALID_CONFIGRATION"));

        // "$SUBID" is replaced by the form-encoded sub ID. URLs without the placeholder are
        // returned unchanged.
        String[][] tags = { { "$SUBID", WWWFormEncoder.encode(account.getSubID()) }, };
        return Text.replaceString(gateURL, tags);
    }

    /**
     * 送信メール(sign up mail)の送信
     *  
     */
    private void sendSignMail(GateAccount account, int carrier, boolean senderSetsAdmin,
            HttpServletRequest req) throws IOException, XGateException, Exception {
        // Sends a sign-up mail with the login URL to the account's mobile address. The body comes
        // from a template file in which %% tags are replaced, and the message is sent over the
        // configured sign-on SMTP server.
        String subject, from, smtpHost, smtpFqdn;
        int smtpPort;
        // The sender is the configured sign-on address when "signon_from_admin" is "yes" or an
        // administrator made the change; otherwise it is the user's own mail address.
        String useAdmin = conf().get("signon_from_admin");
        if ( (!Text.isEmpty(useAdmin) && useAdmin.equalsIgnoreCase("yes")) || senderSetsAdmin ){
            from = conf().getSignonFrom();
        }else{
            from = account.getMailAddress();
        }
        subject = conf().get("signon_subject");
        // A non-blank subject is encoded for the mail header in ISO-2022-JP; a blank or missing
        // one becomes an empty string.
        if (subject != null && subject.trim().length() > 0) {
            subject = (new HeaderTextEncoder()).simpleEncode(subject,
                    Charset.ISO_2022_JP);
		}else{
           subject = "";
		}

        // The carrier number selects a terminal, whose configured sub name then selects the URL
        // variant in getAccessURL.
        String subname = conf().getSubNameFromTerminal(terminalFactory.find(carrier));
        String url = getAccessURL(account, subname, req);

        // The only recipient is the account's mobile mail address, which createAccount and
        // saveAccount require whenever this mail is requested.
        String[] receipts = new String[1];
        receipts[0] = account.getCellularMailAddress();

        // Each tag is replaced with its value wherever it occurs in the template; %%product%%
        // exists only in this mail, not in sendAccountMail.
        String[][] tags = { { "%%address%%", receipts[0] }, { "%%from%%", from },
                { "%%subject%%", subject }, { "%%date%%", MimeHeader.getDate() },
                { "%%url%%", url }, { "%%product%%", conf().getApplicationName()}
        };

        String mailFile = null;
        //HDML端末の場合はHDML用のメッセージファイルを使用する．
        if(terminalFactory.find(carrier).getType() == 1){
            // Terminals of type 1 use their own template file; every other type uses the general
            // sign-on template.
            mailFile = getResourceManager().getHdmlSignOnMessageFilePath();
        }else{
            mailFile = getResourceManager().getSignOnMessageFilePath();
        }
        // A missing template path raises an XGateException, which createAccount and saveAccount
        // show as an input error.
        if (Text.isEmpty(mailFile)) {
            debugTrace("SIGNON_MAIL is empty.");
            throw new XGateException(new StringBuffer(res("INVALID_CONFIGRATION")).append(
                    "(SIGNON_MAIL)").toString());
        }
        // 本文ファイルの読み出し
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mailFile),
                "SJIS"));

        // The template is read as Shift_JIS line by line and rewritten, with line endings
        // normalised by println.
        StringWriter message = new StringWriter();
        PrintWriter writer = new PrintWriter(message);
        String line;
        while ((line = in.readLine()) != null) {
            for (int cnt = 0; cnt < tags.length; cnt++) {
                // Each tag is replaced repeatedly, left to right, until no occurrence remains in
                // the line. For example, "To %%address%% (%%address%%)" has both occurrences
                // replaced.
                while (true) {
                    int pos = line.indexOf(tags[cnt][0]);
                    if (pos == -1)
                        break;
                    String left = line.substring(0, pos);
                    String right = line.substring(pos + tags[cnt][0].length());
                    line = new StringBuffer(left).append(tags[cnt][1]).append(right).toString();
                }
            }
            writer.println(line);
        }
        in.close();
        writer.flush();
        String messageText = message.toString();
        //field構築
        smtpHost = conf().getSignonSmtp();
        // The SMTP port and FQDN come from the sign-on settings; an empty host raises an
        // XGateException before anything is sent.
        smtpPort = conf().getSignonSmtpPort();
        smtpFqdn = conf().getSignonFqdn();
        if (smtpHost == null || smtpHost.length() == 0) {
            debugTrace("SIGNON_SMTP is empty.");
            throw new XGateException(new StringBuffer(res("INVALID_CONFIGRATION")).append(
                    "(SIGNON_SMTP)").toString());
        }

        Smtp smtp = new Smtp();
        //smtp-auth対応
        if(conf().isUseSmtpauthGateadmin()){
            smtp.setSmtpauth(conf().getSmtpauthUserid(), conf().getSmtpauthPassword());
        }
        // SMTP AUTH credentials are set only when enabled for this screen; the FQDN is set only
        // when configured.
        smtp.setHostname(smtpHost);
        smtp.setPort(smtpPort);
        //FQDNが設定されている場合のみ設定する。
        if (smtpFqdn != null && smtpFqdn.length() > 0)
            smtp.setFqdn(smtpFqdn);
        smtp.setFrom(from);
        smtp.setReceipts(receipts);
        // The text is converted to JIS bytes before sending; any failure is logged and rethrown to
        // the caller, which decides how to report it.
        try {
            byte[] msg = Smtp.simpleConvert(messageText, "JIS");
            smtp.setMessage(new ByteArrayInputStream(msg));
            smtp.connect();
            smtp.sendMessage();
        } catch (Exception e) {
            // The connection is closed in every case, and errors from closing are ignored.
            SimpleLogger.warn(e);
           throw e;
        } finally {
            try {
                smtp.close();
            } catch (Exception e) {
            }
        }
        return;
    }

    /**
     * アカウント登録完了メールの送信
     *  
     */
    public void sendAccountMail(GateAccount account, HttpServletRequest req) throws IOException,
            XGateException, Exception {
        // Sends the account notice to the user's PC mail address, using the same sign-on SMTP
        // settings and tag replacement as sendSignMail but a different template and sender rule.
        XGateConfig config = conf();
        String smtpHost = config.getSignonSmtp();
        int smtpPort = config.getSignonSmtpPort();
        String smtpFqdn = config.getSignonFqdn();
        String from = config.getSignonFrom();

        String subject = config.get("signon_subject");
        if (subject != null && subject.trim().length() > 0) {
            subject = (new HeaderTextEncoder()).simpleEncode(subject, Charset.ISO_2022_JP);
        } else {
            subject = "";
        }

        // The %%url%% value is the current request URL, with its path, with the virtual host and
        // the request's server port substituted when a virtual host is set.
        URL u = new URL(req.getRequestURL().toString());
        String host = config.getVirtualHost();
        if (host.length() > 0)
            u = new URL(u.getProtocol(), host, req.getServerPort(), u.getFile());
        String url = u.toString();

        // The sender is always the configured sign-on address, whoever triggered the mail.
        String[] receipts = { account.getMailAddress() };
        String[][] tags = { { "%%address%%", receipts[0] }, { "%%from%%", from },
                { "%%subject%%", subject }, { "%%date%%", MimeHeader.getDate() }, { "%%url%%", url } };

        // The SMTP host is checked before the template is opened, the reverse of sendSignMail's
        // order.
        if (Text.isEmpty(smtpHost)) {
            debugTrace("SIGNON_SMTP is empty.");
            throw new XGateException(new StringBuffer(res("INVALID_CONFIGRATION")).append(
                            "(SIGNON_SMTP)").toString());
        }

        // The template path is the account sign-on message file; an empty path raises an
        // XGateException.
        String mailFile = getResourceManager().getAccountSignOnMessageFilePath();
        if (Text.isEmpty(mailFile)) {
            debugTrace("SIGNON_MAIL_ADMIN is empty.");
            throw new XGateException(new StringBuffer(res("INVALID_CONFIGRATION")).append(
                    "(SIGNON_MAIL_ADMIN)").toString());
                }
        // 本文ファイルの読み出し
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mailFile),
                "SJIS"));
        StringWriter message = new StringWriter();
        PrintWriter writer = new PrintWriter(message);
        String line;
        // Tags are replaced with the same loop as in sendSignMail.
        while ((line = in.readLine()) != null) {
            for (int cnt = 0; cnt < tags.length; cnt++) {
                while (true) {
                    int pos = line.indexOf(tags[cnt][0]);
                    if (pos == -1)
                        break;
                    String left = line.substring(0, pos);
                    String right = line.substring(pos + tags[cnt][0].length());
                    line = new StringBuffer(left).append(tags[cnt][1]).append(right).toString();
                }
            }
            writer.println(line);
        }
        in.close();
        writer.flush();
        String messageText = message.toString();

        // SMTP AUTH and FQDN are set under the same conditions as in sendSignMail.
        Smtp smtp = new Smtp();
        if(conf().isUseSmtpauthGateadmin()){
            smtp.setSmtpauth(conf().getSmtpauthUserid(), conf().getSmtpauthPassword());
        }
        smtp.setHostname(smtpHost);
        smtp.setPort(smtpPort);
        if (!Text.isEmpty(smtpFqdn))
            smtp.setFqdn(smtpFqdn);
        smtp.setFrom(from);
        smtp.setReceipts(receipts);
        // Conversion and sending failures are logged and rethrown, and the connection is closed in
        // every case.
        try {
            smtp.setMessage(new ByteArrayInputStream(Smtp.simpleConvert(messageText, "JIS")));
            smtp.connect();
            smtp.sendMessage();
        } catch (Exception e) {
            SimpleLogger.warn(e);
            throw e;
        } finally {
            try {
                smtp.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 電話番号チェック
     *  
     */
    private boolean checkTelno(String telno) {
        // Accepts only digits, lower-case letters and the characters ". - _ # @". Upper case
        // passes because the input is lower-cased first, and an empty string passes. For example,
        // "090-1234" passes and "090 1234" fails on the space.
        String onstring = "0123456789abcdefghijklmnopqrstuvwxyz.-_#@";
        // A null number throws here, which the dispatcher reports as a fatal error.
        String data = telno.toLowerCase();
        for (int n = 0; n < data.length(); n++) {
            if (onstring.indexOf(data.charAt(n)) < 0)
                return false;
        }
        return true;
    }

    /**
     * メイルアカウント・ログインIDチェック
     *  
     */
    public static boolean checkSubno(String subno) {
        //ascii以外・制御文字・ダブルクォートは不可
        if (!Code.isAscii(subno))
        	return false;
        
        // After the ASCII check, control characters and the double quote are also refused. For
        // example, "user\"1" fails and "user.1" passes.
        String offstring = "\"";
        for (int n=0 ; n < subno.length() ; n++) {
            char c = subno.charAt(n);
            if (Character.isISOControl(c) || offstring.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;    
    
    }
    /**
     * グループ名・ユーザ名チェック
     *  
     */
    public static boolean checkName(String name) {
        // Refuses any name containing one of the listed punctuation characters; every other
        // character, including spaces and non-ASCII text, is accepted.
        String offstring = "\\^~'`&%$#\":;*+.,_?<>";
        for (int n = 0; n < name.length(); n++) {
            char c = name.charAt(n);
            if (offstring.indexOf(c) >= 0)
                return false;
        }
        return true;
    }
    /**debug用共通trace*/
    private void debugTrace(String msg){
        // Trace messages are written only when debug is enabled in the configuration.
        if (conf().isDebug()) {
            SimpleLogger.trace(msg);
        }        
    }
    /**
     * インポート用の画面の出力 <br>
     * 
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException <br>
     */
    private void showImportUsers(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Shows the upload form; the upload is sent as multipart with "cmd" in the body and is
        // stored in the session by getCommandFromMultipartRequest.
        showPage(req, res, "import.vm");
    }
    /**
     * インポートユーザ一括登録
     * 
     * @param req
     * @param res
     * @throws IOException
     * @throws ServletException <br>
     */
    private synchronized void showImportUsersResult(HttpServletRequest req,
            HttpServletResponse res, GateAccount account, Charset charset) throws IOException,
            ServletException {
        //ファイル取得
        AccountImporter ao = new AccountImporter(this, conf(),accountManager , getResourceManager());
        // The uploaded file comes from the session, where getCommandFromMultipartRequest placed it
        // when this same request was parsed.
        File file = (File) req.getSession().getAttribute("upload_filename");
        // An empty upload is deleted and reported before the importer reads it.
        if (file.length() <= 0) {
            file.delete();
            showError(req, res, res("UPLOAD_FILE_ERR"), account, charset);
            return;
        }
        try {
			// The importer registers the accounts in the file; accounts it rejects are collected
			// rather than stopping the run.
			ao.importAccount(req, file);
		} catch (NamingException e) {
			throw new ServletException (e);
		}
        // The temporary file is deleted after the import; a failed import throws before this line.
        file.delete();

        //登録に失敗したアカウントの取得
        ImportAccount[] accounts = ao.getFailedAccounts();
        // A null result is turned into an empty array, so the template always receives an array.
        if (accounts == null){
            accounts = new ImportAccount[]{};
        }else{
            for (int n = 0; n < accounts.length; n++) {
                // Each failed account's message ID is translated into the current language before
                // display.
                accounts[n].setErrorMessage(res(accounts[n].getErrorMessageID()));
            }
	}
        req.setAttribute("error_accounts", accounts);
        showPage(req, res, "import_users_result.vm");
    }
    /**
     * ライセンスキーを取得する
     * 
     *  
     */
    public final ProductKey getLicenseKey() {
        // Reads the product key from the configured license file on every call, so license checks
        // see the file's current state.
        return ProductKey.getInstance(getResourceManager().getLicenceFilePath());
    }
    
    public static String getPropertyString(XGateConfig config,String name) throws ServletException{
        // Returns a configuration value and turns a missing one into a ServletException that names
        // the key.
        String value = config.get(name);
        if(value==null){
            throw new ServletException(new StringBuffer("no config paramater[").append(name).append("]").toString());
        }
        return value;
    }
    //multipartリクエストからコマンドを取得し、アップロードファイルをセッションに保存する
    private synchronized String getCommandFromMultipartRequest(HttpServletRequest req) {
        // Parses a multipart request, saves its first uploaded file under a new temporary name,
        // stores that File in the session as "upload_filename" and returns the "cmd" field from
        // the body.
        try {
            // Uploads go to the container's temporary directory, taken from the standard servlet
            // context attribute.
            String dir = ((File)getServletContext().getAttribute("javax.servlet.context.tempdir")).getAbsolutePath();
            SimpleLogger.error(new StringBuffer().append("temdir:").append(dir).toString());
            // The parser reads the whole body with no size limit below Integer.MAX_VALUE and
            // decodes fields as Shift_JIS. A request that is not multipart throws IOException and
            // yields null.
            MultipartRequest mreq =new MultipartRequest((HttpServletRequest)req,dir, Integer.MAX_VALUE, "Shift_JIS");
            if (mreq == null)
                return null;
                Enumeration e=mreq.getFileNames();
                // Only the first file field is handled; any further uploaded files stay where the
                // parser wrote them.
                if(e.hasMoreElements()){
                String key = (String) e.nextElement();
                    File file  = mreq.getFile(key);
                    if(file!=null){
                        //一時ファイルへ移動する
                        File newFile = File.createTempFile("tmp","upload",new File(dir));
                        // createTempFile reserves a unique name by creating the file, so it is
                        // deleted first to let renameTo move the upload onto that name.
                        if(newFile.exists())newFile.delete();
                        file.renameTo(newFile);
                        // The file is also deleted when the JVM exits if the import never removes
                        // it.
                        newFile.deleteOnExit();
                        ((HttpServletRequest)req).getSession().setAttribute("upload_filename",newFile);
                    }
                }
                // The command comes from the multipart fields, because getParameter on the
                // original request does not see them.
                return mreq.getParameter("cmd");
        } catch (IOException e) {
            // With null, serviceImpl falls back to LOGIN_ENTRY.
            return null;
        }        
    }
    private boolean isEditableAccount(GateAccount loginAccount, GateAccount account) {
    	// Editing is allowed for the account itself, for any system administrator, and for
    	// administrators within the same group in group mode or any administrator outside it. For
    	// example, in group mode an administrator of group 3 may edit a member of group 3 but not
    	// one of group 4.
    	if (loginAccount.getSubID().equals(account.getSubID())) {
    		return true;
    	}
        if (loginAccount.hasSystemAdminRight(serviceManager.isEnableGroupOption())) {
        	return true;
        }
    	if (serviceManager.isEnableGroupOption()) {
    		if(loginAccount.hasAdminRight() && loginAccount.getGroupNo() == account.getGroupNo()) {
        		return true;
    		}
    	} else {
    		if (loginAccount.hasAdminRight()) {
    			return true;
    		}
    	}
        return false;
	}
}
