/*
 * Static entry points that connect the mail layer to the single shared SpamFilter, located through
 * the resource manager's spam directory. getMessage flattens a message into plain text by visiting
 * its headers and text parts. That text is what registSpamMessage trains on and what isSpam
 * classifies. doSpamFilter moves spam messages when filtering is enabled in both the global and
 * the account settings. flushDictionary writes the learned dictionaries to disk.
 */
package jp.co.pellarex.xgate.spam;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.ServletContext;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.StringUtil;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateResourceManager;

public class SpamAction {

	public static void flushDictionary(XGate xgate) throws IOException {
		XGateResourceManager mgr = XGateResourceManager.getInstance(xgate);
		SpamFilter sf = SpamFilter.getInstance(mgr.getSpamFileDir());
		// Training only changes the in-memory tables; they are written to disk only here or when
		// the filter is finalized.
		sf.flush();
	}

	public static void registSpamMessage(XGate xgate, XGateContext xgContext, MessageUid selectUid, boolean isSpam) throws ImapParseException, IOException {

		String result = getMessage(xgContext, selectUid); // メールを文字列で取得

		XGateResourceManager mgr = XGateResourceManager.getInstance(xgate);
		SpamFilter sf = SpamFilter.getInstance(mgr.getSpamFileDir());
		// Training recomputes the filter's word probabilities straight away, so the next isSpam
		// call already reflects this message.
		if(isSpam)
			sf.parseSpamMessage(new StringReader(result));
		else
			sf.parseGoodMessage(new StringReader(result));
	}

	public static boolean isSpam(XGate xgate, XGateContext xgContext, MessageUid selectUid) throws ImapParseException, IOException {

		String result = getMessage(xgContext, selectUid); // メールを文字列で取得
		XGateResourceManager mgr = XGateResourceManager.getInstance(xgate);
		SpamFilter sf = SpamFilter.getInstance(mgr.getSpamFileDir());
		return sf.isSpam(new StringReader(result));

	}

	private static String getMessage(XGateContext xgContext, MessageUid selectUid) throws ImapParseException, IOException {
		return getMessage(xgContext.getMailerContext(), selectUid);
	}

	public static String getMessage(MailerContext context, MessageUid selectUid) throws ImapParseException, IOException {

		MimeContent message = context.getMessage(selectUid, true);

		// A local visitor that appends each visited header or text part to sb, in the order the
		// message's accept method walks them.
		class MessageFormater extends MessageVisitor {
			StringBuffer sb = null;

			public MessageFormater() {
				sb = new StringBuffer();
			}

			public void visit(MimeHeader header, int level) {
				sb.append(header.toString());
			}

			public void visit(SimpleContent message, int level) {
				// Non-text parts such as attachments add nothing, so only readable text affects
				// training and scoring.
				if(!message.isTextPart()) return;
				Charset charset = message.getContentType().getCharset();
				// A text part without a declared charset is decoded as US-ASCII.
				if(charset==null) charset = Charset.US_ASCII;
				try {
					String result = null;
					byte[] bytes = message.getBytes();
					if (bytes != null) {
						try {
							// If the Java encoding is not supported, the bytes are decoded as
							// ISO-8859-1. If that also fails, result stays null and the part adds
							// nothing.
							result = StringUtil.toString(message.getBytes(), charset.getJavaEncoding());
						}
						catch(UnsupportedEncodingException e) {
							
							try {
								result = new String(message.getBytes(), Charset.ISO_8859_1.getJavaEncoding());
							}
							catch(UnsupportedEncodingException e1) {
							}
						}
					}	
					if(result!=null)
						sb.append(result);
				} catch(NullPointerException e) {
					e.printStackTrace();
				}
			}

			public void visit(MessageHeader header, int level) {
				StringBuffer result = new StringBuffer();
				Enumeration e  = header.getHeaderNames();
				while(e.hasMoreElements()) {
					String name = ((String)e.nextElement()).toLowerCase();
					// Header names are lowercased. Only subject, to and from are extracted with
					// the flag set to true; other headers use false.
					if(("subject".equals(name)) || ("to".equals(name)) || "from".equals(name))
						result.append(new StringBuffer(name).append(": ").append(header.extract(name, true)).append("\n").toString());
					else
						result.append(new StringBuffer(name).append(": ").append(header.extract(name, false)).append("\n").toString());
				}
				// A blank line closes each header block, mirroring the separator between headers
				// and body in a mail message.
				result.append("\n");
				Logger.debug(result.toString());
				sb.append(result.toString());
			}
		}

		MessageFormater formatter = new MessageFormater();
		// Walking starts at nesting level 0; each visit method receives the level of the part it
		// handles.
		message.accept(formatter, 0);

		return formatter.sb.toString();
	}

	public static boolean isAvailableSpamFilter(XGate xgate) throws IOException {
		XGateResourceManager mgr = XGateResourceManager.getInstance(xgate);
		SpamFilter sf = SpamFilter.getInstance(mgr.getSpamFileDir());
		return sf.isAvailableSpamFilter();
	}

	public static Envelope[] doSpamFilter(XGate xgate, XGateContext xgContext) throws IOException {

		MailerContext context    = xgContext.getMailerContext();

		Envelope[] spams = null;
		// Both the server config and the account must enable filtering; otherwise nothing is moved
		// and null is returned.
		if(xgate.conf().isUseSpamFilter() && xgContext.getAccount().isUseSpamFilter()) {
			XGateResourceManager mgr = XGateResourceManager.getInstance(xgate);
			SpamFilter sf = SpamFilter.getInstance(mgr.getSpamFileDir());
			spams = context.moveSpamMessages(sf);
		}
		return spams;
	}

	/**
	 * スパム情報表示メッセージの作成
	 * @param spams
	 * @param conf
	 * @return スパム情報表示メッセージ
	 */
	public static String getInformationMessage(Envelope[] spams, XGateConfig conf) {
		String info = null;
		// Returns null when there is nothing to report (null or empty array). Otherwise the
		// Japanese notice gives the count and the spam folder's display name.
		if(spams != null && spams.length>0)
			info = new StringBuffer("<b>迷惑メールを").append(spams.length).append("通検出。[").append(conf.getSpamDisplayName()).append("]に移動しました。</b>").toString();
		return info;
	}
	public static DictionaryStatus getDictionaryStatus(ServletContext ctx) throws IOException {
		// Uses the ServletContext overload, so the dictionary status can be read without an XGate
		// instance.
		XGateResourceManager mgr = XGateResourceManager.getInstance(ctx);
		SpamFilter sf = SpamFilter.getInstance(mgr.getSpamFileDir());
		return sf.getDictionaryStatus();
	}


}
