package jp.co.pellarex.xgate.imode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** An i-mode phone reads mail: page by page, its menu, key help and header; an image attachment. */
public class ImodeReadTest extends MobileTestCase {

	/** A long mail is cut into pages by the page size (page_size 500); SHOW_MSG_MENU, HELP_MESSAGE_CMD, SHOW_MSGHEADER. */
	public void testReadPageByPage() throws Exception {
		// Sixty numbered lines make a body far longer than one page, so the reader has to move
		// through several pages.
		StringBuffer t = new StringBuffer();
		for (int i = 0; i < 60; i++) {
			t.append("これは長い本文の").append(i).append("行目です。\n");
		}
		String p = go(login(IMODE, "r1", new String[] {mail("長いメール", t.toString()), mail("次", "x")}), "長いメール");
		// The first page holds the first line but not the last, and it has no link back.
		assertTrue(p, p.indexOf("本文の0行目") > 0 && p.indexOf("本文の59行目") < 0 && p.indexOf("前のページ") < 0);
		int pages = 1;
		// pages starts at 1 for the first page and counts one more for each next-page link
		// followed.
		for (; p.indexOf("次のページ") > 0; pages++) {
			p = go(p, "次のページ");
			assertTrue(p, p.indexOf("前のページ") > 0 && p.indexOf("本文の0行目") < 0);
		}
		// The last line is followed by <br>, so it sits whole on the final page, and at least
		// three pages were seen.
		assertTrue(p, pages > 2 && p.indexOf("本文の59行目です。<br>") > 0);
		String m = go(p, "SHOW_MSG_MENU");
		assertTrue(m, m.indexOf("cmd=SPM&uid=MQ==\">削除") > 0 && m.indexOf("cmd=MME&uid=MQ==") > 0 && m.indexOf("cmd=CME&uid=MQ==") > 0);
		m = go(m, "cmd=SMH");
		assertTrue(m, m.indexOf("件名:長いメール<br>") > 0 && m.indexOf("Taro &lt;taro@example.com&gt;") > 0 && m.indexOf("2024/01/01 10:00") > 0);
		m = go(p, "HELP_MESSAGE_CMD");
		assertTrue(m, m.indexOf("cmd=SM&uid=Mg==\" accesskey=\"6\">次へ") > 0 && m.indexOf("cmd=DMC&uid=MQ==") > 0);
		// Only the mail that was opened is marked \Seen. The second stays unseen, though the help
		// page links to it.
		assertTrue(seen(folder("ur1", "INBOX")[0]) && !seen(folder("ur1", "INBOX")[1]));
	}

	/** A line longer than the screen is folded, and across the pages no character is lost at a fold. */
	public void testLongLine() throws Exception {
		StringBuffer t = new StringBuffer();
		for (int i = 0; i < 100; i++) {
			t.append("0123456789");
		}
		String p = go(login(IMODE, "r3", new String[] {"From: taro@example.com\r\nSubject: line\r\n\r\n" + t + "\r\n"}), "line");
		StringBuffer r = new StringBuffer();
		for (;;) {
			// Dropping <br> and whitespace joins a folded line back together. The lookbehind skips
			// digit runs that follow '=', such as numbers in link queries.
			Matcher m = Pattern.compile("(?<![=0-9])[0-9]{8,}").matcher(p.replaceAll("<br>|\\s", ""));
			while (m.find()) {
				r.append(m.group());
			}
			if (p.indexOf("次のページ") < 0) {
				break;
			}
			p = go(p, "次のページ");
		}
		// The joined runs must equal the 1000 digits exactly, so no character is lost or doubled
		// at a fold or page break.
		assertEquals(p, t.toString(), r.toString());
	}

	/** SHOW_ATTACHMENT converts an image part for the phone (msg_part); SAF sends the converted image.
	 * (The text part is base64: GreenMail answers a partial FETCH with no space before the literal.) */
	public void testImageAttachment() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", o);
		String p = go(login(IMODE, "r2", new String[] {"From: taro@example.com\r\nSubject: pic\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/plain\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\nc2VlIHBpYw==\r\n--b\r\nContent-Type: image/png; name=\"a.png\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(o.toByteArray()) + "\r\n--b--\r\n"}), "pic");
		assertTrue(p, p.indexOf("see&nbsp;pic") > 0 && p.indexOf(">a.png</a>") > 0);
		p = go(p, "cmd=SHOW_ATTACHMENT&uid=MQ==&part=2");
		assertTrue(p, p.indexOf("a.png<br>") > 0 && p.indexOf("cmd=SHOW_MESSAGE&uid=MQ==") > 0);
		// The 5 skips past SRC=" to the start of the image address.
		int i = p.indexOf("SRC=\"") + 5;
		b.get(p.substring(i, p.indexOf('"', i)));
		assertTrue(b.contentType, b.status == 200 && b.contentType.startsWith("image/"));
		assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(b.body)));
	}
}
