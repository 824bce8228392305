/*
 * Builds a reply draft for the message whose UID is in the request and shows the compose form.
 * After checking that the message exists, it fills the subject, reference headers, source UID and
 * recipients from the original envelope. isReplyAll, which subclasses override, decides whether
 * the original To and Cc become Cc. PC terminals get the original body quoted into the draft,
 * while other terminals get the configured BCC instead. Each branch renders its own form page, so
 * the method returns null.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;
import jp.co.pellarex.xgate.page.PCComposeMessageFormPage;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.MessageBodyVisitor;

/**
 * メッセージの返信作成画面を表示<br>
 * 選択されたメッセージの差出人(Reply-To)宛の返信作成画面を表示する。<br>
 * 全員への返信は ReplyMessageAllEntryAction。
 */
public class ReplyMessageEntryAction extends AuthenticateStateCommandAction {

	/** 全員に返信する場合 true */
	protected boolean isReplyAll() {
		// Default for a plain reply, which addresses only the sender.
		return false;
	}

	/**
	 * @#@$PC,PDA,MOBILE
	 * @return 常にnull
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws CommandProcessException, MessageNotFoundException, IOException {

		XGateContext terminal = XGateContext.getInstance(req.getSession());
		MailerContext context = terminal.getMailerContext();
		GateAccount account = terminal.getAccount();
		MessageUid uid = Utils.getUID(req);

		//選択されたメッセージが存在するか?
		checkMessageExistance(uid, terminal);

		SimpleMessage mail = ComposeMessage.createMailItem(xgate(), req);
		Envelope envelope = context.getEnvelope(uid);

		//Subjectの設定 (返信のマークは重ねない)
		String subject = envelope.getSubject().trim();
		// Only one leading "RE:" of any case is stripped. For example, "RE: meeting" becomes "Re:
		// meeting", while "Re: Re: x" strips to "Re: x" and ends up as "Re: Re: x".
		if (subject.toUpperCase().startsWith("RE:")) {
			subject = subject.substring(3).trim();
		}
		mail.setSubject("Re: " + subject);

		//参照設定 (In-Reply-To, References)
		String id = envelope.getMessageID();
		// Without a Message-ID the draft gets no In-Reply-To or References.
		if (!Text.isEmpty(id)) {
			mail.setReply(id);
			mail.setReferrence(id);
		}
		mail.setReplySourceUID(uid);
		mail.setReplyAll(isReplyAll());

		//宛先はReply-To、無ければFrom
		String from = envelope.getReplyTo();
		// Reply-To wins when it is non-empty, otherwise From is used; the header text may hold
		// several addresses, and each becomes a To recipient.
		MailAddress[] to = MimeHeader.splitMailAddresses(Text.isEmpty(from) ? envelope.getFrom() : from);
		for (int n = 0; n < to.length; n++) {
			mail.addTo(to[n].getAddress(), false);
		}
		//全員に返信: 元のTo・Ccを自分と宛先を除いてCcに
		if (isReplyAll()) {
			// Joining To and Cc with a comma parses both headers in one pass; empty addresses are
			// skipped below.
			MailAddress[] cc = MimeHeader.splitMailAddresses(envelope.getTo() + "," + envelope.getCc());
			for (int n = 0; n < cc.length; n++) {
				String address = cc[n].getAddress();
				// Skips the user's own address (compared ignoring case) and any address already in
				// To, so the sender is not repeated in Cc.
				if (!Text.isEmpty(address) && !address.equalsIgnoreCase(account.getMailAddress())
					&& !mail.getTo().contains(address)) {
					mail.addCc(address, false);
				}
			}
		}

		if (terminal.isPC()) {
			//元メールの本文を引用符付きで本文に
			MimeContent message = context.getMessage(uid, true);
			// The visitor walks the full MIME message and collects its body text using the
			// account's reply quote string.
			MessageBodyVisitor visitor = new MessageBodyVisitor(account.getReplyQuoteString(), 100);
			message.accept(visitor, 0);
			// The leading newline leaves an empty first line above the quoted text.
			mail.setMessage("\n" + visitor.getText());
			new PCComposeMessageFormPage(xgate()).show(mail, req, res, true);
		} else {
			//メッセージBCC送付設定 (引用は送信時に quote で)
			if (account.isSendBcc()) {
				String bcc = account.getBccAddress();
				mail.addBcc(Text.isEmpty(bcc) ? account.getMailAddress() : bcc.trim());
			}
			new ComposeMessageFormPage(xgate()).show(mail, req, res);
		}
		// Both branches have already written the page, so there is no forward.
		return null;
	}
}
