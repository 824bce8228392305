/*
 * Most tests restart the servlet with their own Properties, make accounts with account(), drive
 * the pages through the shared browser b, and restore the defaults with an empty restart in
 * finally; testSignonAndChangePassword runs under the current settings without a restart. login()
 * replaces b with a new PC browser and post() sends through whatever b holds, so steps after
 * login() share its session until a test assigns b itself. The static helpers read the GreenMail
 * store, send raw HTTP from a chosen local address, pull hrefs out of pages and decrypt the stored
 * mail password.
 */
package jp.co.pellarex.xgate;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import jp.co.pellarex.util.CipherHelper;

import org.tinyradius.util.RadiusServer;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;

/** Ways in: one-time password over RADIUS, sign-on and password change, easy login, portal, account lock, access rules. */
public class LoginVariantsTest extends XGateTestCase {

	/**
	 * Reassigned whenever a test switches device; testEasyLogin also changes its userAgent in
	 * place to keep the session.
	 */
	Browser b;

	/** option_radius_use: SE page, SECURE_LOGIN checked by TinyRadius (PIN + OTP), a wrong OTP; phone pages; the command-line client. */
	public void testOneTimePassword() throws Exception {
		// Collects each user name the RADIUS server is asked about; three SECURE_LOGIN posts are
		// made but only two lookups of tok1 are expected, so one of them ends without a RADIUS
		// request.
		final Vector asked = new Vector();
		RadiusServer rs = new RadiusServer() {
			public String getSharedSecret(InetSocketAddress client) {
				return "s3cret";
			}
			// Only tok1 has a password, 1234567890, which equals SECURE_PIN 1234 followed by OTP
			// 567890; OTP 567891 gives 1234567891 and is refused.
			public String getUserPassword(String user) {
				asked.add(user);
				return user.equals("tok1") ? "1234567890" : null;
			}
		};
		// Port 0 makes the system pick a free UDP port; the socket is closed again so the RADIUS
		// server can bind that port.
		DatagramSocket d = new DatagramSocket(0);
		String rp = String.valueOf(d.getLocalPort());
		d.close();
		rs.setListenAddress(InetAddress.getByName("127.0.0.1"));
		rs.setAuthPort(Integer.parseInt(rp));
		// Starts the authentication listener only, without the accounting one.
		rs.start(true, false);
		Properties c = new Properties();
		c.setProperty("option_radius_use", "yes");
		c.setProperty("otplength", "6");
		c.setProperty("access_only_otp", "yes");
		// Host and port, then the shared secret, which must match getSharedSecret for requests to
		// be accepted.
		c.setProperty("radius_host", "127.0.0.1:" + rp + ",s3cret");
		restart(c);
		try {
			// SECURE_ID names the token the RADIUS server is asked about, SECURE_PIN the PIN put
			// before the OTP.
			account("o1", "pw", "uo1", "mp", "SECURE_ID:tok1\nSECURE_PIN:1234\n");
			// One delivered mail, so a successful login shows 未読 1 / 全 1.
			deliver("uo1", "Subject: otp\r\n\r\nx\r\n");
			b = new Browser(PC);
			String p = b.get("cmd=SE");
			assertTrue(p, p.indexOf("value=\"SECURE_LOGIN\"") > 0 && p.indexOf("name=\"otp\"") > 0);
			p = post("SECURE_LOGIN", new String[] {"subno", "o1", "password", "pw", "otp", "567891"});
			assertTrue(p, p.indexOf("ワンタイムパスワードの認証に失敗しました。") > 0 && p.indexOf("cmd=SECURE_ENTRY") > 0);
			p = post("SECURE_LOGIN", new String[] {"subno", "o1", "password", "", "otp", "567890"});
			assertTrue(p, p.indexOf("入力内容が正しくありません。") > 0);
			p = post("SECURE_LOGIN", new String[] {"subno", "o1", "password", "pw", "otp", "567890"});
			assertTrue(p, p.indexOf("未読 1 / 全 1") > 0);
			assertEquals("[tok1, tok1]", asked.toString());
			post("LOGIN", new String[] {"subno", "o1", "password", "pw"});
			// With access_only_otp a plain LOGIN is refused even with the right password.
			assertEquals(403, b.status); // access_only_otp
			b = new Browser(IMODE);
			// Both phone pages are joined so one regex checks the SECURE_LOGIN form and the HDML
			// OTP field together.
			p = b.get("cmd=SECURE_ENTRY2") + b.get("cmd=RADIUS_ENTRY_HDML");
			assertTrue(p, p.matches("(?s).*cmd=SECURE_LOGIN\".*name=\"otp\".*<HDML.*KEY=otp.*"));
			// Host, secret, user, password and port for the command-line client; changing the last
			// digit of a[3] turns accept into reject.
			String[] a = {"127.0.0.1", "s3cret", "tok1", "1234567890", rp};
			assertEquals("accept", java(webapp, "com.solviro.net.radius.test", a).trim());
			a[3] = "1234567891";
			assertEquals("reject", java(webapp, "com.solviro.net.radius.test", a).trim());
		} finally {
			rs.stop();
			restart(new Properties());
		}
	}

	/** CHANGE_PASS: LOGIN sends to SIGNON_ENTRY (the keycode typed again, not in the link); SIGNON, ENTRY_USER set keycode and mail password; CHANGE_PASSWORD, a wrong old password. */
	public void testSignonAndChangePassword() throws Exception {
		// CHANGE_PASS:1 makes a successful LOGIN ask for a new password instead of showing the
		// mail list.
		File f = account("s1", "key1", "us1", "mp", "CHANGE_PASS:1\n");
		String p = login("s1", "key1");
		assertTrue(p, p.indexOf("パスワードを変更してください。") > 0);
		String signon = link(p, "cmd=SIGNON_ENTRY");
		assertTrue(signon, signon.indexOf("key1") < 0);
		// The user parameter is taken from the link and URL-decoded before it is looked for in the
		// page, which shows it decoded.
		String user = signon.replaceAll(".*user=([^&]*).*", "$1");
		p = b.get(signon);
		user = URLDecoder.decode(user, "UTF-8");
		assertTrue(p, p.indexOf("value=\"SIGNON\"") > 0 && p.indexOf(user) > 0);
		assertTrue(post("SIGNON", new String[] {"user", user, "key", "wrong"}).indexOf("入力内容が正しくありません。") > 0); // a mistyped keycode
		// ENTRY_USER before SIGNON has checked the keycode
		assertTrue(post("ENTRY_USER", new String[] {"user", "s1", "key", "key9", "pass", "mp"}).indexOf("入力内容が正しくありません。") > 0);
		// Only after SIGNON accepts key1 does the page offer ENTRY_USER; the same call without it
		// was refused just above.
		p = post("SIGNON", new String[] {"user", user, "key", "key1"});
		assertTrue(p, p.indexOf("value=\"ENTRY_USER\"") > 0 && p.indexOf("name=\"user\" value=\"s1\"") > 0);
		p = post("ENTRY_USER", new String[] {"user", "s1", "key", "key2", "pass", "mp"});
		assertTrue(p, p.indexOf("s1のパスワードを設定しました。") > 0 && p.indexOf("cmd=ENTRY&id=s1") > 0);
		assertTrue(post("SIGNON", new String[] {"user", user, "key", "key1"}).indexOf("パスワードは設定済みです。") > 0);
		String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// ENTRY_USER removed CHANGE_PASS and re-encrypted the mail password mp under the new
		// keycode key2.
		assertTrue(s, s.indexOf("CHANGE_PASS") < 0 && keycode(s, "key2").equals("mp"));
		assertTrue(login("s1", "key2").indexOf("未読 0 / 全 0") > 0);
		String[] c = {"subno", "s1", "id", "s1", "old_keycode", "key2", "old_password", "bad", "new_keycode", "key3", "new_password", "mp"};
		assertEquals("NG", post("CHANGE_PASSWORD", c).trim());
		// c[7] is old_password; mp instead of bad turns NG into OK, and the stored password is
		// then encrypted under key3.
		c[7] = "mp";
		assertEquals("OK", post("CHANGE_PASSWORD", c).trim());
		assertEquals("mp", keycode(new String(Files.readAllBytes(f.toPath()), "UTF-8"), "key3"));
		b = new Browser(IMODE);
		assertTrue(b.get("cmd=ENTRY2&id=s1").indexOf("name=\"subno\" value=\"s1\"") > 0);
		// An UP.Browser agent gets HDML, checked through the content type.
		b = new Browser("UP.Browser/3.04-TS13 UP.Link/3.4.4");
		p = b.get("cmd=ENTRY_HDML&subno=s1");
		assertTrue(b.contentType + p, b.contentType.startsWith("text/x-hdml") && p.indexOf("DEFAULT=\"s1\"") > 0);
	}

	/** login_type 2: log in by number, EASY_LOGIN_ENTRY / EASY_LOGIN_SET register the serial its utn form sends as SUB_ID, then the serial and password alone; registering twice. */
	public void testEasyLogin() throws Exception {
		Properties c = new Properties();
		c.setProperty("login_type", "2");
		c.setProperty("auth_by_deviceid.imode", "yes");
		restart(c);
		try {
			account("e1", "pw", "ue1", "mp", null);
			b = new Browser("DoCoMo/2.0 P903i(c100;TB;W24H12)"); // a real phone: its serial only with a form or link that has utn
			String p = b.get("cmd=ENTRY");
			assertTrue(p, p.indexOf("name=\"submit\"") > 0 && p.indexOf("name=\"subno_homepage\"") > 0);
			p = post("LOGIN", new String[] {"subno_homepage", "e1", "password_homepage", "pw", "submit_homepage", "x"});
			assertTrue(p, p.indexOf("inbox 0/0") > 0);
			p = b.get("cmd=EASY_LOGIN_ENTRY");
			assertTrue(p, p.indexOf("value=\"EASY_LOGIN_SET\"") > 0 && p.indexOf(" utn>") > 0);
			// The same browser keeps its session but now sends the i-mode agent, and
			// EASY_LOGIN_SET files the account under 123456789012345.ndt.
			b.userAgent = IMODE;
			p = post("EASY_LOGIN_SET", new String[0]);
			assertTrue(p, p.indexOf("端末IDを登録しました。") > 0 && p.indexOf("%%") < 0);
			File dir = new File(webapp, "WEB-INF/account");
			// After registration the account lives only under the serial, with CELLULAR:e1 naming
			// the login.
			assertFalse(new File(dir, "e1.ndt").exists());
			String s = new String(Files.readAllBytes(new File(dir, "123456789012345.ndt").toPath()), "UTF-8");
			assertTrue(s, s.indexOf("SUB_ID:123456789012345") >= 0 && s.indexOf("CELLULAR:e1") >= 0);
			assertTrue(post("EASY_LOGIN_SET", new String[0]).indexOf("この端末IDは既に登録されています。") > 0);
			b = new Browser(IMODE);
			// A fresh phone sends no subno, only the password, and still reaches the INBOX.
			assertTrue(post("LOGIN", new String[] {"password", "pw", "submit", "x"}).indexOf("inbox 0/0") > 0);
		} finally {
			restart(new Properties());
		}
	}

	/** show_portal: LOGIN goes to HOME (potal.jsp, unseen count of the INBOX); SP and SHOW_POTAL are the same page; its folder link lists the folders. */
	public void testPortal() throws Exception {
		Properties c = new Properties();
		c.setProperty("show_portal", "yes");
		restart(c);
		try {
			account("h1", "pw", "uh1", "mp", null);
			deliver("uh1", "Subject: a\r\n\r\nx\r\n");
			// A second INBOX mail already flagged SEEN: two mails, one unseen, so the portal shows
			// inbox(1) and SI shows 1/2.
			inbox("uh1").appendMessage(GreenMailUtil.newMimeMessage("Subject: b\r\n\r\nx\r\n"), new Flags(Flags.Flag.SEEN), new Date());
			b = new Browser(IMODE);
			// Session ids are stripped so the LOGIN page compares equal to the SP and SHOW_POTAL
			// pages.
			String p = post("LOGIN", new String[] {"subno", "h1", "password", "pw"}).replaceAll(";jsessionid=[^?]*", "");
			assertTrue(p, p.indexOf("cmd=SI&amp;subno=h1\">inbox(1)</a>") > 0 && p.indexOf("cmd=LOGOUT") > 0);
			assertEquals(p, b.get("cmd=SP"));
			assertEquals(p, b.get("cmd=SHOW_POTAL"));
			assertTrue(b.get("cmd=SI&subno=h1").indexOf("inbox 1/2") > 0);
			p = b.get(link(p, "cmd=SMB"));
			assertTrue(p, p.indexOf("フォルダを選んでください。") > 0 && p.indexOf(">inbox<") > 0 && p.indexOf("%%") < 0);
		} finally {
			restart(new Properties());
		}
	}

	/** login_fault_limit 2: a good login resets the count; two failures lock the account even for the right password and mail the administrator. */
	public void testAccountLock() throws Exception {
		Properties c = new Properties();
		c.setProperty("login_fault_limit", "2");
		// Lock notices go out over GreenMail's SMTP port, so they arrive in the store read by
		// inbox().
		c.setProperty("signon_smtp", "127.0.0.1");
		c.setProperty("signon_smtp_port", String.valueOf(SMTP_PORT));
		restart(c);
		try {
			// The lock notice is expected at uadm@localhost, the mail user of this USER_LEVEL:1
			// account.
			account("adm", "pw", "uadm", "mp", "USER_LEVEL:1\n");
			account("k1", "pw", "uk1", "mp", null);
			// Trace with limit 2: 0 fails, 1 succeeds and resets, 2 fails, 3 resets, 4 and 5 fail
			// twice in a row, so 6 is locked despite pw.
			String[] tries = {"bad", "pw", "bad", "pw", "bad", "bad", "pw"};
			String p = "";
			for (int i = 0; i < tries.length; i++) {
				// Each page is prefixed with its index so the regex below can check the order of
				// results.
				p += i + login("k1", tries[i]);
			}
			assertTrue(p, p.matches("(?s)0.*失敗.*1.*未読.*2.*失敗.*3.*未読.*4.*失敗.*5.*失敗.*6.*アカウントをロックしました。.*"));
			List l = inbox("uadm").getMessages();
			assertEquals(1, l.size());
			MimeMessage[] m = {((StoredMessage) l.get(0)).getMimeMessage()};
			assertEquals("xGate account locked", m[0].getSubject());
			assertEquals("uadm@localhost", m[0].getAllRecipients()[0].toString());
			assertTrue((String) m[0].getContent(), ((String) m[0].getContent()).matches("(?s)xGate のアカウントをロックしました。.*ユーザ: k1.*uk1@localhost.*"));
		} finally {
			restart(new Properties());
		}
	}

	/** access.dat device_pc, the accessFilter classes (TBS user list) and the virtual host sending LOGIN on to the real host. */
	public void testAccessRules() throws Exception {
		File users = File.createTempFile("tbs", ".txt");
		// Only login name ua1 is listed, so a1 gets in and a2 (ua2) gets 403.
		write(users, "ua1,x\n".getBytes());
		Properties c = new Properties();
		c.setProperty("accessFilter", "jp.co.pellarex.xgate.util.AccessFilter, jp.co.pellarex.app.tbs.TBSAccessFilter");
		c.setProperty("tbs.accessfile", users.getPath());
		c.setProperty("virtual_host", "localhost");
		c.setProperty("real_host", "127.0.0.1");
		restart(c);
		try {
			// access.dat is written after restart(c) and restartSame() follows before any request.
			write(new File(webapp, "WEB-INF/conf/access.dat"), "device_pc: 127.0.0.1\n".getBytes());
			restartSame();
			account("a1", "pw", "ua1", "mp", null);
			account("a2", "pw", "ua2", "mp", null);
			assertTrue(login("a1", "pw").indexOf("未読 0 / 全 0") > 0);
			String p = raw("127.0.0.2", "127.0.0.1", b.cookie, "cmd=ST");
			assertTrue(p, p.indexOf("アクセスが許可されていません。 [8]") > 0);
			login("a2", "pw");
			assertEquals(403, b.status);
			// Host localhost is the virtual host; the reply must redirect to the real host with a
			// sid and must not echo the password.
			p = raw("127.0.0.1", "localhost:" + port, "x=y", "cmd=LOGIN&subno=a1&password=pw");
			assertTrue(p, p.indexOf("Location: http://127.0.0.1:" + port + "/xgate/xGate?sid=") > 0 && p.indexOf("password") < 0);
			b = new Browser(PC);
			// Keeps only the path and query after the host in the Location header.
			p = b.get(p.replaceAll("(?s).*Location: http://[^/]*(\\S*).*", "$1"));
			assertTrue(p, p.indexOf("未読 0 / 全 0") > 0);
		} finally {
			restart(new Properties());
		}
	}

	static MailFolder inbox(String user) throws Exception {
		return mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUser(user));
	}

	/** A PC posting the form fields to the servlet with the query cmd=q; returns the page. */
	String post(String q, String[] fields) throws Exception {
		// The command rides in the query string; fields are encoded in Shift_JIS.
		return b.post("/xgate/xGate?cmd=" + q, fields, "Shift_JIS");
	}

	/** LOGIN as a new PC browser (b). */
	String login(String subno, String password) throws Exception {
		b = new Browser(PC);
		return post("LOGIN", new String[] {"subno", subno, "password", password});
	}

	/** A form POST over a plain socket from the address from, with the Host header host. */
	static String raw(String from, String host, String cookie, String form) throws Exception {
		Socket s = new Socket();
		// Binding before connecting makes the server see from as the client address.
		s.bind(new InetSocketAddress(from, 0));
		s.connect(new InetSocketAddress("127.0.0.1", port));
		// HTTP/1.0 so the server closes the connection after one reply; Content-Length uses the
		// character count, which equals the byte count only for ASCII forms.
		s.getOutputStream().write(("POST /xgate/xGate HTTP/1.0\r\nHost: " + host + "\r\nUser-Agent: " + PC + "\r\nCookie: " + cookie
			+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form).getBytes("ISO-8859-1"));
		// The whole reply, headers included, is returned, which lets callers look for Location.
		return new String(read(s.getInputStream()), "Shift_JIS");
	}

	static String link(String page, String s) {
		int i = page.indexOf(s);
		assertTrue(s + " not in " + page, i >= 0);
		// Goes back to the nearest href=" before the match and skips its six characters, so "<a
		// href=\"x?a=1&amp;b\">cmd=..." yields x?a=1&b.
		i = page.lastIndexOf("href=\"", i) + 6;
		return page.substring(i, page.indexOf('"', i)).replaceAll("&amp;", "&");
	}

	/** The mail password in the account record s, decrypted with the keycode k. */
	static String keycode(String s, String k) throws Exception {
		// Takes the KEYCODE value up to the next whitespace and decrypts it with k.
		return CipherHelper.decryptWithPrefix(k, s.replaceAll("(?s).*KEYCODE:(\\S*).*", "$1"));
	}
}
