/*
 * Prepares the compose screen for forwarding the message whose UID is in the request. After
 * checking that the message exists, each terminal type rejects messages whose flags are
 * unavailable or have bit 1 set. It then builds a SimpleMessage and fills it through a
 * per-terminal helper with a "FW: " subject, the original Message-ID as reference and the source
 * UID. PC either embeds the original into the "forward_email_header" template or attaches the
 * whole raw message. PDA and mobile add a BCC from the account settings. The compose page is shown
 * only when the helper returns true.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.DateUtil;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;
import jp.co.pellarex.xgate.page.PCComposeMessageFormPage;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.MessageBodyVisitor;

/**
 * Webmailオードメニューのメッセージの転送画面を表示<br>
 *   選択されたメッセージの転送作成画面を表示する。<br>
 *   
 * 
 *
 */
public class TransMessageEntryAction extends AuthenticateStateCommandAction {
	/**
	 * Webmailオードメニューのメッセージの転送作成画面を表示<br>
	 * 現在選択されているメッセージの転送作成画面を表示する。<br>
	 *
	 * @#@$PC,PDA,MOBILE
	 *
	 * @param req     HttpServletRequest
	 * @param res     HttpServletResponse
	 *
	 * @return 常にnull
	 * 
	 * @throws CommandProcessException
	 * @throws MessageNotFoundException
	 * @throws IOException
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws CommandProcessException, MessageNotFoundException, IOException {

		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);
		MailerContext context = terminal.getMailerContext();
		MessageUid uid = Utils.getUID(req);

		//選択されたメッセージが存在するか?
		checkUid(uid);
		checkMessageExistance(uid, terminal);

		//PCの場合
		if (terminal.isPC()) {

			// A null flag value or bit value 1 means no body. PC reports it with an error page
			// linked back to SHOW_TITLE, PDA with an information page, and mobile by throwing
			// CommandProcessException.
			Integer flags = context.getMessageFlags(uid);
			//フラグが取得できないか、本文のないメッセージの場合
			if (flags == null || (flags.intValue() & 1) > 0) {
				terminal.showErrorID(res, "MAIL_NOBODY", "SHOW_TITLE", 100);
				return null;
			}
			SimpleMessage mail = ComposeMessage.createMailItem(xgate(), req);
					
			//メッセージ転送画面表示
			if(setForwardMessageEntry(mail, res, uid, terminal, req)){
				new PCComposeMessageFormPage(xgate()).show(mail, req, res, true);
			}
		//PDAの場合
		} else if(terminal.isPDA()) {
    		Integer flags = context.getMessageFlags(uid);
    		//フラグが取得できないか、本文のないメッセージの場合
    		if (flags == null || (flags.intValue() & 1) > 0) {
                terminal.showInformationID(res,
                                           uid,
                                           "MAIL_NOBODY",
                                           "SHOW_TITLE");
    			return null;
    		}
			SimpleMessage mail = ComposeMessage.createMailItem(xgate(), req);
			// PDA marks the message as a forward here, while mobile does it inside its helper.
			mail.setIsTransMessage();

			//メッセージBCC送付設定
			if(terminal.getAccount().isSendBcc()){
				String bcc_address = terminal.getAccount().getBccAddress();
				if(bcc_address == null || bcc_address.trim().length() == 0)//初期取得時,Addressがnullの場合がある
					mail.addBcc(terminal.getAccount().getMailAddress());
				else
					mail.addBcc(bcc_address.trim());
			}	
			
			//メッセージ転送画面表示
			if(setForwardMessageEntryPDA(mail, res, uid, terminal)){
				new ComposeMessageFormPage(xgate()).show(mail, req, res);
			}
		//MOBILEの場合
		} else {
			Integer flags = context.getMessageFlags(uid);
			//フラグが取得できないか、本文のないメッセージの場合
    		if (flags == null || (flags.intValue() & 1) > 0) {
    			throw new CommandProcessException("MAIL_NOBODY", getToppageCommandID());
    		}
			SimpleMessage mail = ComposeMessage.createMailItem(xgate(), req);

			if(terminal.getAccount().isSendBcc()){
				String bcc_address = terminal.getAccount().getBccAddress();
				if(bcc_address == null || bcc_address.trim().length() == 0)//初期取得時,Addressがnullの場合がある
					mail.addBcc(terminal.getAccount().getMailAddress());
				else
					mail.addBcc(bcc_address.trim());
			}	

			if(setForwardMessageEntryMobile(mail, res, uid, terminal)){
				new ComposeMessageFormPage(xgate()).show(mail, req, res);
			}
		}
		return null;
	}
	/**
	 * 転送するメッセージのエントリ<br>
	 * 転送するメール作成用の:<br>
	 * 　・元メールのエンベロープからSubject・Reference・元メールID(mail)の作成<br>
	 * 　・テンプレート指定時は元メールのヘッダ・本文から本文の作成、それ以外は元メールを添付<br>
	 *     　⇒転送メール作成画面で使う<br>
	 * @param mail 元メール(createMailItemによって作成したもの)
	 * @param res HttpServletResponse
	 * @param uid 元メールのUID(MessageUid)
	 * @param terminal TerminalContext
	 * @param req HttpServletRequest
	 * @return true:処理成功/false:処理失敗<br>
	 *         テンプレートが取得できない場合はfalse
	 * @throws CommandProcessException
	 * @throws MessageNotFoundException
	 * @throws IOException
	 */
	private boolean setForwardMessageEntry(
		SimpleMessage mail,
		HttpServletResponse res,
		MessageUid uid,
		XGateContext terminal,
		HttpServletRequest req)
		throws CommandProcessException, MessageNotFoundException, IOException {

		MailerContext context = terminal.getMailerContext();

		Envelope envelope = context.getEnvelope(uid);

		//メッセージの大きさチェック
		int maxForwardSize = conf().getInteger("forward_mailsize", 500) * 1024;
		if (envelope.getSize() > maxForwardSize) {
			//サイズが大きすぎた場合はエラーとする
			throw new CommandProcessException("MAIL_TOOLARGE", getToppageCommandID());
		}

		//Subjectの設定
		String subject = envelope.getSubject();
		// One leading "FW:" in any case is stripped so the marks do not pile up. For example, "fw:
		// Hello" becomes "FW: Hello".
		if (subject.toUpperCase().startsWith("FW:")) {
			//もし今まで転送されていたら転送のマークは除去
			subject = subject.substring(3).trim();
		}
		mail.setSubject("FW: " + subject);
		
		//参照設定
		mail.setReferrence(envelope.getMessageID());
		
		mail.setReplySourceUID(uid);

		//パラメータ「template」がある場合、元メールのヘッダ・本文をテンプレートに埋めこんで転送先に設定
		boolean isAttachForwardMessage = true;
		// Only acmd "template" embeds the original; otherwise the complete raw message is
		// attached.
		if ("template".equals(req.getParameter("acmd"))) {
			MimeContent message = context.getMessage(uid, true);
			MessageBodyVisitor visitor = new MessageBodyVisitor(100);
			message.accept(visitor, 0);
			
			//テンプレートに展開
			Envelope header = new Envelope(message.getHeader().toString());
			String tags[][] =
				{
					{ "%%bcc%%", header.getBcc()},
					{ "%%body%%", visitor.getText()},
					{ "%%byte%%", String.valueOf(envelope.getSize())},
					{ "%%cc%%", envelope.getCc()},
					{ "%%date%%", DateUtil.getBySimpleDateFormat(envelope.getDate())},
					{ "%%from%%", envelope.getFrom()},
					{ "%%gmt%%", envelope.getDate().toGMTString()},
					{ "%%jst%%", envelope.getDate().toString()},
					{ "%%reply%%", envelope.getReplyTo()},
					{ "%%reply-to%%", envelope.getReplyTo()},
					{ "%%size%%", String.valueOf((envelope.getSize() > 1024) ? envelope.getSize() / 1024 : 1)},
					{ "%%subject%%", envelope.getSubject()},
					{ "%%to%%", envelope.getTo()}
				};

			String template = terminal.replaceStringFromTemplate("forward_email_header", tags);
			// An empty expansion shows FATAL_ERROR linked to ENTRY and returns false, so the
			// caller skips the compose page.
			if (Text.isEmpty(template)) {
				terminal.showErrorID(res, "FATAL_ERROR", "ENTRY");
				return false;
			}

			mail.setMessage(template);
		} else if (isAttachForwardMessage) {
			// The whole original message is fetched as bytes and attached.
			byte[] fwd_message = context.getEntireMessage(uid);
			mail.setAttachMessage(fwd_message);
		} else {
			MimeContent msg = context.getMessage(uid, true);
			MessageBodyVisitor visitor = new MessageBodyVisitor("", 100);
			msg.accept(visitor, 0);
			mail.setMessage(visitor.getText());

		}
		
		return true;
		
	}
	/**PDA版 転送するメッセージのエントリ<br>
	 * 転送するメール作成用のSimpleMessage作成<br>
	 * ・元メールのエンベロープからSubject・Referenceの作成<br>
	 * ・元メールのUIDを記録<br>
	 * 
	 * @param mail 元メール(createMailItemによって作成したもの)
	 * @param res HttpServletResponse
	 * @param uid 元メールのUID(MessageUid)
	 * @param terminal TerminalContext
	 * @return true:処理成功
	 * @throws CommandProcessException
	 * @throws MessageNotFoundException
	 * @throws IOException
	 */
	private boolean setForwardMessageEntryPDA(
		SimpleMessage mail,
		HttpServletResponse res,
		MessageUid uid,
		XGateContext terminal)
		throws CommandProcessException, MessageNotFoundException, IOException {

		MailerContext context = terminal.getMailerContext();

		// Applies the same size limit and subject rule as the PC path, but sets no body or
		// attachment.
		Envelope envelope = context.getEnvelope(uid);

		int maxForwardSize = conf().getInteger("forward_mailsize", 500) * 1024;
		if (envelope.getSize() > maxForwardSize) {
			//サイズが大きすぎた場合はエラーとする
			throw new CommandProcessException("MAIL_TOOLARGE", getToppageCommandID());
		}

		//Subjectの設定
		String subject = envelope.getSubject();
		if (subject.toUpperCase().startsWith("FW:")) {
			//もし今まで転送されていたら転送のマークは除去
			subject = subject.substring(3).trim();
		}
		mail.setSubject("FW: " + subject);
	
		//参照設定
		mail.setReferrence(envelope.getMessageID());
		
		mail.setReplySourceUID(uid);

		return true;
		
	}
	/**MOBILE版 転送するメッセージのエントリ<br>
	 * 転送するメール作成用のSimpleMessage作成<br>
	 * ・元メールのエンベロープからSubject・Referenceの作成<br>
	 * ・元メールのUIDを記録<br>
	 * 
	 * @param mail 元メール(createMailItemによって作成したもの)
	 * @param res HttpServletResponse
	 * @param uid 元メールのUID(MessageUid)
	 * @param terminal TerminalContext
	 * @return true:処理成功
	 * @throws CommandProcessException
	 * @throws MessageNotFoundException
	 * @throws IOException
	 */
	private boolean setForwardMessageEntryMobile(
		SimpleMessage mail,
		HttpServletResponse res,
		MessageUid uid,
		XGateContext terminal)
		throws CommandProcessException, MessageNotFoundException, IOException {

		MailerContext context = terminal.getMailerContext();

		Envelope envelope = context.getEnvelope(uid);

		int maxForwardSize = conf().getInteger("forward_mailsize", 500) * 1024;
		if (envelope.getSize() > maxForwardSize) {
			//サイズが大きすぎた場合はエラーとする
			throw new CommandProcessException("MAIL_TOOLARGE", getToppageCommandID());
		}

		//Subjectの設定
		String subject = envelope.getSubject();
		if (subject.toUpperCase().startsWith("FW:")) {
			//もし今まで転送されていたら転送のマークは除去
			subject = subject.substring(3).trim();
		}
		mail.setSubject("FW: " + subject);
		// Mobile marks the forward here, because its caller does not.
		mail.setIsTransMessage();		
		//参照設定
		mail.setReferrence(envelope.getMessageID());
		
		mail.setReplySourceUID(uid);

		return true;
		
	}
}
