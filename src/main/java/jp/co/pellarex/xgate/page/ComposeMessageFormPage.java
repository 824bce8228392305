/*
 * Renders the mail compose page from the "sendmail" template for a SimpleMessage. The response is
 * marked not to be cached, and the attachment names are shortened to a single summary. Different
 * marker tables are then built for PDA terminals, for terminals that isIMODEorAUorSOFTBANK
 * accepts, and for all others. Each branch passes its tags and a list of flag symbols to
 * XGateContext.printPage. The flags always include "POP" when POP is in use, while the forward and
 * reply flags are added only in the first two branches.
 */
package jp.co.pellarex.xgate.page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.cmd.ShowSignentryAction;

public class ComposeMessageFormPage {

	private XGate xgate;

	public ComposeMessageFormPage(XGate xgate) {
		this.xgate = xgate;
	}	
	
	//メール作成画面を表示する
	public void show(SimpleMessage mail, HttpServletRequest req, HttpServletResponse res) throws IOException {
		
		XGateContext xgContext = XGateContext.getInstance(req.getSession());
		GateAccount account = xgContext.getAccount();
		
		// Symbols are flags handed to printPage alongside the tags, as an Object array.
		ArrayList symbols = new ArrayList();
		
		if (xgContext.isUsePop()) {
			symbols.add("POP");
		}
		
		//リロード対策
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");//HTTP 1.0
		res.setHeader("Expires","0");
		
		//添付ファイル名
		String attach = "";
		// The summary is the first non-empty name plus " etc" if any further file follows, so
		// a.txt, b.txt, c.txt give "a.txt etc"; an empty first name is replaced by the next one.
		Enumeration file = mail.getAttachFileNames();
		while(file.hasMoreElements()) {
			//TODO Stringのadd連結は低速であり、StringBufferを使用すべき
			String name = (String)file.nextElement();
			if (!Text.isEmpty(attach)) {
				//2つめ以降の添付ファイルを発見したら、"etc"と表示して終了
				attach += " etc";
				break;
			}
			attach = name;
		}
		
		
		if (xgContext.isPDA()) {
			//PDA用モデルつくるかな
			GateWriter writer = xgContext.getWriter();
			
			// The search snippets are inserted only when LDAP is in use; otherwise their marker
			// comments are replaced with empty strings.
			String find = xgContext.getIncludeTemplateString("sendmail_find");
			String find_cc = xgContext.getIncludeTemplateString("sendmail_find_cc");
			String find_bcc = xgContext.getIncludeTemplateString("sendmail_find_bcc");
	
			// Fields go through escape, so a null To, Cc, Bcc, subject or body stays null instead
			// of being escaped.
			String tags[][] = {
				{"<!--search_address-->", xgate.isUseLdap() ? find : ""},
				{"<!--search_address_cc-->", xgate.isUseLdap() ? find_cc : ""},
				{"<!--search_address_bcc-->", xgate.isUseLdap() ? find_bcc : ""},
				{"%%find%%", getResourceString(xgContext, "BUTTON_FIND")},
				{"%%addressbook%%", getResourceString(xgContext, "BUTTON_ADDRESSBOOK")},
				{"%%send%%", getResourceString(xgContext, "BUTTON_SEND")},
				{"%%cancel%%", getResourceString(xgContext, "BUTTON_CANCEL")},
				{"%%to%%", escape(writer, mail.getToString())},
				{"%%cc%%", escape(writer, mail.getCcString())},
				{"%%bcc%%", escape(writer, mail.getBccString())},
				{"%%sub%%", escape(writer, mail.getSubject())},
				{"%%text%%", escape(writer, mail.getBodyText())},
				{"%%cancel%%", writer.getMessageDest("ST")},
				{"%%outbox_displayname%%", writer.escapeText(xgate.conf().getOutboxDisplayName())},
				{"%%storeOutbox%%", account.isStoreOutbox() ? "checked" : ""},
				{"%%mini_file%%", writer.escapeText(Text.trimControlChar(attach))}
			};
			
			//転送されたメールかどうかの判断
			if (mail.isTransMessage()) {
				symbols.add("IS_TRANS_MESSAGE");
			}
			//返信のメールかの判断
			if (mail.isReplyMessage()) {
				symbols.add("IS_REPLY_MESSAGE");
			}

			//テンプレート出力
			xgContext.printPage(res, "sendmail", tags, symbols.toArray());
		} else if (xgContext.isIMODEorAUorSOFTBANK()) {
			
			//TODO 今は共有のsendmailテンプレートを使用しているが、mobile用に切り分けるべき¥
			GateWriter writer = xgContext.getWriter();
			// This table uses the compact forms of the To, Cc, Bcc, subject and body, adds titles
			// for signatures 0 to 2, and points cancel at the top-page command instead of the
			// fixed "ST" used for PDA.
			String tags[][] = {
					{"%%to%%", writer.escapeText(mail.getCompactToTextMobile())},
					{"%%cc%%", writer.escapeText(mail.getCompactCcText())},
					{"%%bcc%%", writer.escapeText(mail.getCompactBccText())},
					{"%%mini_sub%%", writer.escapeText(mail.getCompactSubText())},
					{"%%sub%%", writer.escapeText(mail.getSubject())},
					{"%%mini_text%%", writer.escapeText(Text.trimControlChar(mail.getCompactMailText()))},
					{"%%text%%", writer.escapeText(mail.getBodyText())},
					{"%%cancel%%", writer.getMessageDest(getToppageCommandID())},
					{"%%storeOutbox%%", account.isStoreOutbox() ? "checked" : ""},
					{"%%outbox_displayname%%", writer.escapeText(xgate.conf().getOutboxDisplayName())},
					{"%%store_outbox%%", account.isStoreOutbox() ? "YES" : "NO"},
					{"%%sign_title1%%", writer.escapeText(ShowSignentryAction.getTitle(account.getSignature(0), 0))},
					{"%%sign_title2%%", writer.escapeText(ShowSignentryAction.getTitle(account.getSignature(1), 1))},
					{"%%sign_title3%%", writer.escapeText(ShowSignentryAction.getTitle(account.getSignature(2), 2))},
					{"%%mini_file%%", writer.escapeText(Text.trimControlChar(attach))}
			};
			
			//転送されたメールかどうかの判断
			if (mail.isTransMessage()) {
				symbols.add("IS_TRANS_MESSAGE");
			}
			//返信のメールかの判断
			if (mail.isReplyMessage()) {
				symbols.add("IS_REPLY_MESSAGE");
			}

			//テンプレート出力
			xgContext.printPage(res, "sendmail", tags, symbols.toArray());
		} else {
			GateWriter writer = xgContext.getWriter();
			// Other terminals get only the compact To, with no Cc or Bcc markers and no forward or
			// reply flags.
			String tags[][] = {
				{"%%to%%", writer.escapeText(mail.getCompactToText())},
				{"%%mini_sub%%", writer.escapeText(mail.getCompactSubText())},
				{"%%sub%%", writer.escapeText(mail.getSubject())},
				{"%%mini_text%%", writer.escapeText(Text.trimControlChar(mail.getCompactMailText()))},
				{"%%text%%", writer.escapeText(mail.getBodyText())},
				{"%%cancel%%", writer.getMessageDest(getToppageCommandID())},
				{"%%storeOutbox%%", account.isStoreOutbox() ? "checked" : ""},
				{"%%outbox_displayname%%", writer.escapeText(xgate.conf().getOutboxDisplayName())},
				{"%%store_outbox%%", account.isStoreOutbox() ? "YES" : "NO"},
				{"%%mini_file%%", writer.escapeText(Text.trimControlChar(attach))}
			};

			xgContext.printPage(res, "sendmail", tags, symbols.toArray());
		}
	}
	
	/**
	 * Looks up a resource string in the terminal's language.
	 */
	protected String getResourceString(XGateContext terminal, String key) {
		return xgate.getResourceString(terminal.getLanguage(), key);
	}

	protected String getToppageCommandID() {
		// Cancel returns to "SP" when the portal is shown and to "ST" otherwise.
		return xgate.conf().isShowPotal() ? "SP" : "ST";
	}

	/**
	 * Null is returned as is rather than passed to escapeText.
	 */
	private static String escape(GateWriter writer, String text) {
		return text == null ? null : writer.escapeText(text);
	}
}
