/*
 * Handles sending a composed message for three kinds of terminal: PC, PDA, and every other
 * terminal, which falls into the last branch. executeImpl reads the terminal type from the
 * session's XGateContext and then gets the message. PC messages are rebuilt from the request, PDA
 * messages are the session's composing message refilled from the request, and other terminals use
 * the session's composing message as it is. It routes the cancel, find and address-book buttons to
 * other command names and saves the outbox preference. It then hands the mail to one of the
 * postMessage paths. Those paths set From and X-Mailer, merge To, Cc and Bcc into one recipient
 * array, and send it over SMTP through MessageTransmitter. They can also append a copy to the
 * outbox folder, and they render a result page; after a successful reply, the source message's
 * flags are updated.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.MessageTransmitter;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.SmtpException;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.MailerContextNotSupportedException;
import jp.co.pellarex.xgate.ProductKey;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.MessageBodyVisitor;
import jp.co.pellarex.xgate.web.WebInputChecker;

public class SendMessageAction
	extends AuthenticateStateCommandAction {
	public SendMessageAction() {
	}   

	/**
	 * @param req
	 *            リクエスト
	 * @param res
	 * @throws IOException
	 * @throws CommandProcessException
	 */
	public String executeImpl(
		HttpServletRequest req,
		HttpServletResponse res)
		throws IOException, CommandProcessException {      		
		//-- IMAP4コマンド処理・・・APPEND のレスポンスが流れる可能性あり
		HttpSession session = req.getSession();
		// Every branch either returns null after writing an error, information or form page
		// itself, or returns a command name (SHOW_TITLE, MAIL_ADDRESS_SEARCH_ENTRY,
		// SHOW_ADDRESSBOOK) so that another command renders instead; invalid or empty addresses in
		// some branches throw CommandProcessException.
		XGateContext xgContext = XGateContext.getInstance(session);
		MailerContext context = xgContext.getMailerContext();
		GateAccount account = xgContext.getAccount();

		if (xgContext.isPC()) {
			// PC forms carry the whole message in the request, so it is rebuilt on each submit; a
			// null result ends the request with the INVALID_ITEM error page before any button is
			// looked at.
			SimpleMessage mail = ComposeMessage.getMailItem(this.xgate(), req);
			MessageUid uid = Utils.getUID(req);
			if (mail == null) {
				xgContext.showErrorID(res, "INVALID_ITEM");
				return null;
			}

			//-- アドレス変換
			this.xgate().getAddressBook(session).replaceMailAddress(mail);

			//-- 不正メールアドレスのチェック
			Vector list = (Vector) mail.getTo().clone();
			// Address book replacement has already run, so each To entry is checked in its
			// replaced form. The loop walks a clone of the list, and the first invalid address
			// throws. The acmd=DETAIL parameter decides whether the redirect target keeps the
			// detail mode of the entry form.
			for (int i = 0; i < list.size(); i++) {
				if (WebInputChecker.isInvalidMailAddress((String) list.get(i),
					this.getServlet())) {
					if ("DETAIL".equals(req.getParameter("acmd"))) {
						throw new CommandProcessException("SEND_INVALID_TO",
							"SEND_MESSAGE_ENTRY&acmd=DETAIL", 405);

					} else {
						throw new CommandProcessException("SEND_INVALID_TO",
							"SEND_MESSAGE_ENTRY", 405);
					}

				}

			}

			// Cc and Bcc are checked the same way, and only the error key and code differ (406 for
			// Cc, 407 for Bcc). Because To, Cc and Bcc are checked in that order, the first bad
			// field in that order is the one reported.
			list = (Vector) mail.getCc().clone();
			for (int i = 0; i < list.size(); i++) {
				if (WebInputChecker.isInvalidMailAddress((String) list.get(i),
					this.getServlet())) {
					if ("DETAIL".equals(req.getParameter("acmd"))) {
						throw new CommandProcessException("SEND_INVALID_CC",
							"SEND_MESSAGE_ENTRY&acmd=DETAIL", 406);

					} else {
						throw new CommandProcessException("SEND_INVALID_CC",
							"SEND_MESSAGE_ENTRY", 406);
					}

				}

			}

			list = (Vector) mail.getBcc().clone();
			for (int i = 0; i < list.size(); i++) {
				if (WebInputChecker.isInvalidMailAddress((String) list.get(i),
					this.getServlet())) {
					if ("DETAIL".equals(req.getParameter("acmd"))) {
						throw new CommandProcessException("SEND_INVALID_BCC",
							"SEND_MESSAGE_ENTRY&acmd=DETAIL", 407);

					} else {
						throw new CommandProcessException("SEND_INVALID_BCC",
							"SEND_MESSAGE_ENTRY", 407);
					}

				}

			}

			//-- ボタンごとの処理
			String action = req.getParameter("submit");
			// The submit value is the label of the pressed button, so it is compared with the
			// localized resource strings and not with a fixed key; the comparison ignores case, so
			// a label Cancel also matches cancel.
			String b_cancel = this.getResourceString(xgContext,
						"BUTTON_CANCEL");
			String b_find = this.getResourceString(xgContext, "BUTTON_FIND");
			if (!Text.isEmpty(action)) {
				if (action.equalsIgnoreCase(b_cancel)) {
					// キャンセルボタン
					return "SHOW_TITLE";
				}

				// Find redirects only when LDAP is enabled; otherwise the request continues past
				// this block and goes on to the send steps below.
				if (action.equalsIgnoreCase(b_find)) {
					if (this.xgate().isUseLdap()) {
						// 選択アドレス検索ボタン
						return "MAIL_ADDRESS_SEARCH_ENTRY";
					}

				}

			}

			// Saved before the empty-To check, so the outbox choice is stored even when the send
			// is then refused.
			this.saveStoreOutboxOption(req, account);

			// Checked after the button handling, so cancel and find still work on a form that has
			// no recipients yet.
			if (mail.getToSize() == 0) {
				xgContext.showErrorID(res, "MAIL_EMPTY_ADDRESS",
					uid, "SEND_MESSAGE_ENTRY");
				return null;
			}			

			boolean sent = this.postMessagePC(mail, req, res, xgContext);
			// sent is true only when the transmit step inside the five-argument postMessage
			// completed, so the source message's flags change only after a successful reply.
			if (sent && mail.isReplyMessage()) {
				context.modifyFlags(mail.getReplySourceUID(), true,
					16);
			}

			return null;
		}else{

			// The recipient lists are cleared before getSendValue reads them again from the
			// request. The session's composing message keeps its other state, such as the reply
			// source UID, while To, Cc and Bcc reflect only this submission.
			if (xgContext.isPDA()) {
				SimpleMessage mail = this.getComposingMessage(session);
				mail.eraseTo();
				mail.eraseCc();
				mail.eraseBcc();
				this.getSendValue(req, mail,
					xgContext.getInputCharset());

				String action = req.getParameter("submit");
				String b_cancel = this.getResourceString(xgContext,
							"BUTTON_CANCEL");
				String b_find = this.getResourceString(xgContext,
							"BUTTON_FIND");
				String b_addressbook =
					this.getResourceString(xgContext, "BUTTON_ADDRESSBOOK");

				// The three submit parameters are checked in order: submit, then submit_cc, then
				// submit_bcc. Only the first non-empty one is examined. The cc_bcc session
				// attribute records which one was used, as null, cc or bcc.
				if (!Text.isEmpty(action)) {
					req.getSession().setAttribute("cc_bcc", null);
					if (action.equalsIgnoreCase(b_cancel)) {
						// キャンセルボタン
						return "SHOW_TITLE";
					}

					if (action.equalsIgnoreCase(b_find)) {
						if (this.xgate().isUseLdap()) {
							// 選択アドレス検索ボタン
							return "MAIL_ADDRESS_SEARCH_ENTRY";
						}

					}

					// The request's page parameter is passed on as a request attribute for the
					// address book command.
					if (action.equalsIgnoreCase(b_addressbook)) {
						req
							.setAttribute("page", req
								.getParameter("page"));

						return "SHOW_ADDRESSBOOK";
					}

				} else if (!Text.isEmpty(req
					.getParameter("submit_cc"))) {
					req.getSession().setAttribute("cc_bcc", "cc");
					action = req.getParameter("submit_cc");
					if (action.equalsIgnoreCase(b_cancel)) {
						// キャンセルボタン
						return "SHOW_TITLE";
					}

					if (action.equalsIgnoreCase(b_find)) {
						if (this.xgate().isUseLdap()) {
							// 選択アドレス検索ボタン
							return "MAIL_ADDRESS_SEARCH_ENTRY";
						}

					}

					if (action.equalsIgnoreCase(b_addressbook)) {
						req
							.setAttribute("page", req
								.getParameter("page"));

						return "SHOW_ADDRESSBOOK";
					}

				} else if (!Text.isEmpty(req
					.getParameter("submit_bcc"))) {
					req.getSession().setAttribute("cc_bcc", "bcc");
					action = req.getParameter("submit_bcc");
					if (action.equalsIgnoreCase(b_cancel)) {
						// キャンセルボタン
						return "SHOW_TITLE";
					}

					if (action.equalsIgnoreCase(b_find)) {
						if (this.xgate().isUseLdap()) {
							// 選択アドレス検索ボタン
							return "MAIL_ADDRESS_SEARCH_ENTRY";
						}

					}

					if (action.equalsIgnoreCase(b_addressbook)) {
						req
							.setAttribute("page", req
								.getParameter("page"));

						return "SHOW_ADDRESSBOOK";
					}

				}

				this.saveStoreOutboxOption(req, account);

				// Quoting is on only when the quote parameter is exactly on; any other value, or
				// no value, turns it off.
				mail.setIsTextInclude("on".equals(
					req.getParameter("quote")));

				// Quoting appends the source message's body after a platform line separator.
				// MessageBodyVisitor renders that body with the account's reply quote string.
				// Forwarding as an attachment applies only when quoting is off.
				if (mail.isTextInclude()) {
					MessageUid uid = mail.getReplySourceUID();
					MimeContent message =
						xgContext.getMailerContext().getMessage(
							uid, true);
					MessageBodyVisitor visitor =
						new MessageBodyVisitor(xgContext
							.getAccount()
							.getReplyQuoteString(),
							100);
					message.accept(visitor, 0);
					mail.setMessage(mail.getBodyText()
						+ System.getProperty("line.separator")
						+ visitor.getText());

				} else if (mail.isTransMessage()) {
					// The whole source message is fetched by UID as raw bytes and attached
					// unchanged.
					MessageUid uid = mail.getReplySourceUID();
					byte[] fwd_message =
						context.getEntireMessage(uid);
					mail.setAttachMessage(fwd_message);
				}

				// Unlike the PC branch, which passes the UID and SEND_MESSAGE_ENTRY, the PDA error
				// page links back to command SMM.
				if (mail.getToSize() == 0) {
					xgContext.showErrorID(res, "MAIL_EMPTY_ADDRESS",
						"SMM");

					return null;
				}

				if (this.postMessage(mail, req, res, xgContext)) {
					if (mail.isReplyMessage()) {
						context.modifyFlags(mail.getReplySourceUID(),
							true, 16);
					}

					// The session's compose state is cleared only after a successful send, so a
					// failed send leaves the draft in place.
					ComposeMessage.reset(session);
				}

				return null;
			}			

			// Other terminals send the composing message already held in the session, and nothing
			// is copied into it from the request here. An empty To list throws instead of
			// rendering an error page.
			SimpleMessage mail = this.getComposingMessage(session);

			if (mail.getToSize() == 0) {
				throw new CommandProcessException("MAIL_EMPTY_ADDRESS",
					"SMM");
			}

			//-- サイズのチェック
			if (!mail.validateMessageText(
				this.conf().getMaxSendMessageSize())) {
				// Builds the overflow text by replacing %%maxsend%% with the configured limit; for
				// example, a limit of 5000 puts 5000 in place of the tag in the SENDTEXT_OVERFLOW
				// resource.
				String[][] tags =
					{ { "%%maxsend%%",
					  new Integer(
						this.conf().getMaxSendMessageSize()).toString() }};
				String error_msg =
					xgContext.replaceString(
						this.getResourceString(
							xgContext, "SENDTEXT_OVERFLOW"),
						tags);

				MessageUid uid = Utils.getUID(req);
				xgContext.showError(res, error_msg,
					xgContext.getWriter().getMessageDest("MTE", uid));

				return null;
			}

			// Unlike the PC and PDA branches, here the outbox choice is saved only once the size
			// check has passed.
			this.saveStoreOutboxOption(req, account);

			mail.setIsTextInclude("on".equals(req.getParameter("quote")));
			if (mail.isTextInclude()) {
				MessageUid uid = mail.getReplySourceUID();
				MimeContent message = xgContext.getMailerContext().getMessage(uid, true);
				MessageBodyVisitor visitor = new MessageBodyVisitor(xgContext.getAccount()
					.getReplyQuoteString(), 100);
				message.accept(visitor, 0);
				mail.setMessage(mail.getBodyText() + System.getProperty("line.separator")
						+ visitor.getText());

			}

			// This is the same quote-or-forward rule as the PDA branch, written as two separate
			// checks.
			if (mail.isTransMessage() && !mail.isTextInclude()) {
				MessageUid uid = mail.getReplySourceUID();
				byte[] fwd_message = context.getEntireMessage(uid);
				mail.setAttachMessage(fwd_message);
			}

			// 署名附加 //
			if (this.isUseSignature(context)) {
				String sign = req.getParameter("sign");
				if (sign != null) {
					try {
						int signNo = Integer.parseInt(sign);
						if (signNo >= 0 && signNo <= 2) {
							String signature = ShowSignentryAction.getSignature(account.getSignature(signNo));
							if(!Text.isEmpty(signature)){
								//署名が有効なら、ここで本文に結合してしまう
								String body = mail.getBodyText();
								mail.setMessage(body + "\r\n" + signature);
							}
						}
					} catch (NumberFormatException e) {
					}
				}

			}

			if (this.postMessage(mail, req, res, xgContext)) {
				//-- 返信だったら、もとのメールのフラグを更新する
				if (mail.isReplyMessage()) {
					context.modifyFlags(mail.getReplySourceUID(), true,
						16);
				}

				ComposeMessage.reset(session);

			}

			return null;
		}


	}

	/**
	 * Signature support depends only on a customer check made by the mailer context.
	 */
	private boolean isUseSignature(MailerContext context) {
		return context.isCustomerTokyoGas();
	}

	/**
	 * Either store or YES enables outbox storage; any other value, including a missing parameter,
	 * disables it. So a form that omits the field turns the setting off. The account store is
	 * written only when the choice differs from the account, so an unchanged setting causes no
	 * write. The stored account is re-read by sub-ID and modified before the in-memory account is
	 * updated, so a failed write leaves the session value as it was. NamingException is rethrown
	 * as IOException carrying only its message.
	 */
	private void saveStoreOutboxOption(HttpServletRequest req, GateAccount account)
		throws IOException {

		GateAccountManager accountManager =
			this.xgate().getAccountManager();

		// 送信済みBox格納の設定情報
		boolean isStoreOutbox =
			"store".equals(req.getParameter("storeOutbox"))
				|| "YES".equals(req.getParameter("storeOutbox"));

		if (isStoreOutbox != account.isStoreOutbox()) {
			try {
				GateAccount newAccount = accountManager.getAccountFromSubID(account.getSubID());
				newAccount.setIsStoreOutbox(isStoreOutbox);
				accountManager.modifyAccount(account, newAccount);
				account.setIsStoreOutbox(isStoreOutbox);

			} catch (NamingException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	private void getSendValue(HttpServletRequest req, SimpleMessage mail,
		Charset charset) {
		// to is added on every call, even when the request has no to parameter, while cc and bcc
		// are added only when present. Control characters are trimmed from every field except the
		// body text.
		mail.addTo(Text.trimControlChar(req.getParameter("to")));

		if (req.getParameter("cc") != null) {
			mail.addCc(Text.trimControlChar(req
						.getParameter("cc")));
		}

		if (req.getParameter("bcc") != null) {
			mail.addBcc(Text.trimControlChar(req
				.getParameter("bcc")));
		}

		mail.setSubject(Text.trimControlChar(req
			.getParameter("subject")));
		mail.setMessage(req.getParameter("text"));

	}

	/**
	 * Unlike the other two-step send path, this one sets no Reply-To and declares SmtpException
	 * instead of catching it.
	 */
	public boolean postMessagePC(SimpleMessage mail,HttpServletRequest req,HttpServletResponse res,XGateContext terminal)
	throws ImapParseException, SmtpException, IOException {
		mail.setFrom(terminal.getAccount().getFullName(),
				terminal.getAccount().getMailAddress());

		ProductKey license =
			ProductKey
				.getInstance(this.xgate().getResourceManager().getLicenceFilePath());
		// X-Mailer is the configured application name plus a fixed version label, with (on Trial)
		// appended when the licence file holds no valid key.
		String mailer =
			this.conf().getApplicationName() + " V" + "3.7" + " "
				+ "PL6";
        if(!license.isValidKey()){
		    mailer += "(on Trial)";
		}
		mail.setHeader("X-Mailer",mailer);

		//-- CC、BCCを送信するRCPT対象に加える
		Vector tolist = (Vector)mail.getTo().clone();
		// Recipients are merged in To, Cc, Bcc order, and an address already in the list is
		// skipped. For example, To=[a] and Cc=[a, b] give [a, b].
		for (int n = 0; n < mail.getCcSize(); n++) {
			String cc = mail.getCcString(n);
			if (!tolist.contains(cc)) {
				tolist.addElement(cc.trim());
			}

		}

		//-- BCCを送信するRCPT対象に加える
		for (int i = 0; i < mail.getBccSize(); i++) {
			String bcc = mail.getBccString(i);
			if (!tolist.contains(bcc)) {
				tolist.addElement(bcc.trim());
			}

		}

		// This array is the only place where Bcc addresses are passed to the send step.
		String[] receipts = new String[tolist.size()];
		tolist.copyInto(receipts);

		return this.postMessage(req, res, receipts, mail, terminal);
		
	}

	private boolean postMessage(
		SimpleMessage mail,
		HttpServletRequest req,
		HttpServletResponse res,
		XGateContext terminal)
		throws ImapParseException, IOException {

		//-- 送信者を立てる
		mail.setFrom(
			terminal.getAccount().getFullName(),
			terminal.getAccount().getMailAddress());
		// Reply-To comes from the account's reply address; the PC path does not set it.
		mail.setReplyTo(terminal.getAccount().getReplyAddress());

		String mailer =
			this.conf().getApplicationName()
				+ " V"
				+ "3.7"
				+ " " + "PL6";
		ProductKey license =ProductKey.getInstance(this.xgate().getResourceManager().getLicenceFilePath());
		if(!license.isValidKey()){mailer += "(on Trial)";}
		mail.setHeader("X-Mailer",mailer);

		//-- CC、BCCを送信するRCPT対象に加える
		Vector tolist = (Vector)mail.getTo().clone();
		for (int n = 0; n < mail.getCcSize(); n++) {
			String cc = mail.getCcString(n);
			if (!tolist.contains(cc)) {
				tolist.addElement(cc.trim());
			}

		}

		//-- BCCを送信するRCPT対象に加える
		for (int i = 0; i < mail.getBccSize(); i++) {
			String bcc = mail.getBccString(i);
			if (!tolist.contains(bcc)) {
				tolist.addElement(bcc.trim());
			}

		}

		String[] receipts = new String[tolist.size()];
		tolist.copyInto(receipts);
		//-- 送信
		try {
			// SmtpException from the five-argument overload is logged and turned into false, so
			// callers see any failed send as false.
			return this.postMessage(req, res, receipts, mail, terminal);


		} catch (SmtpException e) {
			Logger.error(e);
			return false;
		}

	}

	/**
	 * メッセージを送信する
	 * 
	 * @param req
	 *            リクエスト
	 * @param res
	 * @param receipts
	 *            送信先
	 * @param message
	 *            メッセージ
	 * @param xgContext
	 *            コンテキスト
	 * @return 送信に成功した場合は true、失敗した場合は false
	 */
	private boolean postMessage(
		HttpServletRequest req,
		HttpServletResponse res,
		String[] receipts,
		SimpleMessage message,
		XGateContext xgContext)
		throws ImapParseException, IOException, SmtpException {
		GateWriter writer = xgContext.getWriter();
		GateAccount account = xgContext.getAccount();
		String host = account.getSmtpServer().getHostName();
		InetHost defaultSmtpHost = this.conf().getDefaultSmtpServer();
		int port = account.getSmtpServer().getPort();
		// When the account has no SMTP host, the default server's port is used even if the account
		// sets its own port, so host and port come from the same server. For example, an empty
		// host with port 2525 gives the default host and default port, while a set host with port
		// 0 gives that host with the default port.
		if (port == 0 || host == null || host.length() == 0) {
			//-- SMTPのポートの指定がないときはデフォルトを使う
			port = defaultSmtpHost.getPort();
		}

		if (host == null || host.length() == 0) {
			//-- SMTPのホストが指定されてないときは SMTPデフォルト指定
			host = defaultSmtpHost.getHostName();
		}

		// The FQDN falls back to the configured default when the account has none.
		String fqdn = account.getFqdn();
		if (fqdn == null || fqdn.length() == 0) {
			//-- SMTPにHELOで送信するFQDN指定がないときは デフォルトのFQDNを使う
			fqdn = this.conf().getFqdn();
		}

		Logger.debug("sendmessage:to=" + message.getTo());
		Logger.debug("sendmessage:body=" + message.getBodyText());
		//-- 送信
		MessageTransmitter mt =
			MessageTransmitter.getInstance("smtp");
		mt.setFqdn(fqdn);
		mt.setFrom(account.getMailAddress());
		mt.setHost(new InetHost(host, port));
		mt.setUserid(account.getLoginName());
		mt.setPassword(account.getPassword());
		try {
			String body = message.getBodyText();
			if(body.length() == 0){
				message.setMessage(" ");// 空の本文は空白1文字にする
			}
			mt.send(receipts, message);
			// Storage follows a completed send and uses the account flag that
			// saveStoreOutboxOption may have just updated; a storage failure does not change the
			// true result.
			if (account.isStoreOutbox()) {
				//-- 設定でメッセージを保存しているのでローカルに格納
				MailerContext ctx = xgContext.getMailerContext();
				try {
					this.storeToOutbox(ctx, message, req);
				} catch (Exception e) {
					//-- 送信は完了しているので格納の失敗はログに残すのみ
					Logger.error(e);
				}
			}

			// The information page links to command ST with the reply source UID.
			xgContext.showInformation(res, this
				.getResourceString("MAIL_SEND_FINISH"), writer
				.getMessageDest("ST", message
					.getReplySourceUID()));

			return true;

		} catch (Exception e) {
			// Any exception during sending is shown as the MAIL_SEND_ERROR text followed by the
			// exception message, with a link back to SMM, and is reported as false.
			Logger.error(e);
			String msg =
				new String(this.getResourceString(xgContext, "MAIL_SEND_ERROR")
					+ " : "
					+ e.getMessage());
			xgContext.showError(res, msg, new XGateCommand("SMM"));
			return false;
		}
	}

	/**
	 * 送信済みボックスにて格納する。
	 * 
	 * @param ctx
	 *            メーラコンテキスト
	 * @param message
	 *            メッセージ
	 * @param req
	 *            リクエスト
	 */
	private void storeToOutbox(MailerContext ctx, SimpleMessage message, HttpServletRequest req)
		throws MailerContextNotSupportedException, IOException {
		// The outbox folder is created on first use. The copy is built after sending, so it
		// includes the From and X-Mailer headers and any space-filled body set during the send.
		HttpSession session = req.getSession();
		String outbox = ctx.getOutboxName();
		if (!ctx.isMailboxExist(outbox)) {
			ctx.createMailbox(outbox);
			//-- メールボックスリストをクリア、再生成させる
			session.removeAttribute("MailBox");
		}

		//-- 送信項目の格納
		ctx.appendMessage(outbox, message.build(), 2);
	}
}
