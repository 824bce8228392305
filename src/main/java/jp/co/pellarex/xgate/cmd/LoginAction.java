/*
 * Handles a login request for the mail gateway. It takes a subscriber id and keycode from request
 * parameters, request attributes or a one-time-password hand-off, checks terminal and device-id
 * access, looks up the account and enforces the login fault lock. On success it replaces any
 * previous MailerContext with a new one, logs into the IMAP server, widens the session timeout,
 * sets the filter and inbox, and returns "HOME" or "SHOW_TITLE". Each failure writes an error page
 * or status and returns null. Counted failures raise the account's fault count through
 * modifyAccount, and once the account locks, notifyAccountLock mails the administrators found by
 * an account search.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.Smtp;
import jp.co.pellarex.net.URLString;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.LogFormatter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.TerminalType;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.account.GateAccount;

import org.apache.commons.lang.StringUtils;

public class LoginAction extends CommandAction {
	/**
	 * Casts getServlet() to XGate, so this action only works under that servlet type; any other
	 * servlet causes a ClassCastException.
	 */
	XGate xgate() {
		return (XGate)getServlet();
	}

	/**
	 * Returns a forward name on success, or null once a redirect, sendError or error page has
	 * already answered the request.
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		HttpSession session = req.getSession();

		if (! Text.isEmpty(conf().getVirtualHost()) && ((XGate)getServlet()).redirectRealHost(req, res)) return null;

		// Only the presence of the otp_login attribute matters. It keeps the current session, and
		// it makes the otp_subno and otp_keycode attributes override the subscriber id and keycode
		// below.
		boolean isOtpLogin = req.getAttribute("otp_login") != null;

		if (xgate().getOptionService().isEnableOTPOption()) {
			if(conf().getBoolean("access_only_otp", false) && isOtpLogin == false ) {
				res.sendError(403);
				return null;
			}
		}

		// A plain login drops any existing session so nothing from an earlier login survives into
		// this one.
		if (isOtpLogin == false && !session.isNew()) {
			session.invalidate();
			session = req.getSession();
		}

		// Two minutes of idle time while logging in; this is raised to the configured timeout only
		// after the IMAP login succeeds.
		session.setMaxInactiveInterval(120);

		XGateContext xgContext = getXGateContext(req, res);
		if(xgContext == null){
			res.sendError(403);
			return null;
		}

		xgContext.bindSession(session);
		
		// Easy-login style applies only to terminals that are neither PC nor PDA, and the
		// non-empty submit button picks the homepage or signon variant.
		boolean isEasyLoginStyleHomePage = (conf().isEasyLoginStyle() && ! xgContext.isPCorPDA() && ! Text.isEmpty(req.getParameter("submit_homepage")));
		boolean isEasyLoginStyleSignon   = (conf().isEasyLoginStyle() && ! xgContext.isPCorPDA() && ! Text.isEmpty(req.getParameter("submit")));

		// Precedence, lowest to highest: the id derived from the device, then the homepage-style
		// or easy-homepage lookup, then the OTP attribute.
		String subscriber_id = xgContext.getSubID(req, conf().isArrowAccessNoDeviceID());
		if(conf().isHomePageLoginStyle()) subscriber_id=xgContext.getSubIdHomepage(req);
		else if(isEasyLoginStyleHomePage) subscriber_id=xgContext.getSubIdEasyLoginStyleHomepage(req);

		if(isOtpLogin) {
			subscriber_id=(String)req.getAttribute("otp_subno");
		}
		
		Logger.debug(new StringBuffer("subscriber_id=").append(subscriber_id).toString());
		session.setAttribute("subno",subscriber_id);
		xgContext.getWriter().setSubscriberID(subscriber_id);

		// The keycode comes from password (password_homepage for easy homepage). If that is empty
		// the password attribute is used, and an OTP login overrides both.
		String keycode = req.getParameter("password");
		if(isEasyLoginStyleHomePage) keycode = req.getParameter("password_homepage");
		if (Text.isEmpty(keycode)) {
			keycode = (String) req.getAttribute("password");
		}

		if(isOtpLogin) keycode=(String)req.getAttribute("otp_keycode");

		// Stored before validation, so the session holds the value even when the checks below
		// reject the login.
		session.setAttribute("keycode",keycode);

		if (Text.isEmpty(subscriber_id)) {
			Logger.debug("subscriber_id is empty");
			xgate().showInvalidAccountErrorPage(req, res);
			return null;
		}

		if (Text.isEmpty(keycode)) {
			xgate().showInvalidKeycodeError(req, res, xgContext, subscriber_id);
			return null;
		}

		// Easy-login homepage submissions skip the terminal check. The same code 6 is both logged
		// and shown to the user.
		if(isEasyLoginStyleHomePage == false && ! checkIsAllowAccessTerminal(xgContext, subscriber_id, req, res)){
			new LogFormatter("[Mail] ERROR", 6, subscriber_id, 0, req.getRemoteAddr()).info();

			if (conf().isCustomerTokyoGas()) {
				xgContext.showError4(res, getResourceString("INVALID_TERMINALID"), 6);
			} else {
				xgContext.showError(res, getResourceString("INVALID_TERMINALID"), 6);
			}

			return null;
		}


		GateAccount account = null;
		try
		{
			// Non-signon styles resolve the account from the cellular subscriber id, while signon
			// styles use getAccount with the context. A NamingException becomes a
			// ServletException.
			if (! conf().isSignonLoginStyle() && ! isEasyLoginStyleSignon) {
				account = xgate().getAccountFromCellular(subscriber_id);
			} else {
				account = xgate().getAccount(subscriber_id,xgContext);
			}
		}
		catch(NamingException ne)
		{
			throw new ServletException(ne);
		}

		if (account == null) {
			Logger.debug(new StringBuffer("no account[").append(subscriber_id).append("]").toString());
			showInvalidAccountErrorPage(req, res, "LOGIN",xgContext,subscriber_id);
			return null;
		}

		// From here on, the device-id check, logs and lock notices use the id stored on the
		// account, not the submitted one.
		subscriber_id = account.getSubID();

		if(! isEasyLoginStyleHomePage && ! checkDeviceID(subscriber_id,xgContext)) {
			new LogFormatter("[Mail] ERROR",	6, subscriber_id, 0, req.getRemoteAddr()).info();
			xgContext.showError(res, getResourceString("INVALID_TERMINALID"), 6);
			return null;
		}

		xgContext.setAccount(account);

		xgContext.setLocale(xgate().getUserLocale(account.getLanguage()));

		session.setAttribute("isPalm",new Boolean(xgContext.isPDA()));
		xgContext.setCustomerTBS(conf().isCustomerTBS());

		// Expiry check, e.g. locked 45 minutes ago with an unlock time of 30: 45 > 30, so the
		// fault count is reset and saved, and the login continues. At exactly 30 minutes, or with
		// an unlock time of 0 or less, the account stays locked.
		if (account.isAccountLocked(conf().getLoginFaultLimit())) {
			Date day = new Date();

			// Integer division truncates, e.g. 119,999 ms gives 1 minute.
			int min = (int)((day.getTime() - account.getLockedTime()) / 60L / 1000L);
			if(conf().getLoginUnlockTime() > 0 && min > conf().getLoginUnlockTime()) {
				Logger.info(new StringBuffer("The account lock is released. ")
				.append(min).append(" minutes have passed from the last login of ")
				.append(subscriber_id).append(".").toString());

				account.resetFaultCount();

				modifyAccount(account);
			} else {
				Logger.debug(new StringBuffer("Locked account[").append(subscriber_id).append("]").toString());
				showLockedAccountErrorPage(req, res, xgContext);
				return null;
			}
		}

		// In keycode-less mode the entered keycode is written as the account password before
		// connecting. A GeneralSecurityException here is reported as an invalid account.
		if (conf().isKeycodeLessMode()) {
			try {
				account.setPassword(keycode,keycode);
			} catch(GeneralSecurityException gse) {
				Logger.error(gse);
				showInvalidAccountErrorPage(req, res, "LOGIN",xgContext,subscriber_id);
				return null;
			}
		}

		if (xgate().getGroupManager() == null) {
			account.resetGroupNo();
		}

		// Rejects the login when the account is not allowed on this terminal type.
		if (! account.canAccess(xgContext.getType())) {
			if (conf().isCustomerTokyoGas()) {
				xgContext.showError4(res, getResourceString("INVALID_TERMINAL"), xgate().getLoginPageURL(req,xgContext), conf());
			}
			else
				xgContext.showError(res, getResourceString("INVALID_TERMINAL"), xgate().getLoginPageURL(req,xgContext));
			return null;
		}

		// The password-change and DES3 prompts both end the request before any IMAP login, and
		// only when keycode-less mode is off. Setting approve_des3 to true lets DES3 accounts
		// through. If building the link throws, the error is only logged and null is still
		// returned.
		if (account.isChangePass() && ! conf().isKeycodeLessMode()) {
			try {
				showChangePasswordPage(req, res, xgContext, keycode);
			} catch (GeneralSecurityException gse) {
				Logger.error(gse);
			}
			return null;
		} else if (! conf().isKeycodeLessMode() && account.isDes3() && ! conf().getBoolean("approve_des3",false)) {

			try {
				showChangeOldStylePasswordPage(req, res, xgContext, keycode);
			} catch (GeneralSecurityException gse) {
				Logger.error(gse);
			}
			return null;
		}

		// Invalidates the previous login's context before a new one replaces it on xgContext.
		MailerContext context = xgContext.getMailerContext();
		if(context != null) context.invalidate();

		context = MailerContext.createInstance(account, conf());
		xgContext.setContext(context);

		// A false return (an IOException inside connect) and an XGateException both count as
		// failures when the fault limit is positive. Other exceptions show the failure page
		// without counting. A success clears any nonzero fault count.
		try {
			if(connect(xgContext, keycode) == false) {
				new LogFormatter("[Mail] LOGIN_ERROR", account.getSubID(), account.getGroupNo(), null).info();
				showLoginFailErrorPage(req, res, xgContext);
				if (conf().getLoginFaultLimit() > 0) {
					incrementFaultCount(account);
					notifyAccountLock(xgContext, account);
				}
				return null;
			}
			if (conf().getLoginFaultLimit() > 0 && account.getFaultCount() > 0) {
				account.resetFaultCount();
				modifyAccount(account);
			}
		} catch (XGateException xe) {
			Logger.error(xe);
			new LogFormatter("[Mail] LOGIN_ERROR", xe.getCode(), account.getSubID(), account.getGroupNo(), null).info();
			showLoginFailErrorPage(req, res, xgContext);
			if (conf().getLoginFaultLimit() > 0) {
				incrementFaultCount(account);
				notifyAccountLock(xgContext, account);
			}
			return null;
		} catch (Exception e) {
			Logger.error(e);
			new LogFormatter("[Mail] LOGIN_ERROR", account.getSubID(), account.getGroupNo(), null).info();
			showLoginFailErrorPage(req, res, xgContext);
			return null;
		}

		// The value is in minutes, and PC terminals use their own value, e.g. 15 gives 900
		// seconds.
		int timeout = xgContext.isPC()
		? conf().getSessionTimeoutMin(TerminalType.PC)
	            : conf().getSessionTimeoutMin();

		session.setMaxInactiveInterval(timeout * 60);

		// The new context leaves search mode and takes its expunge setting from configuration.
		context.setSearchCharset(conf().get("imap_search_charset"));
		setFilter(xgContext);
		context.leaveSearchMode();
		context.setExpunge(conf().isExpunge());

		// Drops the stored mailbox selection so this login starts at the inbox.
		session.removeAttribute("MailBox");
		session.removeAttribute("MailboxPath");
		context.setMailbox(new Mailbox("inbox", conf().getInboxDisplayName()));

		// Renames the worker thread to "xgate_main_" plus the session id, "_" and a timestamp in
		// yyyy/MM/dd-HH:mm:ss.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
		Thread.currentThread().setName( new StringBuffer("xgate_main_").append(session.getId()).append("_").append(df.format(new Date())).toString() );

		// With the portal enabled, the mailbox is closed without expunging before going HOME.
		if (conf().isShowPotal()) {
			context.closeMailboxNoExpunge();
			return "HOME";
		} else {
			return "SHOW_TITLE";
		}
	}


	/**
	 * PC, PDA and WILLCOM terminals always pass. Other terminals need a device id unless access
	 * without one is allowed. A checkAccess result of 0 or 2 allows access, while 1 or any other
	 * value denies it.
	 */
	private boolean checkIsAllowAccessTerminal(XGateContext xgContext, String subid ,HttpServletRequest req, HttpServletResponse res) throws IOException{

		if(xgContext.isPCorPDA() || xgContext.isWILLCOM()) return true;

		if ( ! conf().isArrowAccessNoDeviceID() && xgContext.getDeviceID() == null) return false;
		
		int ret = xgContext.checkAccess(req);
		if(ret == 0) return true;
		else if (ret == 1) return false;
		else if (ret == 2) return true;

		return false;

	}

	/**
	 * Logs code 7 with the command and remote address joined by a space, then shows
	 * INVALID_ACCOUNT with a link back to the login page.
	 */
	private void showInvalidAccountErrorPage(HttpServletRequest req,
			HttpServletResponse res,
			String  command,
			XGateContext xgContext,
			String subscriber_id) throws IOException {
		new LogFormatter("[Mail] ERROR", 7, subscriber_id, 0, new StringBuffer(String.valueOf(command)).append(" ").append(req.getRemoteAddr()).toString()).info();

		if (conf().isCustomerTokyoGas()) {
			xgContext.showError4(res, getResourceString("INVALID_ACCOUNT"), xgate().getLoginPageURL(req,xgContext), 7, conf());
		} else {
			xgContext.showError(res, getResourceString("INVALID_ACCOUNT"), xgate().getLoginPageURL(req,xgContext), 7);
		}
	}

	/**
	 * Links to the context path plus "/xGate" with cmd=SIGNON_ENTRY and user set to the keycode
	 * encrypted with the subscriber id, adding palm=yes for PDAs. The separator comes from the
	 * writer's getAmp.
	 */
	private void showChangePasswordPage(HttpServletRequest req,
			HttpServletResponse res,
			XGateContext xgContext, String keycode) throws IOException, GeneralSecurityException {
		GateAccount account = xgContext.getAccount();
		String userConfigServletPath = new StringBuffer(req.getContextPath()).append("/xGate").toString();
		URLString url = new URLString(userConfigServletPath).add("cmd", "SIGNON_ENTRY")
		.add("user", CipherHelper.encrypt(keycode, account.getSubID(), 1));

		if (xgContext.isPDA()) url.add("palm", "yes");

		xgContext.setLocale(xgate().getUserLocale(account.getLanguage()));
		xgContext.showInformation(res, xgate().getResourceString(account.getLanguage(), "CHANGE_PASSWORD"),
				url.toString(xgContext.getWriter().getAmp()));
	}

	/**
	 * Builds the same link as showChangePasswordPage; only the APPROVE_DES3 message differs.
	 */
	private void showChangeOldStylePasswordPage(HttpServletRequest req,
			HttpServletResponse res,
			XGateContext xgContext, String keycode) throws IOException, GeneralSecurityException {
		GateAccount account = xgContext.getAccount();
		String userConfigServletPath = new StringBuffer(req.getContextPath()).append("/xGate").toString();
		URLString url = new URLString(userConfigServletPath).add("cmd", "SIGNON_ENTRY")
		.add("user", CipherHelper.encrypt(keycode, account.getSubID(), 1));

		if (xgContext.isPDA()) url.add("palm", "yes");

		xgContext.setLocale(xgate().getUserLocale(account.getLanguage()));
		xgContext.showInformation(res, xgate().getResourceString(account.getLanguage(), "APPROVE_DES3"),
				url.toString(xgContext.getWriter().getAmp()));
	}

	/**
	 * Port falls back to the default server's port when it is 0 or the host is missing, so a
	 * custom port is dropped without a host. E.g. empty host with port 143 uses the default host
	 * and the default port. An IOException is logged and gives false; an XGateException
	 * propagates.
	 */
	private boolean connect(XGateContext xgContext, String keycode) throws XGateException {
		MailerContext context = xgContext.getMailerContext();
		GateAccount account = xgContext.getAccount();
		String hostName = account.getImapHostName();
		int port = account.getImapPort();

		if (port == 0 || hostName == null || hostName.length() == 0) {
			port = conf().getDefaultMailServer().getPort();
		}
		if (hostName == null || hostName.length() == 0) {
			hostName = conf().getDefaultMailServer().getHostName();
		}

		// socket_timeout is in seconds, e.g. the default 30 gives 30000 ms.
		context.setSoTimeout(conf().getInteger("socket_timeout", 30) * 1000);

		try {
			context.login(new InetHost(hostName, port), account.getPassword(keycode));
		}
		catch(IOException ioe) {
			Logger.error(ioe);
			return false;
		}

		context.setSearchCharset(conf().get("imap_search_charset"));
		setFilter(xgContext);

		return true;
	}

	/**
	 * The message is localized to the account's language, so the account must already be set on
	 * the context, as it is before connect runs.
	 */
	private void showLoginFailErrorPage(HttpServletRequest req, HttpServletResponse res, XGateContext terminal) throws IOException {
		GateAccount account = terminal.getAccount();
		if (conf().isCustomerTokyoGas()) {
			terminal.showError4(res, xgate().getResourceString(account.getLanguage(), "LOGIN_FAILED"), xgate().getLoginPageURL(req, terminal), conf());
		} else {
			terminal.showError(res, xgate().getResourceString(account.getLanguage(), "LOGIN_FAILED"), xgate().getLoginPageURL(req, terminal));
		}
	}

	/**
	 * Installs the account filter only when the account uses one, and enables filtering only on
	 * non-PC terminals.
	 */
	private void setFilter(XGateContext xgContext) {
		MailerContext context = xgContext.getMailerContext();
		GateAccount account = xgContext.getAccount();
		context.setFilter(account.isUseFilter() ? account.getFilter() : null);
		context.enableFilter(! xgContext.isPC());
	}

	/**
	 * Applies only when the context authenticates by device id. Both values must then be non-empty
	 * and exactly equal.
	 */
	private boolean checkDeviceID(String subscriber_id,XGateContext xgContext) {
		if(! xgContext.isAuthenticateByDeviceID()) return true;
		if(Text.isEmpty(subscriber_id) || Text.isEmpty(xgContext.getDeviceID())) return false;
		return xgContext.getDeviceID().equals(subscriber_id);
	}


	private void showLockedAccountErrorPage(HttpServletRequest req, HttpServletResponse res, XGateContext terminal) throws IOException {
		GateAccount account = terminal.getAccount();
		terminal.showError(res, xgate().getResourceString(account.getLanguage(), "LOCKED_ACCOUNT"), xgate().getLoginPageURL(req, terminal));
	}

	/**
	 * Does nothing until the fault limit is reached. It then records the lock time, saves the
	 * account and searches accounts, within the account's group when a group manager exists. The
	 * mail addresses of every result with a user level above 0 are collected.
	 */
	private void notifyAccountLock(XGateContext xgContext, GateAccount account) {
		if (account.isAccountLocked(conf().getLoginFaultLimit()) == false) return;

		Logger.info(new StringBuffer("The user account was locked. ")
		.append(account.getSubID()).append(" failed ")
		.append(account.getFaultCount()).append(" times.").toString());

		Date day = new Date();
		account.setLockedTime(day.getTime());

		Vector receipts = new Vector();		
		GateAccount[] search = null;
		String group = "";

		try {
			modifyAccount(account);

			if (xgate().getGroupManager() == null) {
				search = xgate().getAccountManager().searchAccount("");
			} else {
				search = xgate().getAccountManager().searchAccount("", account.getGroupNo());
			}

			if (search != null && search.length > 0) {
				for (int i = 0; i < search.length; i++) {
					if (search[i].getUserLevel() > 0) receipts.add(search[i].getMailAddress());
				}
			}

			if (xgate().getGroupManager() != null) {
				// Group numbers of 99999 and up are named with the MANAGER resource instead of a
				// group lookup.
				if (account.getGroupNo() >= 99999) {
					group = xgate().getResourceString(account.getLanguage(), "MANAGER");
				} else {
					group = xgate().getGroupManager().getGroup(account.getGroupNo()).getName();
				}
			}
		} catch (NamingException ne) {
			Logger.error(ne);
		} catch (ServletException se) {
			Logger.error(se);
		} catch (IOException ioe) {
			Logger.error(ioe);
		}

		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		// Placeholder and value pairs for makeMailText; the recipients are joined with commas for
		// %%address%%.
		String[][] tags = new String[][] {
				{"%%address%%", StringUtils.join(receipts.toArray(), ",")},
				{"%%from%%", conf().getSignonFrom()},
				{"%%subject%%", conf().getAccontLockSubject()},
				{"%%date%%", MimeHeader.getDate()},
				{"%%product%%", conf().getApplicationName()},
				{"%%user%%", account.getCellularPhoneNumber()},
				{"%%device%%", account.getSubID()},
				{"%%group%%", group},
				{"%%mail%%", account.getMailAddress()},
				{"%%time%%", df.format(day)},
		};
		// Copies the Vector into the String[] that Smtp.setReceipts takes.
		String[] to = new String[receipts.size()];
		for (int i = 0; i < receipts.size(); i++) {
			to[i] = (String) receipts.get(i);
		}

		if (! sendMail(to, makeMailText(xgate().getResourceManager().getAccountLockOnMessageFilePath(), tags))) {
			Logger.error(new StringBuffer(String.valueOf(account.getSubID()))
			.append(" was locked. It failed in the transmission of mail to manager ")
			.append(receipts.toString())
			.append(" of the group.").toString());
		}
	}

	/**
	 * Increments the count, saves it at once, then logs the new total.
	 */
	private void incrementFaultCount(GateAccount account) throws IOException, ServletException {
		if (conf().getLoginFaultLimit() == 0) return;

		account.incrementFalutCount();

		modifyAccount(account);

		Logger.debug(new StringBuffer("The frequency that fails in login has been increased. ")
		.append(account.getSubID()).append(" failed ")
		.append(account.getFaultCount()).append(" times.").toString());
	}

	/**
	 * Loads the stored record by subscriber id as the old account and passes both records to the
	 * account manager. A NamingException becomes a ServletException.
	 */
	private void modifyAccount(GateAccount account) throws IOException, ServletException {
		try {
			GateAccount old_account = xgate().getAccountManager().getAccountFromSubID(account.getSubID());
			xgate().getAccountManager().modifyAccount(old_account, account);
		} catch (NamingException ne) {
			throw new ServletException(ne);
		}
	}

	/**
	 * Reads the template as MS932 and, on each line, replaces only the first occurrence of each
	 * tag, in array order. Lines are joined with CRLF. E.g. "To: %%address%%" becomes "To:
	 * a@x,b@x". A second %%user%% on the same line stays as it is. A null value appends "null".
	 * Any exception returns "", which sendMail treats as failure.
	 */
	private String makeMailText(String filename, String[][] tags) {
		Logger.trace(new StringBuffer("makeMailText : ").append(filename).toString());

		try {
			String line, left, right;
			int pos;
			StringBuffer sb = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "MS932"));

			while((line = in.readLine()) != null) {
				for(int n = 0; n < tags.length; n++) {
					pos = line.indexOf(tags[n][0]);
					if (pos >= 0) {
						left = line.substring(0, pos);
						right = line.substring(pos + tags[n][0].length());
						line = new StringBuffer(left).append(tags[n][1]).append(right).toString();
					}
				}

				sb.append(new StringBuffer(line).append("\r\n").toString());
			}

			Logger.debug(sb.toString());

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * An empty message returns false without connecting. SMTP auth is set only when configured,
	 * and the FQDN only when it is non-blank after trimming. The text is sent as JIS bytes.
	 * Conversion, connect or send failures return false. close always runs, and its errors are
	 * ignored.
	 */
	private boolean sendMail(String[] receipts, String msg) {
		if (Text.isEmpty(msg)) return false;

		Smtp smtp = new Smtp();

		if (conf().isUseSmtpauthGateadmin()) {
			smtp.setSmtpauth(conf().getSmtpauthUserid(), conf().getSmtpauthPassword());
		}

		smtp.setHostname(conf().getSignonSmtp());
		smtp.setPort(conf().getSignonSmtpPort());
		
		String _fqdn = conf().getSignonFqdn();
		if (_fqdn != null && _fqdn.trim().length() > 0 ) {
			smtp.setFqdn(_fqdn.trim());
		}		

		smtp.setFrom(conf().getSignonFrom());
		smtp.setReceipts(receipts);

		try {
			smtp.setMessage(new ByteArrayInputStream(Smtp.simpleConvert(msg, "JIS")));
		} catch (Exception e) {
			return false;
		}

		try {
			smtp.connect();
			smtp.sendMessage();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				smtp.close();
			} catch (Exception e) {
			}
		}

		return true;
	}
}
