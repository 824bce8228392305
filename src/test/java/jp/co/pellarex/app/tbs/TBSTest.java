package jp.co.pellarex.app.tbs;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.xgate.XGateTestCase;

/** TBS: sign-up on a phone (/tbs/top.jsp, entry.do, confirm.do) and the allow list (tbs.accessfile), also in xGate's login (accessFilter). */
public class TBSTest extends XGateTestCase {

	File list;

	protected void setUp() throws Exception {
		super.setUp();
		list = File.createTempFile("tbs_access", ".txt");
		write("tbs1,営業部\ntbs2\n");
		Properties c = new Properties();
		c.setProperty("tbs.accessfile", list.getAbsolutePath());
		c.setProperty("accessFilter", "jp.co.pellarex.app.tbs.TBSAccessFilter");
		restart(c);
	}

	protected void tearDown() throws Exception {
		restart(new Properties());
		list.delete();
	}

	/** Entry then confirm: after the IMAP login check the account (sub ID = the phone's serial, notice by i-mode) is made and its xGate URL shown. */
	public void testEntryConfirm() throws Exception {
		user("tbs1@localhost", "tbs1", "tp1");
		user("tbs2@localhost", "tbs2", "tp2");
		File f = new File(webapp, "WEB-INF/account/123456789012345.ndt");
		// not on the list (its line has no comma), a wrong mail password: no account
		assertTrue(entry("tbs2", "tp2").indexOf("あなたはxGateを利用できる権限がありません") > 0);
		assertTrue(entry("tbs1", "bad").indexOf("ユーザ認証に失敗しました") > 0);
		assertFalse(f.exists());
		String p = entry("tbs1", "tp1");
		assertTrue(p, p.indexOf(">http://127.0.0.1:" + port + "/xgate/xGate?cmd=ENTRY&amp;id=123456789012345</a>") > 0);
		String a = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(a, a.indexOf("LOGIN_NAME:tbs1\n") >= 0 && a.indexOf("MAIL_ADDRESS:tbs1@localhost\n") >= 0 && a.indexOf("IMAP_PORT:" + IMAP_PORT) >= 0
			&& a.indexOf("CELLULAR_BROWSER:1\n") >= 0);
		String key = a.substring(a.indexOf("KEYCODE:") + 8, a.indexOf('\n', a.indexOf("KEYCODE:")));
		assertEquals("tp1", CipherHelper.decryptWithPrefix("k123", key));
	}

	/** pclogin.jsp: the address's mail password is checked on xGate's mail server (mail_server), not on the host its domain names; then the account is made. */
	public void testPcLogin() throws Exception {
		user("tbs3@localhost", "tbs3", "tp3");
		String p = new Browser(PC).post("/xgate/tbs/pclogin.jsp", new String[] {"mail", "tbs3@localhost", "password", "tp3"}, "UTF-8");
		assertTrue(p, p.indexOf("cmd=ENTRY&amp;id=tbs3") > 0 && new File(webapp, "WEB-INF/account/tbs3.ndt").exists());
	}

	/** TBSAccessFilter in xGate: a listed login name gets in, others get 403; the list is read again when its file changes. */
	public void testAccessFilter() throws Exception {
		account("tf1", "k1", "tbs1", "m1", null);
		account("tf2", "k2", "tbs2", "m2", null);
		assertTrue(login("tf1", "k1").indexOf("未読 0 / 全 0") > 0);
		login("tf2", "k2");
		assertEquals(403, b.status);
		write("tbs1,x\ntbs2,y\n");
		list.setLastModified(list.lastModified() + 2000);
		assertTrue(login("tf2", "k2").indexOf("未読 0 / 全 0") > 0);
	}

	Browser b;

	/** LOGIN as a new PC browser (b); returns the page. */
	String login(String subno, String password) throws Exception {
		b = new Browser(PC);
		return b.post("/xgate/xGate", new String[] {"cmd", "LOGIN", "subno", subno, "password", password}, "Shift_JIS");
	}

	/** Signs up on a phone as loginid@localhost with the mail password pw and keycode k123; returns the last page. */
	String entry(String loginid, String pw) throws Exception {
		Browser b = new Browser(IMODE);
		b.get("/xgate/tbs/top.jsp");
		String p = b.get("/xgate/tbs/entry.do");
		String id = p.substring(p.indexOf("name=\"deviceID\" value=\"") + 23, p.indexOf("\">", p.indexOf("name=\"deviceID\"")));
		p = b.post("/xgate/tbs/entry.do", new String[] {"cmd", "commit", "deviceID", id, "fullname", "太郎", "loginid", loginid,
			"subdomain", "@localhost", "imapPassword", pw, "keycode", "k123", "titleMax", "10"}, "Shift_JIS");
		assertTrue(p, p.indexOf("ID: " + id) > 0 && p.indexOf(loginid + "@localhost") > 0);
		return b.post("/xgate/tbs/confirm.do", new String[] {"cmd", "commit"}, "Shift_JIS");
	}

	void write(String s) throws Exception {
		Files.write(list.toPath(), s.getBytes("UTF-8"));
	}
}
