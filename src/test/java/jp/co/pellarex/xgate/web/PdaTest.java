package jp.co.pellarex.xgate.web;

import javax.mail.internet.MimeMessage;

import jp.co.pellarex.xgate.TerminalTestCase;

/** PDA (PdaWriter, templates pda/*.html): a PC browser with palm=yes, or a Palm browser. */
public class PdaTest extends TerminalTestCase {

	/** ENTRY with palm=yes keeps the switch in its login form; list, read a Japanese mail (headers escaped), send from the one-page form. */
	public void testLoginReadSend() throws Exception {
		user("p1r@example.com", "p1r", "x");
		b = new Browser(PC);
		// The login form's action must keep palm=yes, or the pages after login would not be PDA
		// output.
		assertTrue(b.get("cmd=ENTRY&palm=yes").indexOf("?cmd=LOGIN&amp;palm=yes\" method=\"post\"") > 0);
		String p = login(b, "p1", "&palm=yes");
		// PDA pages are expected in Shift_JIS, not the PC charset.
		assertEquals("text/html; charset=Shift_JIS", b.contentType);
		assertTrue(p, p.indexOf("inbox 1/1<br>") > 0 && p.indexOf("<a href=\"/xgate/xGate?cmd=SM&uid=MQ==\">日本語の件名</a> Taro<br>") > 0);
		p = go(p, "日本語の件名");
		// Header addresses must be HTML-escaped: angle brackets become entities and the space
		// becomes &nbsp;.
		assertTrue(p, p.indexOf("件名:日本語の件名<br>\r\n差出人:Taro&nbsp;&lt;taro@example.com&gt;<br>\r\n宛先:u@localhost<br>") > 0 && p.indexOf("こんにちは、世界。") > 0);
		p = go(go(go(p, "cmd=ST&"), "SHOW_MESSAGELIST_MENU"), "cmd=SME");
		assertTrue(p, p.indexOf("<textarea name=\"text\"") > 0 && p.indexOf("name=\"storeOutbox\" value=\"store\"") > 0);
		p = post("SEND_MESSAGE", new String[] {"to", "p1r@example.com", "subject", "日本語の件名", "text", "PDAから送信", "storeOutbox", "store", "submit", "送信"});
		assertTrue(p, p.indexOf("メールを送信しました。<br>") > 0 && p.indexOf("palm=yes") > 0);
		MimeMessage m = folder("p1r", "INBOX")[0];
		assertEquals("日本語の件名", m.getSubject());
		assertTrue(String.valueOf(m.getContent()).indexOf("PDAから送信") >= 0);
		// storeOutbox=store must leave exactly one sent copy in the Outbox of up1.
		assertEquals(1, folder("up1", "Outbox").length);
		index(b, "/xgate/pda/index.html", "text/html");
	}

	/** A Palm browser is a PDA by its User-Agent: PdaMessageDisplayVisitor cuts a long mail into pages linked with DIRECTKEY and palm=yes; next mail. */
	public void testMessageDisplay() throws Exception {
		StringBuffer t = new StringBuffer();
		for (int i = 0; i < 60; i++) {
			t.append("これは長い本文の").append(i).append("行目です。\n");
		}
		account("p2", "pw", "up2", "mp", null);
		deliver("up2", mail("長いメール", t.toString()));
		// No palm=yes here, so the PDA layout depends on the Palm User-Agent alone.
		String p = go(login(new Browser("Mozilla/4.76 [en] (PalmOS; U; WebPro/3.0.1a; Palm-Arz1)"), "p2", ""), "長いメール");
		assertTrue(p, p.indexOf("本文の0行目") > 0 && p.indexOf("本文の59行目") < 0 && p.indexOf("<a href=\"/xgate/xGate?cmd=SM&uid=Mg==\">次へ</a>") > 0);
		int pages = 1;
		for (; p.indexOf("次のページ") > 0; pages++) {
			// The page parameter counts from zero, so the link on the first page carries page=1.
			assertTrue(p, p.indexOf("<A DIRECTKEY=\"9\" HREF=\"/xgate/xGate?cmd=SM&uid=MQ==&page=" + pages + "&palm=yes&subno=p2&palm=yes\">") > 0);
			p = go(p, "次のページ");
			assertTrue(p, p.indexOf("<A DIRECTKEY=\"1\" HREF=") > 0 && p.indexOf("前のページ") > 0 && p.indexOf("本文の0行目") < 0);
		}
		assertTrue(p, pages > 2 && p.indexOf("本文の59行目です。") > 0);
	}
}
