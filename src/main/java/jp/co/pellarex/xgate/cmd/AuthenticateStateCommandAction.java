/*
 * Base for commands that need an established session. execute locks the session, runs prepareExec,
 * and only then runs the subclass command through super.execute. prepareExec restores the session
 * context and logs the command. It then applies the access filter and the per-device host ACL, and
 * sets the base URL, header search and mailbox names through static setters. If a check fails, it
 * writes the response itself and returns false, so execute returns null. The other helpers resolve
 * folder aliases, confirm that a message still exists and fetch session data, throwing
 * CommandProcessException codes that lead back to the top page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.ACLBadFormatException;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.FilterCondition;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.LogFormatter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.SearchCondition;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.core.XGateContextNotFoundException;
import jp.co.pellarex.xgate.page.TimeoutErrorPage;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.MailboxHelper;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.MailboxTreeItem;

abstract public class AuthenticateStateCommandAction extends CommandAction {
	public AuthenticateStateCommandAction() {
	}

	/**
	 * The method lock serializes every request passing through this action object. The session
	 * lock additionally serializes against other code that locks the same session object.
	 */
	public synchronized String execute(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException, CommandProcessException, MessageNotFoundException {
		HttpSession session = req.getSession();
		synchronized (session) {
			if (!prepareExec(req, res)) {
				return null;
			}
			return super.execute(req, res);
		}
	}
	protected boolean prepareExec(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		// セッションチェック
		HttpSession session = req.getSession();
		XGateContext xgContext = null;
		try {
			// If the session holds no context, the timeout page is written and the command does
			// not run.
			xgContext = XGateContext.getInstance(session);
			xgContext.init(res);
		}
		catch (XGateContextNotFoundException e) {
			new TimeoutErrorPage(xgate()).show(req, res);
			return false;
		}
		GateAccount account = xgContext.getAccount();
		// ログ
		new LogFormatter(
			"[Mail] CMD",
			account.getSubID(),
			account.getGroupNo(),
			new StringBuffer()
				.append(getCommand())
				.append(" ")
				.append(req.getRemoteAddr())
				.toString())
			.info();
		// アクセスフィルタ
		if (!xgate().testAccessFilter(account, xgContext)) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}
		// 端末チェック
		try {
			// A malformed ACL is raised as a ServletException rather than treated as a denial.
			if (!checkIsAllowAccessRemoteHost(xgContext, req, res)) {
				return false;
			}
		}
		catch (ACLBadFormatException e1) {
			throw new ServletException(e1);
		}
		// 端末特性の設定
		GateWriter writer = xgContext.getWriter();
		writer.setBaseURL(Utils.getApplicationRootURL(req));
		// ヘッダの設定
		boolean isHeader = conf().getBoolean("search_header", true);
		// These setters are static, so the values are shared across sessions and reflect the most
		// recently prepared request.
		FilterCondition.setSearchHeader(isHeader);
		// メールボックス関係
		MailboxTreeItem.setInboxDisplayName(conf().getInboxDisplayName());
		MailboxTreeItem.setTrashDisplayName(conf().getTrashDisplayName());
		MailboxTreeItem.setOutboxDisplayName(conf().getOutboxDisplayName());
		MailerContext ct = xgContext.getMailerContext();
		MailboxTreeItem.setTrashName(ct.getTrashName());
		MailboxTreeItem.setOutboxName(ct.getOutboxName());
		return true;
	}
	protected final XGate xgate() {
		return (XGate)getServlet();
	}

	private boolean checkIsAllowAccessRemoteHost(XGateContext terminal, HttpServletRequest req, HttpServletResponse res)
		throws ACLBadFormatException, IOException {
		// The ACL entry checked is "device_" plus the terminal type name. A request from the
		// server's own host address passes even when denied; any other denied request is logged
		// and shown a forbidden error page.
		if (!xgate().getACL().isAllow("device_" + terminal.getTypename(), req.getRemoteAddr())) {
			//例外
			InetAddress localHost = InetAddress.getLocalHost();
			if (!req.getRemoteAddr().equals(localHost.getHostAddress())) {
				new LogFormatter("[Mail] ACCESS_DENY", "", 0, req.getRemoteAddr()).info();
				terminal.showError(
					res,
					getResourceString("SC_FORBIDDEN"),
					8);

				return false;
			}
		}
		return true;
	}
	protected String getResourceString(XGateContext terminal, String key) {
		return xgate().getResourceString(terminal.getLanguage(), key);
	}
	/**
	 * Every CommandProcessException in this class uses this value as its return target.
	 */
	protected String getToppageCommandID() {
		return (conf().isShowPotal()) ? "SP" : "ST";
	}

	protected void checkUid(MessageUid uid) throws CommandProcessException {
		if (!MessageUid.validate(uid)) {
			throw new CommandProcessException("INVALID_ITEM", getToppageCommandID());
		}
	}
	// delete
	protected void checkCanDelete(MessageUid uid, XGateContext terminal)
		throws CommandProcessException {
		// Read-only is checked before existence, so a read-only mailbox reports MAILBOX_READONLY
		// even when the message is missing.
		if (terminal.getMailerContext().isMailboxReadOnly()) {
			throw new CommandProcessException("MAILBOX_READONLY", getToppageCommandID());
		}
		checkMessageExistance(uid, terminal);
	}
	protected void checkCanDelete(XGateContext terminal) throws CommandProcessException {
		if (terminal.getMailerContext().isMailboxReadOnly()) {
			throw new CommandProcessException("MAILBOX_READONLY", getToppageCommandID());
		}
	}
	protected void checkMessageExistance(MessageUid uid, XGateContext terminal)
		throws CommandProcessException {
		checkUid(uid);
		// 存在チェック
		Long luid = terminal.getMailerContext().getMessageNumberFromUid(uid);
		if (luid == null) {
			Logger.trace("(isMessageAlive)luid == null");
			throw new CommandProcessException("MAIL_NOBODY", getToppageCommandID());
		}
		// 残っているか
		Integer flags = terminal.getMailerContext().getMessageFlags(uid);
		// Missing flags, or flags with the lowest bit set, count as a deleted message, just like
		// an unknown UID.
		if (flags == null || (flags.intValue() & 1) > 0) {
			Logger.trace("(isMessageAlive)message deleted");
			throw new CommandProcessException("MAIL_NOBODY", getToppageCommandID());
		}
	}

	// ---------------------------------------------------------------
	// エイリアス
	// ---------------------------------------------------------------
	protected final String getFolder(HttpServletRequest req) throws CommandProcessException {
		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);
		// The folder may be "inbox" in any case, the exact trash name, or a 1-based alias index.
		// For example, folder=2 returns alias entry 1 when at least two aliases exist; 0 or an
		// index above the alias count gives null.
		String folder = req.getParameter("folder");
		if (folder == null || folder.trim().length() == 0) {
			return null;
		}
		String trash = terminal.getMailerContext().getTrashName();
		if (folder.equalsIgnoreCase("inbox")) {
			return "inbox";
		}
		else if (!Text.isEmpty(trash) && folder.equals(trash)) {
			return trash;
		}
		else {
			int size = terminal.getAccount().getAliasSize();
			int index = Text.parseInt(folder, 0);
			if (index == 0 || index > size) {
				return null;
			}
			else {
				return terminal.getAccount().getMailboxFromAlias(index - 1);
			}
		}
	}
	/**
	 * The inverse of getFolder: it returns "inbox", the trash name, or the 1-based alias index as
	 * text. It returns an empty string when the mailbox matches none of these.
	 */
	protected final String getAliasIndex(MailerContext context) {
		Mailbox mbox = context.getMailbox();
		if (mbox.isInbox()) {
			return "inbox";
		}
		String mailbox = mbox.getName();
		String trash = context.getTrashName();
		if (!Text.isEmpty(trash) && mailbox.equals(trash)) {
			return trash;
		}
		GateAccount account = context.getAccount();
		int size = account.getAliasSize();
		for (int n = 0; n < size; n++) {
			String value = account.getMailboxFromAlias(n);
			if (value != null && value.equals(mailbox)) {
				return Integer.toString(n + 1);
			}
		}
		// not found
		return "";
	}

	/**
	 * The open mailbox is closed without expunge and search mode is left before the new mailbox is
	 * selected. The return value is the result of select.
	 */
	protected boolean changeMailbox(String mailbox, MailerContext context) {
		if (context.isSelected()) {
			context.closeMailboxNoExpunge();
		}
		context.leaveSearchMode();
		return context.select(MailboxHelper.create(mailbox, context, conf()));
	}
	// 作成中のメール
	public SimpleMessage getComposingMessage(HttpSession session)
		throws IOException, CommandProcessException {
		SimpleMessage mail = ComposeMessage.getMailItem(session);
		if (mail == null) {
			throw new CommandProcessException("MAIL_NODATA", getToppageCommandID());
		}
		return mail;
	}
	// 検索条件
	protected SearchCondition getSearchCondition(HttpSession session)
		throws CommandProcessException {
		// Fails with SEARCH_NODATA when no search has been stored in the session.
		SearchCondition item = (SearchCondition) session.getAttribute("SearchItem");
		if (item == null) {
			throw new CommandProcessException("SEARCH_NODATA", getToppageCommandID());
		}
		return item;
	}
}
