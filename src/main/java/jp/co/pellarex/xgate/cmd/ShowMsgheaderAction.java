/*
 * Shows the full header of one message: subject, sender, To and Cc recipients, Reply-To and date.
 * The message's existence is checked first, and then its envelope is read from the mailer context.
 * Recipients are split into two forms, a comma-joined address line and a one-per-line list, and
 * all values are put into the "header" template.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;

/**
 * メールヘッダ表示クラス。
 *
 */
public class ShowMsgheaderAction extends AuthenticateStateCommandAction
{
	/**
	 * 表示できる最大宛先件数
	 */
	protected static final int MAX_SENDTO = 10;

	/**
	 * メールヘッダ表示
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
			throws CommandProcessException, MessageNotFoundException, IOException
	{
		// コンテキストを初期化する
		XGateContext xgContext = XGateContext.getInstance(req);

		// uid 取得
		MessageUid uid = Utils.getUID(req);

		// This check runs before getEnvelope, so the envelope is read only for a UID that passed
		// it.
		checkMessageExistance(uid, xgContext);
		MailerContext context = xgContext.getMailerContext();
		GateWriter writer = xgContext.getWriter();

		Envelope envelope = context.getEnvelope(uid);
		HtmlTool tool = new HtmlTool();
		MailAddress[] to = MimeHeader.splitMailAddresses(envelope.getTo());
		String to_line = "";
		StringBuffer to_list = new StringBuffer();
		// Each recipient feeds two outputs. to_line gets only the bare address, comma-separated,
		// as in "a@x,b@y". to_list gets the full formatted address followed by writer.getBR() and
		// CRLF.
		for (int n = 0; n < to.length; n++)
		{
			if (to_line.length() > 0)
				to_line += ",";
			to_line += tool.format(to[n].getAddress());
			to_list.append(tool.format(to[n]) + writer.getBR() + "\r\n");
		}

		MailAddress[] cc = MimeHeader.splitMailAddresses(envelope.getCc());
		String cc_line = "";
		StringBuffer cc_list = new StringBuffer();
		// The cc != null test lets a message without Cc addresses produce an empty line and an
		// empty list.
		for (int n = 0; cc != null && n < cc.length; n++)
		{
			if (cc_line.length() > 0)
				cc_line += ",";
			cc_line += tool.format(cc[n].getAddress());
			cc_list.append(tool.format(cc[n]) + writer.getBR() + "\r\n");
		}

		String subject = Text.trimControlChar(envelope.getSubject());
		String from = envelope.getFrom();
		String reply = writer.escapeText(envelope.getReplyTo());
		// The date pattern comes from the "MAIL_DATE" resource string, not from a fixed format.
		SimpleDateFormat df = new SimpleDateFormat(getResourceString(xgContext, "MAIL_DATE"));
		// An empty Cc or Reply-To becomes "&nbsp;" so the template cell is not blank. The
		// single-line values are HTML-escaped here, while the list forms go in as built, with
		// their getBR() markup.
		String[][] tags = new String[][] { { "%%subject%%", Text.escapeHtmlText(subject) }, { "%%from%%", Text.escapeHtmlText(from) },
			{ "%%to%%", Text.escapeHtmlText(to_line) },
			{ "%%cc%%", (cc_line.length() == 0 ? "&nbsp;" : Text.escapeHtmlText(cc_line)) },
			{ "%%reply%%", (Text.isEmpty(reply) ? "&nbsp;" : Text.escapeHtmlText(reply)) },
			{ "%%date%%", df.format(envelope.getDate()) }, { "%%tolist%%", to_list.toString() },
			{ "%%cclist%%", cc_list.toString() },
			{ "%%uid%%", uid.toEncodeString() } };

		xgContext.printPage(res, "header", tags);
		return null;
	}
}
