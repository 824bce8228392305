package jp.co.pellarex.xgate.imode;

/** EZweb, Willcom and Astel phones: recognised from their headers, they log in, list and read a Japanese mail in Shift_JIS HTML. */
public class CarrierTest extends MobileTestCase {

	static final String EZWEB = "KDDI-CA31 UP.Browser/6.2.0.7.3.129 (GUI) MMP/2.0";

	public void testEZweb() throws Exception {
		b = new Browser(EZWEB);
		// The EZweb device ID is taken from this header.
		b.headers.setProperty("x-up-subno", "05001234567890_ab.ezweb.ne.jp");
		check("c1", "", "EZwebWriter 05001234567890_ab.ezweb.ne.jp");
	}

	public void testWillcom() throws Exception {
		b = new Browser("Mozilla/3.0(WILLCOM;KYOCERA/WX310K/2;1.2.2.16.000000/0.1/C100) Opera 7.0");
		// The Willcom phone number comes in the LOGIN query, not a header.
		check("c2", "&willcom_telno=07012345678", "WillcomWriter 07012345678");
	}

	public void testAstel() throws Exception {
		b = new Browser("ASTEL/1.0/J-0511.00/c10/smel");
		// Astel sends no device ID, so the writer reports null.
		check("c3", "", "AstelWriter null");
	}

	/** Astel's list of more mails than a page links to the previous page, that page to the next (msglist_page, one link). */
	public void testAstelPages() throws Exception {
		String p = login("ASTEL/1.0/J-0511.00/c10/smel", "c4", mails(new String[] {"件名1", "件名2", "件名3", "件名4", "件名5", "件名6", "件名7", "件名8", "件名9"}));
		// With 9 mails the first page is the latest one and links back.
		assertTrue(p, p.indexOf("cmd=ST&uid=MQ==\" accesskey=\"*\">[*]前のページ</a>") > 0 && p.indexOf("%%") < 0);
		p = go(p, "前のページ");
		assertTrue(p, p.indexOf("件名1") > 0 && p.indexOf("cmd=ST&uid=OA==\" accesskey=\"#\">[#]次のページ</a>") > 0 && p.indexOf("%%") < 0);
	}

	/** The phone b logs in (LOGIN query q), lists and reads; its writer and device ID are w. */
	void check(String subno, String q, String w) throws Exception {
		account(subno, "pw", "u" + subno, "mp", null);
		deliver("u" + subno, mail("日本語の件名", "こんにちは、世界。"));
		String p = post("LOGIN" + q, new String[] {"subno", subno, "password", "pw"});
		assertEquals(w, terminal());
		assertEquals("text/html; charset=Shift_JIS", b.contentType);
		assertTrue(p, p.startsWith("<html><head><title>xGate</title></head><body>") && p.indexOf("inbox 1/1") > 0);
		assertTrue(p, p.indexOf("<a href=\"" + b.servlet() + "?cmd=SM&uid=MQ==\">") > 0 && p.indexOf("日本語の件名</a> Taro<br>") > 0);
		p = go(p, "日本語の件名");
		assertEquals("text/html; charset=Shift_JIS", b.contentType);
		// The body is checked as raw Shift_JIS bytes too, not only as the decoded page.
		assertTrue(p, new String(b.body, "Shift_JIS").indexOf("件名:日本語の件名<br>") > 0 && p.indexOf("こんにちは、世界。<br>") > 0);
		assertTrue(p, p.indexOf("<a href=\"/xgate/xGate?cmd=SHOW_MSG_MENU&uid=MQ==\" accesskey=\"0\">") > 0);
		// Reading the mail sets \Seen, so the list counts 0 unread of 1.
		assertTrue(go(p, "cmd=ST&").indexOf("inbox 0/1") > 0); // the next request waits for the \Seen flag
		assertTrue(seen(folder("u" + subno, "INBOX")[0]));
	}
}
