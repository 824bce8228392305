/*
 * Renders one mail message as the `message` template page. `show` reads the message content and
 * envelope from the session's mailer context. It builds an optional list of header rows, plus
 * To/Cc address blocks through `cretateAddressArea`. It also resolves neighbouring UIDs for next
 * and previous links, then prints the page with all tags filled in. Text taken from the message or
 * the request passes through `escapeHtml` before it goes into the page.
 */
package jp.co.pellarex.xgate.page.helper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.MyURLEncoder;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateCommandTable;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.MessageNotFoundException;

/**
 * メッセージの表示を処理します
 */
public class MessagePageHelper
{
	/**
	 * X-gate オブジェクト
	 */
	private XGate xgate;

	/**
	 * Constructor
	 * @param xgate
	 */
	public MessagePageHelper(final XGate xgate)
	{
		this.xgate = xgate;
	}

	/**
	 * メッセージを表示します
	 * 
	 * @param req		リクエスト
	 * @param res		レスポンス
	 * @param uid		表示するメッセージ番号
	 * @param page		表示中ページ番号
	 * @param header	メールのメッセージヘッダ情報
	 * @param body		メールの本文表示内容(HTML形式)
	 * @param attachFileHTML	添付ファイルのHTML表示リンク文字列
	 * @param part		メールのパート番号
	 * @throws MessageNotFoundException
	 * @throws IOException
	 */
	public void show(
			final HttpServletRequest req,
			final HttpServletResponse res,
			final MessageUid uid,
			final int page,
			MimeHeader header,
			final String body,
			final String attachFileHTML,
			final String part)
	throws MessageNotFoundException, IOException
	{
		Logger.debug("[showMessagePage]");
	
		HttpSession session = req.getSession();
		XGateContext xgContext = XGateContext.getInstance(session);
		GateWriter writer = xgContext.getWriter();
	
		// The full header list is built only when the request's `acmd` parameter equals "Detail",
		// ignoring case.
		boolean detail = "Detail".equalsIgnoreCase(HtmlTool.getSafeParameter(req, "acmd"));
	
		MailerContext mailerContext = xgContext.getMailerContext();
		GateAccount account = xgContext.getAccount();
	
		// メッセージ情報の取得
		//
		MimeContent content = mailerContext.getMessage(uid);
	
		// 詳細表示のときはヘッダ情報の一覧を作成する
		//
		StringBuffer bufHeader = new StringBuffer();
		// Header names already printed are kept here, so a name that the enumeration yields more
		// than once produces only one row.
		Vector readed = new Vector();
		if(header != null)
		{
			if(detail)
			{
				for(Enumeration e = header.getHeaderNames(); e.hasMoreElements();)
				{
					String item = (String)e.nextElement();
					if(readed.contains(item))
						continue;
					String value = null;
					if(item.equalsIgnoreCase("subject"))
					{	
						value = header.extract(item, false);
					}
					else if(item.equalsIgnoreCase("from"))
					{
						value = header.extract(item, false);
					}
					else
					{
						value = header.extract(item, false);
					}
					
					// Both the header name and its extracted value are HTML-escaped before they go
					// into the `header_item` template.
					String[][] tags = {
							{"%%name%%", escapeHtml(item)},
							{"%%value%%", escapeHtml(value)}
						};
					
					bufHeader.append(xgContext.replaceStringFromTemplate("header_item", tags));
					readed.addElement(item);
				}
			}
		}
	
		// From here on the message's own header replaces the passed-in one, and it supplies the To
		// and Cc lists.
		header = content.getHeader();
	
		String toList, ccList;
	
		toList = cretateAddressArea(header.extractMailAddresses("to"), xgContext);
		ccList = cretateAddressArea(header.extractMailAddresses("cc"), xgContext);
	
		Envelope env = xgContext.getMailerContext().getEnvelope(uid);
		String subject = env.getSubject();
		String from = env.getFrom();
	
		// The sender is URL-encoded in MS932 for the `%%script_value%%` tag, while `%%fr%%`
		// carries the HTML-escaped form.
		String scriptValue = MyURLEncoder.encode(env.getFrom(), "MS932");
	
		MessageUid next_uid = null;
		MessageUid prev_uid = null;
		// In newest-first mode the neighbours are swapped, so that "next" on the page moves in the
		// same direction as the list.
		if(account.isShowMessageListNewer())
		{
			next_uid = mailerContext.getPrevUid(uid);
			prev_uid = mailerContext.getNextUid(uid);
		}
		else
		{
			next_uid = mailerContext.getNextUid(uid);
			prev_uid = mailerContext.getPrevUid(uid);
		}
	
		String top_menu = "";
		// The `message_unread` menu is added only when the context is not using POP; otherwise
		// `top_menu` stays empty.
		if((!xgContext.isUsePop()))
		{
			String[][] tags = {
					{"%%uid%%", uid.toEncodeString()}
				};
			String template = xgContext.getIncludeTemplateString("message_unread");
			top_menu = xgContext.replaceString(template, tags);
		}
	
		// The date pattern comes from the language resource, so the displayed date format follows
		// the user's language.
		SimpleDateFormat fmt = new SimpleDateFormat(this.getResourceString(xgContext, "MAIL_DATE_WEB_MESSAGE"));
	
		String attachDot = xgContext.getIncludeTemplateString("message_attach");
	
		String open_mailbox = escapeHtml(req.getParameter("open_mailbox"));
	
		// `body`, `attachFileHTML` and `part` are inserted unescaped. An empty subject shows the
		// `NOSUBJECT` resource. A missing neighbour makes that link point back to the current UID.
		String[][] tags = {
				{"%%show_message%%", body},
				{"%%sub%%", Text.isEmpty(subject) ? this.getResourceString(xgContext, "NOSUBJECT") : escapeHtml(subject)},
				{"%%fr%%", escapeHtml(from)},
				{"%%to_list%%", toList},
				{"%%cc_list%%", ccList},
				{"%%attachment%%", attachDot},
				
				{"%%error_mail_text%%", this.getResourceString(xgContext, "ERROR_MAIL_TEXT")},
				{"%%error_mail_subject%%", this.getResourceString(xgContext, "ERROR_MAIL_SUBJECT")},
				{"%%error_mail_from%%", this.getResourceString(xgContext, "ERROR_MAIL_FROM")},
				
				{"%%subject%%", this.getResourceString(xgContext, "LABEL_SUBJECT")},
				{"%%from%%", this.getResourceString(xgContext, "LABEL_FROM")},
				{"%%to%%", this.getResourceString(xgContext, "LABEL_TO")},
				{"%%uid%%", uid.toEncodeString()},
				{"%%amp%%", writer.getAmp()},
				{"%%header%%", bufHeader.toString()}, 
				{"%%next_uid%%", next_uid == null ? uid.toEncodeString() : next_uid.toEncodeString()},
				{"%%prev_uid%%", prev_uid == null ? uid.toEncodeString() : prev_uid.toEncodeString()},
				{"%%page_top%%", escapeHtml(req.getParameter("page_top"))},
				{"%%open_mailbox%%", open_mailbox},
				{"%%date%%", fmt.format(env.getDate())},
				{"%%top_menu%%", top_menu},
				{"%%mailbox_button%%", writer.getMailboxButton(xgContext, xgate)},
				{"%%cmd%%", XGateCommandTable.getCommand(req)},
				{"%%file%%", attachFileHTML},
				{"%%part%%", part},
				{"%%img_show%%", xgContext.getIncludeTemplateString("message_attach_show")}, 
				{"%%script_value%%", scriptValue},
			};
		
		xgContext.printPage(res, "message", tags);
	
	}
	/**
	 * 宛先エリアのHTMLを作成します
	 * @param addresses
	 * @param xgContext
	 * @return HTML
	 */
	private String cretateAddressArea(final MailAddress[] addresses, final XGateContext xgContext)
	{
		StringBuffer to_line = new StringBuffer();
	
		// テンプレート取得
		String itemTemplate = xgContext.getIncludeTemplateString("message_mail_item");
		String lineTemplate = xgContext.getIncludeTemplateString("message_mail_line");
		String mailTemplate = xgContext.getIncludeTemplateString("message_mail");
	
		// Default returned when there are no addresses, so the cell is never empty.
		String toList = "&nbsp;";
		for(int n = 0; addresses != null && n < addresses.length; n += 2)
		{
			String item_1 = null;
			String item_2 = "&nbsp;";
	
			{
				// Each address appears twice: HTML-escaped for display, and MS932 URL-encoded for
				// `%%enc_name%%`.
				String[][] tags = {
						{"%%name%%", escapeHtml(addresses[n].toString())},
						{"%%enc_name%%", MyURLEncoder.encode(addresses[n].toString(), "MS932")},
					};
				item_1 = xgContext.replaceString(itemTemplate, tags);
			}
			
			// ２つ以上表示する場合
			if(n + 1 < addresses.length)
			{
				String[][] tags = {
							{"%%name%%", escapeHtml(addresses[n+1].toString())},
							{"%%enc_name%%", MyURLEncoder.encode(addresses[n+1].toString(), "MS932")},
						};
				item_2 = xgContext.replaceString(itemTemplate, tags);
			}
	
			{
				String[][] tags = {
						{"%%name_1%%", item_1},
						{"%%name_2%%", item_2}
					};
				to_line.append(xgContext.replaceString(lineTemplate, tags));
			}
		}
	
		// The outer `message_mail` wrapper is applied only when at least one line was produced.
		if(!Text.isEmpty(to_line.toString()))
		{
			String[][] tags  ={
					{"%%value%%", to_line.toString()}
				};	
			toList = xgContext.replaceString(mailTemplate, tags);
		}
		
		return toList;
	}
	
	/**
	 * 言語リソース文字列を取得します
	 * 
	 * @param key	プロパティキー
	 * @return
	 */
	protected String getResourceString(final XGateContext xgContext, final String key)
	{
		// Looks up the key in the resource set for the context's language.
		return xgate.getResourceString(xgContext.getLanguage(), key);
	}

	/**
	 * 文字列を HTML テキストとして表示できるよう変換します
	 * 
	 * @param value	文字列
	 * @return
	 */
	public static String escapeHtml(final String value)
	{
		// Null passes through as null, so callers such as the tag arrays may receive null.
		if(value == null)
			return null;
		StringBuffer buf = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Only these five characters are replaced, for example "a<b" becomes "a&lt;b". Every
			// other character is copied unchanged.
			switch(c)
			{
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

}
