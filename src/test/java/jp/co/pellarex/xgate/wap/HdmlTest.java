package jp.co.pellarex.xgate.wap;

import javax.mail.internet.MimeMessage;

import jp.co.pellarex.xgate.TerminalTestCase;

/** An EZweb phone with the HDML browser (record hdml: HdmlWriter, templates wap/*.hdml). */
public class HdmlTest extends TerminalTestCase {

	/** A phone with UP.Browser 3 and its subscriber ID. */
	static Browser up3() {
		Browser t = new Browser("UP.Browser/3.04-TS13 UP.Link/3.4.5.2");
		// x-up-subno is the subscriber ID header the phone sends.
		t.headers.setProperty("x-up-subno", "05001234567890_hd.ezweb.ne.jp");
		return t;
	}

	/** Log in, list, read a Japanese mail (its ACCEPT key leads to the next mail), write one through the ENTRY cards and send it. */
	public void testLoginReadSend() throws Exception {
		user("h1r@example.com", "h1r", "x");
		account("h1", "pw", "uh1", "mp", null);
		deliver("uh1", mail("最初のメール", "一通目の本文です。"));
		String p = login(up3(), "h1", "");
		assertEquals("text/x-hdml; charset=Shift_JIS", b.contentType);
		// A login alone leaves one mail (testEntryPage shows 1/1), so the mail delivered here
		// makes two.
		assertTrue(p, p.startsWith("<HDML VERSION=3.0>") && p.indexOf("<DISPLAY>") > 0 && p.indexOf("inbox 2/2<BR>") > 0 && p.indexOf("<A TASK=GO DEST=\"" + b.servlet() + "?cmd=SM&amp;uid=MQ==\">最初のメール</A> Taro<BR>") > 0);
		p = go(p, "最初のメール");
		assertTrue(p, p.indexOf("<ACTION TYPE=ACCEPT LABEL=\"次へ\" TASK=GO DEST=\"/xgate/xGate?cmd=SM&amp;uid=Mg==\">") > 0 && p.indexOf("一通目の本文です。") > 0);
		// The trailing & picks the ST link with a query, not another text holding cmd=ST.
		p = go(go(go(p, "SHOW_MSG_MENU"), "cmd=ST&"), "cmd=SHOW_MESSAGELIST_MENU");
		p = go(go(p, "cmd=SME"), "cmd=MSE");
		assertTrue(p, p.indexOf("<ENTRY KEY=sub DEFAULT=\"\"><ACTION TYPE=ACCEPT TASK=GO METHOD=POST DEST=\"/xgate/xGate\" POSTDATA=\"cmd=MSS&amp;sub=$(sub)\">") > 0);
		post("MSS", new String[] {"sub", "日本語の件名"});
		post("MTS", new String[] {"text", "HDMLから送信"});
		p = go(post("MAS&id=0", new String[] {"adr", "h1r@example.com"}), "SEND_CONFIRM");
		assertTrue(p, p.indexOf("h1r@example.com<BR>") > 0);
		// The closing quote picks the link with no storeOutbox, so nothing is kept in the Outbox.
		p = go(p, "cmd=SEND_MESSAGE\"");
		assertTrue(p, p.indexOf("メールを送信しました。<BR>") > 0);
		MimeMessage m = folder("h1r", "INBOX")[0];
		assertEquals("日本語の件名", m.getSubject());
		assertTrue(String.valueOf(m.getContent()).indexOf("HDMLから送信") >= 0);
		assertEquals(0, folder("uh1", "Outbox").length);
	}

	/** ENTRY_HDML (entry_hdml.jsp) gives the HDML login deck; its POSTDATA logs in; ENTRY (entry.jsp) gives the phone the same deck. */
	public void testEntryPage() throws Exception {
		b = up3();
		String p = b.get("cmd=ENTRY_HDML&subno=h2");
		assertEquals("text/x-hdml; charset=Shift_JIS", b.contentType);
		// The phone fills $(subno) and $(password) from the ENTRY cards before posting.
		assertTrue(p, p.indexOf("<ENTRY KEY=subno DEFAULT=\"h2\">") > 0 && p.indexOf("?cmd=LOGIN\" POSTDATA=\"subno=$(subno)&amp;password=$(password)") > 0);
		assertTrue(login(b, "h2", "").indexOf("inbox 1/1<BR>") > 0);
		index(b, "/xgate/wap/index.hdml", "text/x-hdml");
		// A fresh phone without a session asks ENTRY for the login deck.
		b = up3();
		assertTrue(b.get("cmd=ENTRY").indexOf("<ENTRY NAME=p KEY=password NOECHO=TRUE>") > 0);
		assertEquals("text/x-hdml; charset=Shift_JIS", b.contentType);
	}

	/** An image attachment: the mail's link to it carries the subscriber number (%%insertsubno%%) and leads to the part. */
	public void testAttachment() throws Exception {
		account("h3", "pw", "uh3", "mp", null);
		deliver("uh3", picMail());
		String p = go(login(up3(), "h3", ""), "pic");
		// randkey changes each time, so it is matched as digits.
		assertTrue(p, p.matches("(?s).*cmd=SHOW_ATTACHMENT&uid=MQ==&part=2&randkey=\\d+&subno=h3\">a.bmp.*") && p.indexOf("%%") < 0);
		p = go(p, "cmd=SHOW_ATTACHMENT");
		assertTrue(p, p.indexOf("a.bmp") > 0 && p.indexOf("%%") < 0);
	}
}
