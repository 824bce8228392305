package jp.co.pellarex.xgate;

import java.util.Base64;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import com.icegreen.greenmail.store.MailFolder;

/** Helpers of the WML, HDML, J-Sky and PDA tests: a terminal that logs in, follows the links of its markup and posts its forms. */
public abstract class TerminalTestCase extends XGateTestCase {

	protected Browser b;

	/** An account subno (password "pw", mail user "u" + subno) with a Japanese mail in its INBOX; LOGIN (query q) from the terminal t; returns the page. */
	protected String login(Browser t, String subno, String q) throws Exception {
		account(subno, "pw", "u" + subno, "mp", null);
		deliver("u" + subno, mail("日本語の件名", "こんにちは、世界。"));
		b = t;
		return post("LOGIN" + q, new String[] {"subno", subno, "password", "pw"});
	}

	/** A mail from Taro in ISO-2022-JP. */
	protected static String mail(String subject, String body) throws Exception {
		return "From: Taro <taro@example.com>\r\nTo: u@localhost\r\nSubject: " + MimeUtility.encodeText(subject, "ISO-2022-JP", "B")
			+ "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=ISO-2022-JP\r\nContent-Transfer-Encoding: base64\r\n\r\n"
			+ Base64.getMimeEncoder().encodeToString(body.getBytes("ISO-2022-JP")) + "\r\n";
	}

	/** A mail with a text part and a 16x12 BMP attachment (part 2, a.bmp; WML and HDML take BMP). */
	protected static String picMail() throws Exception {
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "bmp", o);
		return "From: taro@example.com\r\nSubject: pic\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
			+ "--b\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\nc2VlIHBpYw==\r\n--b\r\nContent-Type: image/bmp; name=\"a.bmp\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(o.toByteArray()) + "\r\n--b--\r\n";
	}

	/** Follows the link (href= or HDML DEST=) in page whose address or text holds s. */
	protected String go(String page, String s) throws Exception {
		int i = page.indexOf(s);
		assertTrue(s + " not in " + page, i >= 0);
		String l = page.substring(0, i).toLowerCase();
		i = Math.max(l.lastIndexOf("href=\""), l.lastIndexOf("dest=\"")) + 6;
		return b.get(page.substring(i, page.indexOf('"', i)).replaceAll("&amp;", "&"));
	}

	/** Posts these fields (Shift_JIS) to the servlet with the query cmd=q. */
	protected String post(String q, String[] fields) throws Exception {
		return b.post("/xgate/xGate?cmd=" + q, fields, "Shift_JIS");
	}

	/** The messages of a mail user's folder. */
	protected static MimeMessage[] folder(String user, String name) throws Exception {
		MailFolder f = mail.getManagers().getImapHostManager().getFolder(mail.getManagers().getUserManager().getUser(user), name);
		MimeMessage[] m = new MimeMessage[f == null ? 0 : f.getNonDeletedMessages().size()];
		for (int i = 0; i < m.length; i++) {
			m[i] = ((com.icegreen.greenmail.store.StoredMessage) f.getNonDeletedMessages().get(i)).getMimeMessage();
		}
		return m;
	}
}
