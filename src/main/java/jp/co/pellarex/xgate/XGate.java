/*
 * Runs a mail gateway servlet that turns each HTTP request into a chain of command actions and
 * maps failures to terminal-specific error pages. reset loads logging, resources, the account
 * manager, the private address book manager, access filters, the ACL and the Javacat properties,
 * while option, group, resource and terminal managers are built lazily by their getters. service
 * limits active sessions and restores parameters saved by redirectRealHost when a sid arrives. It
 * then resolves a command, falling back to multipart parsing, and runs actions until none follows.
 * The static redirectParameters table is the state shared between the redirect and the follow-up
 * request.
 */
package jp.co.pellarex.xgate;

import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.AccessControlList;
import jp.co.pellarex.net.PopException;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.SimpleLogger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.terminal.BaseTerminal;
import jp.co.pellarex.util.terminal.TerminalFactory;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;
import jp.co.pellarex.xgate.account.GroupManager;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.addressbook.AddressBookManager;
import jp.co.pellarex.xgate.addressbook.PersonalAddressbookProperty;
import jp.co.pellarex.xgate.cmd.CommandAction;
import jp.co.pellarex.xgate.cmd.MailAddressValidator;
import jp.co.pellarex.xgate.core.AccountNotFoundException;
import jp.co.pellarex.xgate.core.SessionManager;
import jp.co.pellarex.xgate.core.XGateContextNotFoundException;
import jp.co.pellarex.xgate.page.TimeoutErrorPage;
import jp.co.pellarex.xgate.util.AccessFilter;
import jp.co.pellarex.xgate.util.HttpRequestUtil;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.UnknownLaguageException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.util.WrapHttpServletRequest;

/**
 * XGate本体のクラス。
 * CommandActionインタフェースを実装したクラスを呼び出してコマンド処理
 */
public class XGate extends HttpServlet {
	
	/**
	 * Maps a session id to the RedirectParameter saved by redirectRealHost just before it
	 * redirects. service consumes the entry when the follow-up request carries that id as sid, and
	 * on each such request it drops entries older than two minutes. Being static, the table is
	 * shared by every instance of this class.
	 */
	private static Hashtable redirectParameters = new Hashtable();
	
	public static final int PUBLIC_ADDRESS_MAX = 20000;
	
	/**
	 * Assigned only in reset and returned as is by getAccountManager, so it stays null until init
	 * has run.
	 */
	private GateAccountManager _accountManager = null;
	
	private TerminalFactory _terminalFactory = null;
	
	private GroupManager _groupManager = null;
	
	/**
	 * Created lazily by getOptionService; reset sets it back to null so the next call rebuilds it
	 * from the servlet context.
	 */
	private OptionManager _service = null;
	
	/**
	 * Built once per reset by createPrivateAddressbookManager, either LDAP-backed or
	 * directory-backed depending on configuration.
	 */
	private AddressBookManager _privateAddressBookManager; 
	
	private XGateResource _resource = null;
	
	private XGateResourceManager _resourceManager = null;
	
	/**
	 * Set by initACL during reset; getACL hands it out directly.
	 */
	private AccessControlList _acl;
	
	/**
	 * Filled by initAccessFilter; an empty array when no filters are configured, so
	 * testAccessFilter then permits everything.
	 */
	AccessFilter[] _accessFilters = null;  
	
	/**
	 * サーブレット初期化処理
	 */
	public void init() throws ServletException {
		super.init();
		// All startup loading lives in reset so the same sequence can run again later; reset is
		// synchronized so two reloads cannot interleave.
		reset();
	}
	
	public synchronized void reset() throws ServletException {
		
		// Clearing these cached managers makes their lazy getters rebuild them from the current
		// configuration; the terminal factory is not among them and keeps its first instance.
		_service = null;
		_groupManager = null;
		_resourceManager = null;
		
		// Logging is configured first so that failures in the following steps can be logged.
		Logger.init(getResourceManager().getLogConfFilePath());
		
		// A failure reading the resource file or the device match table aborts the reload as a
		// ServletException.
		try {
			_resource = new XGateResource(getResourceManager().getResourcePath());
			XGateContext.setImodeMatchTable(getResourceManager().getDeviceMatchTablePath());
		} catch (IOException e) {
			throw new ServletException(e);
		}
		
		_accountManager = GateAccountManager.createInstance(getServletContext());
		
		// Fails with ServletException when the personal address book property cannot be read or
		// the LDAP manager cannot be built.
		_privateAddressBookManager = createPrivateAddressbookManager(conf(), getResourceManager());
		
		
		initAccessFilter();
		
		/**
		 * ACL読み込み
		 */
		initACL();

		try {
			// The configured maximum convert size is in kilobytes and is written to the properties
			// file in bytes, e.g. 512 becomes 512 * 1024 = 524288. Any exception in this block is
			// only logged as a warning, so startup continues with the file unchanged or partly
			// written.
			long size = JavacatConfig.getInstanse(conf()).getMaxConvertSize();
			
			FileInputStream fis = new FileInputStream(getResourceManager().getJavacatProperties());
			try {
				Properties in = new Properties();
				in.load(fis);
				in.keys();
				
				/**
				 * MAX_FILE_SIZE(kb) -> Byte
				 */
				in.setProperty("MAX_FILE_SIZE", String.valueOf(size * 1024l));
				in.setProperty("DIRECTORY", getResourceManager().getJavacatLicenseDirectory());
				// Writes the updated properties back to the same file they were read from, with no
				// header comment since null is passed.
				in.store( new FileOutputStream( getResourceManager().getJavacatProperties() ), null );			
			}finally{
				fis.close();
			}
		}catch(Exception e){
			SimpleLogger.warn(e);
		}
			
		// The validator is built with this servlet and the instance is not kept here, so whatever
		// it sets up happens in its constructor.
		new MailAddressValidator(this);
	}
	
	/**
	 * 
	 * @throws ServletException
	 */
	private void initACL() throws ServletException {
		// The ACL file is optional: when absent an empty list from the no-arg constructor is used,
		// but a file that exists and cannot be read aborts the reload.
		File aclFile = new File(getResourceManager().getACLFilePath());
		if (aclFile.exists()) {
			try {
				_acl = new AccessControlList(getResourceManager().getACLFilePath());
			} catch (IOException e) {
				throw new ServletException(e);
			}
		}else{
			_acl = new AccessControlList();
		}
	}
	
	private void initAccessFilter() throws ServletException {
		// The accessFilter setting lists class names separated by spaces, commas or semicolons;
		// e.g. "a.F1, a.F2" yields the tokens "a.F1" and "a.F2". Each class is loaded by
		// reflection, needs a public no-arg constructor, is cast to AccessFilter and initialised
		// with this servlet; any failure aborts the reload.
		String filterClass = conf().getString("accessFilter");
		if (!Text.isEmpty(filterClass)) {  
			StringTokenizer st = new StringTokenizer(filterClass, " ,;");
			// The array is sized by countTokens before any token is consumed, so cnt fills it
			// exactly.
			_accessFilters = new AccessFilter[st.countTokens()];
			int cnt = 0;
			while(st.hasMoreTokens()) {
				try {
					String tk = st.nextToken();
					AccessFilter filter = (AccessFilter)Class.forName(tk).newInstance();
					filter.init(this);
					_accessFilters[cnt ++] = filter;
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}else {
			_accessFilters = new AccessFilter[0];  
		}
	}

	/**
	 * 社内電話帳機能を使用するか
	 * 
	 * @return 使用する場合はtrue
	 */
	public boolean isUsePhonebook() {
		// All three must hold; a missing option_telephone_use setting counts as false.
		if(
			getOptionService().isEnableLDAPOption()
			&& getOptionService().isEnablePublicAddressbookOption()
			&& conf().getBoolean("option_telephone_use", false)
		) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * リソースファイルに定義された文字列を取得する
	 */
	public String getResourceString(Language lang, String key) {
		return getResource().getString(lang, key);
	}
	
	/**
	 * Looks the key up under Language.System, the language used for the fixed error messages
	 * below.
	 */
	private String getResourceString(String key){
		return getResource().getString(Language.System,key);
	}

	/**
	 * ユーザの言語を取得する
	 */
	public Locale getUserLocale(Language lang) {
		// Fallback chain: the user's language; if unknown, the configured defaultlocale code (2
		// when unset); if that code is invalid or maps to Language.System, Japanese; and if even
		// that fails, Locale.JAPANESE.
		try {
			return lang.toLocale();			
		} catch (UnknownLaguageException e) {
			Language sysLang;
			try {
				sysLang = Language.getInstance(conf().getInteger("defaultlocale", 2));
			} catch (UnknownLaguageException exc) {
				sysLang = Language.Japanese;
			}
			
			if (sysLang.equals(Language.System)) {
				sysLang = Language.Japanese;
			}
			try {
				return sysLang.toLocale();
			} catch (UnknownLaguageException ex) {
				return Locale.JAPANESE;
			}
		}
		
	}
	
	/**
	 * Called at the start of every request by service, so a changed defaultlocale takes effect
	 * without a reload. Unlike getUserLocale, an invalid code falls back to Language.System rather
	 * than Japanese.
	 */
	void setDefaultLanguage() {
		
		Language lang;
		try{
			int locale = conf().getInteger("defaultlocale", 2);
			lang = Language.getInstance(locale);
		} catch (UnknownLaguageException e) {
			lang = Language.System;
		}
		
		getResource().setDefaultLocale(lang);
	}
	
	/**
	 * リクエストサービス関数
	 */
	protected void service(HttpServletRequest req,HttpServletResponse res)
		throws IOException, ServletException {
			
		// getSession creates a session when the request has none, before the capacity check runs.
		HttpSession session = req.getSession();
		Logger.debug("++++SessionManager.getActiveSessionCount="+SessionManager.getActiveSessionCount());

		// The comparison is strict: with a limit of 100, a count of 100 still passes and 101 gets
		// a 503 response.
		if (SessionManager.getActiveSessionCount() > conf().getMaxActiveSessionCount()) {
		    res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "xgate busy");
		    return;
		}
		
		// True for any server whose info string lacks "Tomcat/4"; the flag is handed to each
		// WrapHttpServletRequest built for the actions.
		boolean isSelfEncodeGetMethod = getServletContext().getServerInfo().indexOf("Tomcat/4")==-1; 
		
		/** 
		 * パラメータがset
		 * redirectParameters
		 **/ 
		String sid = req.getParameter("sid");
		// A sid parameter marks a request arriving after redirectRealHost. Entries older than 2 *
		// 60 * 1000 = 120000 ms are purged first, then the matching entry's parameters are
		// inserted into this request and the entry is removed, so each saved set is used at most
		// once.
		if (sid != null) {
			SimpleLogger.debug("sid="+sid);
			Enumeration e = getRedirectParameters().keys();
			while(e.hasMoreElements()) {
				String key = (String)e.nextElement();
				RedirectParameter p = (RedirectParameter)getRedirectParameters().get(key);
				if (new Date().getTime() - p.createDate.getTime() > 2 * 60 * 1000) {
					getRedirectParameters().remove(key);
				}
			}
			RedirectParameter redirect = (RedirectParameter)getRedirectParameters().get(sid);
			if (redirect != null) 
				redirect.insertParameter(req);
			getRedirectParameters().remove(sid);
		}

		String command = "";

		try {
			// The default language is refreshed before any command runs, so actions and error
			// pages see the current setting.
			setDefaultLanguage();
			if(conf().isDebug()) {
				HttpRequestUtil.traceHttpHeader(req);
				HttpRequestUtil.traceRequest(req);
			}
			// Per the servlet API, storing a null command removes the session attribute, so for
			// multipart uploads it is absent until an action sets it.
			command = XGateCommandTable.getCommand(req);
			session.setAttribute("xgate.command", command);
			/**
			 * 添付ファイル処理の場合リクエストパラメータ
			 * cmdの取得パスが違う
			 */
			if(command == null) {
				/* 添付ファイルがある */
				command = getCommandFromMultipartRequest(req, res);
				// A null result means the multipart path already sent a timeout or fatal page, so
				// nothing more is written.
				if(command == null)
					return;
			}

			Logger.debug("*** cmd="+command+","+req.getRequestURL().toString());
			Logger.debug("*** thread.count="+Thread.activeCount());
			// Each action returns the name of the next command; the loop ends when the table has
			// no action for a name or an action returns null. E.g. an action for "A" returning "B"
			// runs B's action next, and B returning null stops. Each step gets a fresh request
			// wrapper.
			while(true){
				CommandAction action = XGateCommandTable.getAction(command, this);
				if (action == null)
					break;
				command = action.execute(new WrapHttpServletRequest(req, isSelfEncodeGetMethod) , res);			
				if (command == null) {
					break;
				}
			}
		} catch(MessageNotFoundException e){
			showErrorPage(req, res, e);
		} catch(CommandProcessException e) {
			showErrorPage(req, res, e);
		} catch(AccountNotFoundException e){
			// The subno session attribute is only used for the log line.
			String subscriber_id = (String)session.getAttribute("subno");
			Logger.debug("terminal object is invalid. no account["+subscriber_id+"]");
			showInvalidAccountErrorPage(req, res);
		} catch(PopException e){
			Logger.error(e);
			showPopErrorPage(req, res, command, e);
		}catch(Exception e){
			/**
			 * 重大障害 致命的障害
			 */
			Logger.error(e);
			showFatalErrorPage(req, res, command , e);
		}

	}

	/**
	 * @param req
	 * @param res
	 * @param e
	 * @throws IOException
	 * @throws ServletException
	 */
	private void showErrorPage(HttpServletRequest req, HttpServletResponse res, MessageNotFoundException e) throws IOException,ServletException {
		XGateContext terminal = getXGateContext(req, res);
		// Every message-not-found case shows the MAIL_NOBODY message with a link back to the top
		// page command.
		terminal.showErrorID(res, "MAIL_NOBODY", getToppageCommandID());
		return;
	}
	
	protected String getToppageCommandID() {
		// "SP" when the portal is shown, otherwise "ST".
		return conf().isShowPotal()?"SP":"ST";
	}

	/**
	 * @param req
	 * @param res
	 * @param e
	 * @throws IOException
	 * @throws ServletException
	 */
	private void showErrorPage(HttpServletRequest req, HttpServletResponse res, CommandProcessException e) throws IOException, ServletException {
		XGateContext ctx = getXGateContext(req, res);
		// The error code is passed on only when the exception carries one.
		if(e.hasErrorCode()) {
			ctx.showErrorID(res, e.errorMessageID, e.jumpCommandID, e.errorCode);
		} else {
			ctx.showErrorID(res, e.errorMessageID, e.jumpCommandID);
		}
	}
	/**
	 * アカウントエラーのエラーページを表示する
	 * @param req
	 * @param res
	 * @throws IOException
	 * @throws ServletException
	 */
	public void showInvalidAccountErrorPage(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// Logs an info line with the caller's address before rendering.
		new LogFormatter("[Mail] ERROR", 7 , null , 0,req.getRemoteAddr()).info();
		
		XGateContext terminal = getXGateContext(req, res);

		// A customer-specific configuration flag selects showError4, which also takes the
		// configuration; otherwise the standard error page is used.
		if (conf().isCustomerTokyoGas()) {
			terminal.showError4(res, getResourceString("INVALID_ACCOUNT"), getLoginPageURL(req, terminal), conf());
		} else {
			terminal.showError(res, getResourceString("INVALID_ACCOUNT"), getLoginPageURL(req, terminal));
		}
	}
	/**
	 * 致命エラーのエラーページを表示する
	 * @param req
	 * @param res
	 * @param command
	 * @param e
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void showFatalErrorPage(HttpServletRequest req, HttpServletResponse res, String command, Exception e) throws IOException, ServletException {
		XGateContext terminal = getXGateContext(req, res);
		// A null context means the terminal factory did not recognise the request, so a bare 403
		// is sent instead of a page.
		if (terminal == null) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		try {
			// When the session has no account, the catch below logs with an empty subscriber id
			// and group -1 and shows the message in Japanese.
			GateAccount account = terminal.getAccount();

			new LogFormatter("[Mail] XGATE_FATAL_ERROR", account.getSubID(), account.getGroupNo(),command + "?" + req.getRequestURL() + req.getQueryString()).fatal();
			Logger.fatal(e);
			terminal.showError(res, getResourceString(account.getLanguage(), "FATAL_ERROR"), getLoginPageURL(req, terminal));

		}catch(AccountNotFoundException ex){
			/**
			 * errpage用のダミーアカウントを使う
			 */
			new LogFormatter("[Mail] XGATE_FATAL_ERROR","",-1,command + "?" + req.getRequestURL() + req.getQueryString()).fatal();

			Logger.fatal(e);
			terminal.showError(res, getResourceString(Language.Japanese, "FATAL_ERROR"), getLoginPageURL(req, terminal));

		}

	}

	/**
	 * POPエラーのエラーページを表示する
	 * @param req
	 * @param res
	 * @param command
	 * @param e
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void showPopErrorPage(HttpServletRequest req, HttpServletResponse res, String command, Exception e) throws IOException, ServletException {
		// Same shape as the fatal page: the account's language when an account exists, Japanese
		// when it does not, with the failing command and URL logged in both cases.
		XGateContext terminal = getXGateContext(req, res);

		try {
			GateAccount account = terminal.getAccount();

			//ログ出力
			new LogFormatter("[Mail] XGATE_POP_ERROR", account.getSubID(), account.getGroupNo(), command + "?" + req.getRequestURL() + req.getQueryString()).fatal();
			Logger.error(e);
			terminal.showError(res, getResourceString(account.getLanguage(), "POP_ERROR"), getLoginPageURL(req, terminal));

		}catch(AccountNotFoundException ex){
			//errpage用のダミーアカウントを使う
			new LogFormatter("[Mail] XGATE_POP_ERROR", "", -1, command + "?" + req.getRequestURL() + req.getQueryString()).fatal();
			Logger.fatal(e);
			terminal.showError(res, getResourceString(Language.Japanese, "POP_ERROR"), getLoginPageURL(req, terminal));

		}

	}
	/**
	 * キーコード無効エラーのエラーページを表示する
	 * @param req
	 * @param res
	 * @param terminal
	 * @param subscriber_id
	 * @throws IOException
	 * @throws ServletException
	 */
	public void showInvalidKeycodeError(HttpServletRequest req, HttpServletResponse res, XGateContext terminal, String subscriber_id) throws IOException, ServletException {
		/* 無効キーコードエラー */

		new LogFormatter("[Mail] ERROR", 1, subscriber_id,0 ,req.getRemoteAddr()).info();

		// Fills the %%keycode%% placeholder with the password label in keycode-less mode and the
		// keycode label otherwise.
		String[][] tags = {
				{"%%keycode%%",getResourceString(conf().isKeycodeLessMode()?"LABEL_PASSWORD":"LABEL_KEYCODE")}
		};
		if (conf().isCustomerTokyoGas()){
			terminal.showError4(res, terminal.replaceString(getResourceString("INVALID_KEYCODE"), tags), getLoginPageURL(req, terminal),1, conf());
		}else{
			terminal.showError(res, terminal.replaceString(getResourceString("INVALID_KEYCODE"), tags), getLoginPageURL(req, terminal),1);
		}
	}
	/**
	 * ログインページのURLを取得する
	 * @param req
	 * @param xgContext
	 * @return
	 */
	public String getLoginPageURL(HttpServletRequest req, XGateContext xgContext){
		
		// The writer supplies the parameter separator used before id, so it matches the terminal's
		// markup.
		GateWriter writer = xgContext.getWriter();
		
		String dest;
		
		// The OTP option switches the entry command from ENTRY to SECURE_ENTRY. The id is taken
		// from the context's subscriber id, else from the subno request parameter, else omitted;
		// e.g. URI /m without OTP and sub id abc gives "/m?cmd=ENTRY" + separator + "id=abc".
		if(getOptionService().isEnableOTPOption() == false){
			dest = req.getRequestURI() + "?cmd=ENTRY";
		}else{
			dest = req.getRequestURI()+ "?cmd=SECURE_ENTRY";
		}
		
		if(!Text.isEmpty(xgContext.getSubID())){
			dest += writer.getAmp() + "id=" + xgContext.getSubID();
		}else{
			if(!Text.isEmpty(req.getParameter("subno"))){
				dest += writer.getAmp() + "id=" + req.getParameter("subno");
			}
		}
		
		if(xgContext.isPDA())
			dest += "&palm=yes";
		
		return dest;

	}
	public GroupManager getGroupManager() throws IOException, ServletException{
		// Built on first use; reset clears it so the next call reloads groups.
		if (_groupManager == null) {
			_groupManager = GroupManager.getInstanse(conf(), getResourceManager(), false);
		}
		return _groupManager;
	}
	/**
	 * コンテキストからXGateObjectを取得する
	 * 
	 * @param req
	 * @param res
	 * @return
	 * @throws IOException
	 */
	public XGateContext getXGateContext(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// An existing session context is reused; only when none is found is a new one built, given
		// a writer from the factory and initialised. The writer's base URL is refreshed from the
		// request on every call. Returns null when the terminal is not recognised.
		XGateContext ctx = null;
		try {
			ctx = XGateContext.getInstance(req.getSession());
		}catch(XGateContextNotFoundException e) { 
			ctx = createXGateContext(req, res);
			if (ctx == null) {
				return null;
			}
			
			GateWriter writer = new XGateWriterFactory(this).getInstance(ctx,req);
			ctx.setWriter(writer);
			ctx.init(res);
		}
		ctx.getWriter().setBaseURL(Utils.getApplicationRootURL(req));
		return ctx;
	}
	
	/**
	 * XGateContextを生成する。
	 * SessionManagerへの登録は行わない。
	 * @param req
	 * @return XGateContext
	 * @throws IOException
	 */
	private XGateContext createXGateContext(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Returns null when the factory cannot classify the request's terminal.
		BaseTerminal baseterm = getTerminalFactory().createInstance(req);
        if(baseterm == null) {
            return (null); 
        }
		XGateContext ct = new XGateContext(baseterm);

		// The session flag isPalm is forced on when the request attribute (not a parameter) palm
		// equals "yes"; either way a true value sets the context type to 7.
		Boolean isPalm = (Boolean) req.getSession().getAttribute("isPalm");
		if ("yes".equals(req.getAttribute("palm"))) {
			isPalm = Boolean.TRUE;
		}

		/** 
		 * 利用端末設定
		 * 
		 * 強制PALM化
		 */
		if (isPalm != null && isPalm.booleanValue()){
			ct.setType(7);
		}
		
		return ct;
	}
	
	/**
	 * リクエストからMulipartRequestを生成し、コマンド、添付ファイル名を取得する。
	 * 
	 * @param req
	 * @param res
	 * @throws IOException
	 * @throws ServletException
	 */
	private String getCommandFromMultipartRequest(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		String command = "";
		
		try {
			// Only checks that a session context exists; a missing one shows the timeout page and
			// returns null.
			XGateContext.getInstance(req.getSession());

			String dir = ((File)getServletContext().getAttribute("javax.servlet.context.tempdir")).getAbsolutePath();
			Logger.debug("temdir:"+dir);
			// Parses the multipart body into the servlet temp directory with a size limit of
			// Integer.MAX_VALUE bytes and Windows-31J for parameter decoding; the rename policy
			// keeps clashing upload names from overwriting each other.
			MultipartRequest mreq = new MultipartRequest(req, dir, Integer.MAX_VALUE, "Windows-31J", new DefaultFileRenamePolicy());

			if(mreq == null) {
				return null;
			}
			command = mreq.getParameter("cmd");

			/**
			 * 添付ファイルを一時ファイルに移す
			 */
			Enumeration e = mreq.getFileNames();

			// Only the first file field is handled.
			if (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				File file = mreq.getFile(key);
				if (file != null) {
					// createTempFile reserves a unique name; the empty file is deleted so renameTo
					// can move the upload onto that name, and deleteOnExit removes it when the JVM
					// stops.
					File newFile = File.createTempFile("tmp", "upload" , new File(dir));
					if(newFile.exists())
						  newFile.delete();
					file.renameTo(newFile);
					newFile.deleteOnExit();
					String filename = mreq.getOriginalFileName(key);
					// The original file name and the moved file are kept in the session for later
					// commands.
					req.getSession().setAttribute("upload_filename", filename);
					req.getSession().setAttribute("upload_file", newFile);
				}
			}

			// The parsed request is kept as the mreq attribute so later actions can read its
			// parameters; a null cmd makes service stop after this.
			req.setAttribute("mreq", mreq);
			return mreq.getParameter("cmd");
			
		} catch (XGateContextNotFoundException e) {
			/* タイムアウトエラー */
			Logger.error(e);
			new TimeoutErrorPage(this).show(req, res);
			return (null);
		} catch(IOException e1) {
			/* 致命的エラー */
			Logger.error(e1);
			// After the fatal page is sent, null is returned so service writes nothing more.
			showFatalErrorPage(req, res, command, e1);
		}
		return null;
	}

	public boolean testAccessFilter(GateAccount account,XGateContext terminal) throws ServletException{
		
		// Every filter must allow access; the first refusal returns false, and an empty array
		// returns true. _accessFilters is set during reset, which must have run.
		for (int n=0;n<_accessFilters.length;n++){
			if(_accessFilters[n].canAcccess(account, terminal) == false){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Static, so it can be called without a servlet instance. A missing personal address book
	 * property becomes a ServletException.
	 */
	public static AddressBookManager createPrivateAddressbookManager(XGateConfig config, XGateResourceManager resMgr) throws ServletException {
		AddressBookManager addressBookManager;
		
		PersonalAddressbookProperty prop;
		try {
			prop = config.getPersonalAddressbookProperty();
		} catch (PropertyNotFoundException e1) {
			throw new ServletException(e1);
		}
		// The LDAP variant takes the map, user table and table files plus the LDAP user and
		// address names; its failures are logged and wrapped as ServletException. Otherwise the
		// address book directory is used.
		if(prop.isUseLDAP()) {
			try {
				addressBookManager = AddressBookManager.createInstance(
					prop.getLdapConfig(), 
					resMgr.getPersonalAddressbookLdapMapFilePath(), 
					resMgr.getPersonalAddressbookLdapUserTableFilePath(), 
					resMgr.getPersonalAddressbookLdapTableFilePath(),
					prop.getLdapUserName(),
					prop.getLdapAddressName());
			} catch (XGateException e) {
				Logger.error(e);
				throw new ServletException(e);
			} catch (IOException e) {
				Logger.error(e);
				throw new ServletException(e);
			}
	    }else {
	    	addressBookManager = AddressBookManager.createInstance(resMgr.getAddressbookDir());
	    }
		return addressBookManager;
	}
	
	public AddressBookManager getPrivateAddressBookManager() {
		return _privateAddressBookManager;
	}
	
	public AddressBook getAddressBook(HttpSession session) throws IOException {
		
		XGateContext terminal = XGateContext.getInstance(session);
		AddressBook addressBook = terminal.getAddressBook(); 
		// The address book is cached in the session context: the first call loads it for the
		// context's account, later calls reuse it.
		if(addressBook == null) {
			addressBook = getPrivateAddressBookManager().getAddressBook(terminal.getAccount());
			terminal.setAddressBook(addressBook);
		}
		return addressBook;
	}

	
	/**
	 * オプションサービスの取得
	 */
	public OptionManager getOptionService() {
		
		// Created on first use and again after reset clears it.
		if(_service==null)
			_service = OptionManager.createInstance(getServletContext());
			
		return _service;
	}
	
	/**
	 * ユーザーアカウントマネージャー
	 */
	public GateAccountManager getAccountManager() {
		return _accountManager;
	}
	
	/**
	 * 
	 * @return TerminalFactory
	 */
	private TerminalFactory getTerminalFactory() throws IOException {
		// Created on first use from the terminal file; reset does not clear it.
		if(_terminalFactory == null) {
			_terminalFactory = new TerminalFactory(getResourceManager().getTerminalFilePath());
		}
		return _terminalFactory;
	}
	
	public GateAccount getAccount(String subid, XGateContext terminal) throws NamingException, IOException{

		GateAccount account;
		
		// PC terminals look the id up with getAccountFromTelno, other terminals with
		// getAccountFromSubID.
		if(terminal.isPC()){
			account = getAccountManager().getAccountFromTelno(subid);
		}else{
			account = getAccountManager().getAccountFromSubID(subid);
		}
		
		return account;
	}

	public GateAccount getAccountFromCellular(String user_name) throws NamingException, IOException{
		return getAccountManager().getAccountFromTelno(user_name);
	}

	/***
	 * (RealHostとVirtualHost)が等しければ、リダイレクトを行わない
	 * VirtualHostを使用している場合は、httpリクエスト中のヘッダサーバ名を問い合わせる
	 * 
	 * @param req
	 * @param res
	 * @return
	 * @throws IOException
	 */
	public boolean redirectRealHost(HttpServletRequest req, HttpServletResponse res) throws IOException {

		// No redirect happens when the real and virtual hosts are equal, ignoring case; otherwise
		// only requests addressed to the virtual host are moved. A true result means the response
		// has already been sent.
		if (conf().getRealHost().equalsIgnoreCase(conf().getVirtualHost())){
			return false;
		}

		if(req.getServerName().equalsIgnoreCase(conf().getVirtualHost())) {
			if(Text.isEmpty(conf().getRealHost())) {
				SimpleLogger.fatal("NO setting [Realhost]");
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return true;
			}
			String newURL = req.getScheme() + "://" + conf().getRealHost();
			if(!(("http".equalsIgnoreCase(req.getScheme()) && req.getServerPort() == 80) || ("https".equalsIgnoreCase(req.getScheme()) && req.getServerPort() == 443))) {
				newURL  += ":" +  req.getServerPort();
			}
			newURL += req.getContextPath() + req.getServletPath();

			if(req.getPathInfo() != null) newURL += req.getPathInfo();
			boolean isStartParam = true;
			if(req.getQueryString() != null) {
				newURL += "?" + req.getQueryString();
				isStartParam = false;
			}
			
			// Each parameter's first value is saved under the current session id; since the
			// session is invalidated before the redirect, that id only serves as a key, and
			// service looks it up when it comes back as sid.
			Enumeration en = req.getParameterNames();
			RedirectParameter redirectParam = new RedirectParameter();
			while (en.hasMoreElements()) {
				String param = en.nextElement().toString();
				String value = req.getParameter(param);
				if (value != null)
					redirectParam.addParameter(param, value);
			}
			String sid = req.getSession().getId();
			SimpleLogger.debug("sid="+sid);
			getRedirectParameters().put(sid, redirectParam);
			
			// sid is appended with "?" when there was no query string and "&" otherwise, e.g.
			// "?cmd=X" becomes "?cmd=X&sid=...".
			if (isStartParam)
				newURL +="?sid="+sid;
			else
				newURL +="&sid="+sid;
			
			SimpleLogger.debug("sendRedirect="+newURL);
			req.getSession().invalidate();
			res.sendRedirect(newURL);
			return true;
		}
		return false;
	}
	/**
	 * Variant that always appends the port and saves no parameters, so only the query string
	 * reaches the real host.
	 */
	public boolean redirectRealHost_old(HttpServletRequest req, HttpServletResponse res) throws IOException {

		if (conf().getRealHost().equalsIgnoreCase(conf().getVirtualHost())){
			return false;
		}

		if(req.getServerName().equalsIgnoreCase(conf().getVirtualHost())) {
			if(Text.isEmpty(conf().getRealHost())) {
				Logger.fatal("NO setting [Realhost]");
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return true;
			}
			String newURL = req.getScheme() + "://" + conf().getRealHost();
			newURL  += ":" +  req.getServerPort();
			newURL += req.getContextPath() + req.getServletPath();

			if(req.getPathInfo() != null) newURL += req.getPathInfo();
			if(req.getQueryString() != null) newURL += "?" + req.getQueryString();
            Logger.debug("sendRedirect="+newURL);
			req.getSession().invalidate();
			res.sendRedirect(newURL);
			return true;
		}
		return false;
	}

	/**
	 * リソースを取得する
	 * @return XGateResourceオブジェクト
	 */
	public final XGateResource getResource(){
		return _resource;
	}
	
	public final XGateResourceManager getResourceManager() {
		// Built on first use; reset clears it first so a reload gets a fresh instance.
		if (_resourceManager == null) {
			_resourceManager = XGateResourceManager.getInstance(this);
		}
		return _resourceManager;
	}
	
	/**
	 * ACLを取得する。
	 */public final AccessControlList getACL(){
		return _acl;
	}
	/**
	 * コンテキストからXGateConfigを取得する
	 * @return XGateConfigオブジェクト。
	 */
	public final XGateConfig conf(){
		// Fetched from the servlet context on every call rather than cached in a field.
		return XGateConfig.getInstanse(getServletContext());
	}
	/**
	 * LDAP接続の機能が有効かどうか
	 * @return 有効の場合true。
	 */
	public final boolean isUseLdap(){
		// Reports the public address book option flag of the option service.
		return getOptionService().isEnablePublicAddressbookOption();
	}
	
	public static void setRedirectParameters(Hashtable redirectParameters) {
		// Replaces the table shared by all instances; entries in the previous table are no longer
		// seen by service.
		XGate.redirectParameters = redirectParameters;
	}
	
	public static Hashtable getRedirectParameters() {
		return redirectParameters;
	}
}
