/*
 * Drives the servlet as a J-PHONE, marked only by its User-Agent, through login, reading, sending,
 * deleting and an image attachment. Pages must come as Shift_JIS HTML and every message link must
 * carry juid in place of uid, with jdel for deletion. Here folder() yields MimeMessage objects, so
 * subjects and contents are read directly.
 */
package jp.co.pellarex.xgate.mml;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import jp.co.pellarex.xgate.TerminalTestCase;

/** A J-PHONE / SoftBank phone (record jsky: JskyWriter, templates jsky/*.html): its links carry the message uid as juid. */
public class JskyTest extends TerminalTestCase {

	/**
	 * This User-Agent alone makes the server answer with the J-PHONE pages.
	 */
	static final String JPHONE = "J-PHONE/4.0/J-SH51/SNJSHA3029293 SH/0001aa Profile/MIDP-1.0";

	/** Log in, list, read a Japanese mail through juid links, write one and send it; delete the mail from the confirmation (juid, jdel). */
	public void testLoginReadSend() throws Exception {
		user("j1r@example.com", "j1r", "x");
		String p = login(new Browser(JPHONE), "j1", "");
		assertEquals("text/html; charset=Shift_JIS", b.contentType);
		// The list link is matched exactly, with b.servlet() giving the servlet path it starts
		// with.
		assertTrue(p, p.indexOf("inbox 1/1<br>") > 0 && p.indexOf("<hr><a href=\"" + b.servlet() + "?cmd=SM&juid=MQ==\">日本語の件名</a> Taro<br>") > 0);
		p = go(p, "日本語の件名");
		assertTrue(p, p.indexOf("件名:日本語の件名<br>") > 0 && p.indexOf("こんにちは、世界。") > 0 && p.indexOf("cmd=SHOW_MSG_MENU&juid=MQ==") > 0);
		p = go(go(go(p, "SHOW_MSG_MENU"), "cmd=ST&juid=MQ==&subno=j1"), "SHOW_MESSAGELIST_MENU");
		p = go(go(p, "cmd=SME"), "cmd=MSE");
		assertTrue(p, p.indexOf("<form action=\"/xgate/xGate\" method=\"POST\">") > 0);
		post("MSS", new String[] {"sub", "日本語の件名"});
		// Text input is marked with mode="hiragana" where the i-mode page uses istyle.
		assertTrue(b.get("cmd=MTE").indexOf("<textarea name=\"text\" rows=\"6\" cols=\"20\" mode=\"hiragana\">") > 0); // InputModeTag
		post("MTS", new String[] {"text", "J-SKYから送信"});
		// MAS&id=0 is posted without opening MAL first; the draft built so far is sent as is.
		p = go(post("MAS&id=0", new String[] {"adr", "j1r@example.com"}), "SEND_CONFIRM");
		assertTrue(post("SEND_MESSAGE", new String[0]).indexOf("メールを送信しました。<br>") > 0);
		MimeMessage m = folder("j1r", "INBOX")[0];
		assertEquals("日本語の件名", m.getSubject());
		assertTrue(String.valueOf(m.getContent()).indexOf("J-SKYから送信") >= 0);
		p = b.get("cmd=DMC&juid=MQ==");
		// DMC asks before deleting; its links escape & as &amp; in the page source.
		assertTrue(p, p.indexOf("cmd=SM&amp;juid=MQ==") > 0);
		assertTrue(go(p, "cmd=DM&amp;jdel=MQ==").indexOf("inbox 0/0") > 0);
		assertEquals(0, folder("uj1", "INBOX").length);
		index(b, "/xgate/jsky/index.html", "text/html");
	}

	/** An image attachment: the mail's attachment link, SHOW_ATTACHMENT and the converted image's address carry juid. */
	public void testAttachmentByJuid() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", o);
		account("j2", "pw", "uj2", "mp", null);
		deliver("uj2", "From: taro@example.com\r\nSubject: pic\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
			+ "--b\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\nc2VlIHBpYw==\r\n--b\r\nContent-Type: image/png; name=\"a.png\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(o.toByteArray()) + "\r\n--b--\r\n");
		String p = go(login(new Browser(JPHONE), "j2", ""), "pic");
		p = go(p, "cmd=SHOW_ATTACHMENT&juid=MQ==&part=2");
		assertTrue(p, p.indexOf("a.png<br>") > 0 && p.indexOf("<IMG SRC=\"/xgate/xGate?cmd=SAF&juid=") > 0 && p.indexOf("cmd=SHOW_MESSAGE&juid=MQ==") > 0);
		// Adding 5 skips the five characters of SRC=" to reach the address itself.
		int i = p.indexOf("SRC=\"") + 5;
		b.get(p.substring(i, p.indexOf('"', i)));
		assertTrue(b.contentType, b.status == 200 && b.contentType.startsWith("image/"));
		// The converted body must still decode as an image.
		assertNotNull(ImageIO.read(new ByteArrayInputStream(b.body)));
	}
}
