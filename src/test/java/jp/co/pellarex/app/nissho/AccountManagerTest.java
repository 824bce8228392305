package jp.co.pellarex.app.nissho;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.xgate.XGateTestCase;

/** Nissho account on demand (/form/nissho/AccountManager): the user's own mail login makes, changes and deletes the xGate account. */
public class AccountManagerTest extends XGateTestCase {

	/**
	 * One browser for the whole test, so the session from new carries to create, and the login
	 * carries to edit, modify and delete.
	 */
	Browser b = new Browser(PC);

	/**
	 * Create (carrier DOCOMO: the imode terminal, so ssl.imode gives an https URL), log in, modify and delete, each with its
	 * mails to the administrator, the PC address and the phone; a wrong mail password is refused.
	 */
	public void testCreateLoginModifyDelete() throws Exception {
		Properties c = new Properties();
		c.setProperty("signon_smtp", "127.0.0.1");
		c.setProperty("signon_smtp_port", "" + SMTP_PORT);
		c.setProperty("ssl.imode", "yes");
		restart(c);
		try {
			// Maps the nissho.example domain to the loopback IMAP and SMTP servers and the
			// administrator's address.
			Files.write(new File(webapp, "WEB-INF/conf/group.conf").toPath(), ("1,nissho.example,1,1,imap://127.0.0.1:" + IMAP_PORT
				+ ",smtp://127.0.0.1:" + SMTP_PORT + ",admin@nissho.example\n").getBytes());
			// The form password must match this mail password; login checks it against the IMAP
			// server.
			user("hana@nissho.example", "hana", "hp");
			File f = new File(webapp, "WEB-INF/account/hana@nissho.example.ndt");
			String p = post(new String[] {"proc", "new", "pcmail", "hana@nissho.example", "cellmail", "hana@docomo.example", "name", "花子",
				"password", "hp", "keycode", "k1", "keycode2", "k1"});
			assertTrue(p, p.indexOf("携帯のメールアドレス: hana@docomo.example") > 0);
			p = post(new String[] {"proc", "create", "carrier", "DOCOMO"});
			assertTrue(p, p.indexOf("登録しました") > 0 && account(f).indexOf("CELLULAR_MAIL:hana@docomo.example\n") >= 0);
			has(mail("admin@nissho.example", 1), "操作の種別 : 登録しました。");
			has(mail("hana@nissho.example", 1), "xGate アクセスURL : https://127.0.0.1/xgate/xGate?cmd=ENTRY&id=_1hana_gnissho.example");
			has(mail("hana@docomo.example", 1), "https://127.0.0.1/xgate/xGate?cmd=ENTRY&id=_1hana_gnissho.example");

			// A fresh browser has no session: the delete is refused with (2015) and the account
			// file stays.
			p = new Browser(PC).post("/xgate/form/nissho/AccountManager", new String[] {"proc", "delete", "carrier", "OTHER"}, "Shift_JIS");
			assertTrue(p, p.indexOf("(2015)") > 0 && f.exists()); // a delete from a session that has not logged in
			p = post(new String[] {"proc", "login", "pcmail", "hana@nissho.example", "password", "bad"});
			assertTrue(p, p.indexOf("メールサーバの認証に失敗しました (2005)") > 0 && p.indexOf("メニュー") < 0);
			p = post(new String[] {"proc", "login", "pcmail", "hana@nissho.example", "password", "hp"});
			assertTrue(p, p.indexOf("<h1>メニュー</h1>") > 0 && p.indexOf("花子") > 0);
			post(new String[] {"proc", "edit", "cellmail", "hana@ezweb.example", "name", "花子", "keycode", "k2", "keycode2", "k2"});
			p = post(new String[] {"proc", "modify", "carrier", "AU"});
			assertTrue(p, p.indexOf("変更しました") > 0 && account(f).indexOf("CELLULAR_MAIL:hana@ezweb.example\n") >= 0);
			// 8 is the length of "KEYCODE:"; the value runs to the line end and is the mail
			// password encrypted with the new keycode k2.
			String a = account(f).substring(account(f).indexOf("KEYCODE:") + 8);
			assertEquals("hp", CipherHelper.decryptWithPrefix("k2", a.substring(0, a.indexOf('\n'))));
			has(mail("admin@nissho.example", 2), "操作の種別 : 変更しました。");
			// With carrier AU the URL is http although ssl.imode is on.
			has(mail("hana@ezweb.example", 1), "http://127.0.0.1/xgate/xGate?cmd=ENTRY&id=_1hana_gnissho.example");

			p = post(new String[] {"proc", "delete", "carrier", "OTHER"});
			assertTrue(p, p.indexOf("削除しました") > 0 && !f.exists());
			// Counts are cumulative: the PC address got mails on create, modify and delete; the
			// new phone address got modify and delete, the old one nothing more.
			has(mail("admin@nissho.example", 3), "操作の種別 : 削除しました。");
			has(mail("hana@nissho.example", 3), "アカウントを削除しました。");
			has(mail("hana@ezweb.example", 2), "アカウントを削除しました。");
		} finally {
			// Back to the default configuration so later tests do not see these settings.
			restart(new Properties());
		}
	}

	static void has(String s, String part) {
		assertTrue(s, s.indexOf(part) >= 0);
	}

	String post(String[] pairs) throws Exception {
		return b.post("/xgate/form/nissho/AccountManager", pairs, "Shift_JIS");
	}

	static String account(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The text of the last mail to, after checking that exactly n came to it. */
	static String mail(String to, int n) throws Exception {
		// Every mail to this address during the test is counted, so n grows from step to step.
		MimeMessage[] m = mail.getReceivedMessagesForDomain(to);
		assertEquals(to, n, m.length);
		return (String) m[n - 1].getContent();
	}
}
