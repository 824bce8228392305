package jp.co.pellarex.xgate.imode;

import java.util.Properties;

/** An i-mode phone (CHtmlWriter, serial in the User-Agent) logs in and gets its message list and list menu. */
public class ImodeLoginTest extends MobileTestCase {

	/** LOGIN shows the last 7 mails with a link to the previous page; the list menu and HELP_MSGLIST_CMD; an unknown account. */
	public void testLoginListAndMenu() throws Exception {
		String p = login(IMODE, "l1", mails(new String[] {"件名1", "件名2", "件名3", "件名4", "件名5", "件名6", "件名7", "件名8", "件名9"}));
		assertEquals("text/html; charset=Shift_JIS", b.contentType);
		assertEquals("CHtmlWriter 123456789012345", terminal());
		assertTrue(p, p.indexOf("inbox 9/9") > 0 && p.indexOf("件名3</a> Taro") > 0 && p.indexOf("件名9") > 0 && p.indexOf("件名2") < 0);
		assertTrue(p, p.indexOf("\">\ue6dd件名3</a>") > 0 && p.indexOf("%%") < 0); // unread: the NEW pictogram, bytes F9 82
		String q = go(p, "前のページ");
		assertTrue(q, q.indexOf("件名1") > 0 && q.indexOf("件名7") > 0 && q.indexOf("件名8") < 0 && q.indexOf("次のページ") > 0);
		q = go(p, "SHOW_MESSAGELIST_MENU");
		assertTrue(q, q.indexOf("cmd=SPA&folder=inbox&uid=Mw==\">全件削除") > 0 && q.indexOf("cmd=CMM\">検索") > 0);
		q = go(p, "HELP_MSGLIST_CMD");
		assertTrue(q, q.indexOf("cmd=ST&uid=MQ==\" accesskey=\"1\">先頭") > 0);
		q = b.get("cmd=HELP_MSGLIST_CMD&top=M%22Q&bottom=Mw==");
		assertTrue(q, q.indexOf("uid=M&quot;Q\" accesskey=\"1\">") > 0);
		assertFalse(seen(folder("ul1", "INBOX")[0]));
		b = new Browser(IMODE);
		p = post("LOGIN", new String[] {"subno", "nobody", "password", "pw"});
		assertTrue(p, p.indexOf("アカウントまたはパスワードが正しくありません。 [7]<br>") > 0 && p.indexOf("cmd=ENTRY&id=nobody\">戻る") > 0);
	}

	/**
	 * auth_by_deviceid.imode on, allow_no_deviceid off: the phone logs in by its serial (ENTRY asks for it with utn),
	 * one that hides it is refused; an EZweb phone without x-up-subno is refused too, with one it logs in by subno.
	 */
	public void testDeviceId() throws Exception {
		Properties c = new Properties();
		c.setProperty("auth_by_deviceid.imode", "yes");
		c.setProperty("allow_no_deviceid", "no");
		restart(c);
		try {
			b = new Browser(IMODE);
			assertTrue(b.get("cmd=ENTRY").indexOf(" utn") > 0);
			account("123456789012345", "pw", "ul2", "mp", null);
			assertTrue(post("LOGIN", new String[] {"subno", "other", "password", "pw"}).indexOf("inbox 0/0") > 0);
			b = new Browser("DoCoMo/2.0 P903i(c100;TB;W24H12)");
			assertTrue(post("LOGIN", new String[] {"subno", "123456789012345", "password", "pw"}).indexOf("アカウントまたは") > 0);
			account("l3", "pw", "ul3", "mp", null);
			b = new Browser(CarrierTest.EZWEB);
			assertTrue(post("LOGIN", new String[] {"subno", "l3", "password", "pw"}).indexOf("端末IDが一致しないか、送信されていません。 [6]") > 0);
			b.headers.setProperty("x-up-subno", "05001234567890_ab.ezweb.ne.jp");
			b.cookie = null;
			assertTrue(post("LOGIN", new String[] {"subno", "l3", "password", "pw"}).indexOf("inbox 0/0") > 0);
		} finally {
			restart(new Properties());
		}
	}

	/** A phone that keeps no cookies logs in through ENTRY's form (;jsessionid=) and opens a mail: the list's links carry the session made at login. */
	public void testNoCookies() throws Exception {
		account("l4", "pw", "ul4", "mp", null);
		deliver("ul4", mail("クッキー", "クッキーなしの本文"));
		b = new Browser(IMODE);
		String p = b.get("cmd=ENTRY");
		int i = p.indexOf("action=\"") + 8;
		b.cookie = null;
		p = b.post(p.substring(i, p.indexOf('"', i)).replaceAll("&amp;", "&"), new String[] {"subno", "l4", "password", "pw"}, "Shift_JIS");
		String s = b.servlet();
		assertTrue(p, p.indexOf("inbox 1/1") > 0 && p.indexOf(s + "?cmd=") > 0 && p.indexOf("xGate?cmd=") < 0);
		b.cookie = null;
		p = go(p, "クッキー");
		assertTrue(p, p.indexOf("クッキーなしの本文") > 0 && p.indexOf(s + "?cmd=") > 0);
	}
}
