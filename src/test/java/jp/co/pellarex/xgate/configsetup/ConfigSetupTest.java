/*
 * Drives the Struts admin console over HTTP and checks both the pages and the files they write
 * under WEB-INF. setUp restarts the webapp with only a system password set, and tearDown stops it
 * again. Tests log in through admin(). They then use submit() to post a page's fields as a browser
 * would send them, with some fields changed. value() and conf() read back what the page shows and
 * what xgate.conf holds after the save.
 */
package jp.co.pellarex.xgate.configsetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.pellarex.xgate.XGateTestCase;

/** The admin console (Struts, *.do): log in with the system password, the settings pages, licence, RELOAD. */
public class ConfigSetupTest extends XGateTestCase {

	/**
	 * Every console login in these tests posts this password, so it must match what setUp hands to
	 * restart.
	 */
	static final String PW = "s3cret";
	/**
	 * The success text the console shows after a save; tests look for it to tell that a submit was
	 * accepted.
	 */
	static final String SAVED = "設定の保存に成功しました。";

	/** each test on a fresh copy with a system password; stopped after, so other tests start clean */
	protected void setUp() throws Exception {
		// The base setUp runs only while mail is still null; once it is set, later tests skip it
		// and only restart.
		if (mail == null) {
			super.setUp();
		}
		Properties p = new Properties();
		p.setProperty("system_password", PW);
		// Only system_password is set, so every other key in xgate.conf starts from what restart
		// provides.
		restart(p);
	}

	protected void tearDown() throws Exception {
		// Stopping the server and dropping the reference after each test means the next setUp
		// brings up its own through restart.
		server.stop();
		server = null;
	}

	public void testLoginMenuLogout() throws Exception {
		Browser b = new Browser(PC);
		assertTrue(b.get("/xgate/topmenu.do").indexOf("name=\"password\"") > 0);
		// A wrong password must give the error message and leave the other console pages behind
		// the login form.
		String page = b.post("/xgate/login.do", new String[] {"password", "wrong"}, "Windows-31J");
		assertTrue(page, page.indexOf("パスワードが違います。") > 0);
		assertTrue(b.get("/xgate/basic.do").indexOf("name=\"password\"") > 0);

		b.post("/xgate/login.do", new String[] {"password", PW}, "Windows-31J");
		// A 302 after the correct password is the sign of a successful login; the menu is then
		// reachable.
		assertEquals(302, b.status);
		page = b.get("/xgate/topmenu.do");
		assertTrue(page, page.indexOf("動作環境設定メニュー") > 0 && page.indexOf("href=\"basic.do\"") > 0);

		// Posting the menu's form with the Struts CANCEL field logs out, so both the answer and a
		// later menu request ask for the password again.
		page = submit(b, page, new String[] {"org.apache.struts.taglib.html.CANCEL", "x"});
		assertTrue(page, page.indexOf("name=\"password\"") > 0);
		assertTrue(b.get("/xgate/topmenu.do").indexOf("name=\"password\"") > 0);
	}

	/** the ten groups of DispatcherAction: each page shows xgate.conf and saves a change (Japanese too) */
	public void testGroupsLoadAndSave() throws Exception {
		Browser b = admin();
		// Each row is the page, the form field, a new value, and the xgate.conf key that field is
		// saved under.
		String[][] groups = {
			{"basic", "urlNotificationFrom", "admin@example.jp", "signon_from"},
			{"common", "inboxName", "受信箱", "inbox_name"},
			{"accountBasic", "maxAliasNumber", "5", "max_alias"},
			{"addressBook", "personalMaxCount", "150", "address_max"},
			{"auth", "authImode", "yes", "auth_by_deviceid.imode"},
			{"custom", "productName", "MyGate", "product_name"},
			{"group", "isUse", "yes", "option_group_use"},
			{"javacat", "convertfilesize", "500", "javacat_convertsize"},
			{"ldap", "url", "ldap://127.0.0.1/", "accountfile_ldap"},
			{"terminal", "max_size_pc", "800", "page_size.pc"}};
		for (int i = 0; i < groups.length; i++) {
			String[] g = groups[i];
			String page = b.get("/xgate/" + g[0] + ".do");
			// The new value must not be shown already, or the later checks would pass without a
			// save.
			assertFalse(g[0], g[2].equals(value(page, g[1])));
			page = submit(b, page, new String[] {g[1], g[2]});
			assertTrue(g[0] + page, page.indexOf(SAVED) > 0);
			assertEquals(g[0], g[2], conf().getProperty(g[3]));
			// Reloading the page proves the saved value is read back from the file, not just
			// echoed from the post.
			assertEquals(g[0], g[2], value(b.get("/xgate/" + g[0] + ".do"), g[1]));
		}
	}

	/** values out of range are refused with their message and not saved; a group reset to its defaults */
	public void testRefusedAndDefaults() throws Exception {
		Browser b = admin();
		String page = submit(b, b.get("/xgate/common.do"), new String[] {"timeout", "1"});
		assertTrue(page, page.indexOf("正しい数値を入力してください。") > 0);
		page = submit(b, b.get("/xgate/javacat.do"), new String[] {"convertfilesize", "5"});
		assertTrue(page, page.indexOf("値が小さすぎます。") > 0);
		page = submit(b, b.get("/xgate/group.do"), new String[] {"isUse", "yes", "entry", "ldap"});
		assertTrue(page, page.indexOf("LDAPによるグループ管理は使用できません。") > 0);
		// None of the three refused submits reached xgate.conf: the keys still hold the values
		// they had before.
		Properties c = conf();
		assertEquals("5", c.getProperty("session_timeout"));
		assertEquals("300", c.getProperty("javacat_convertsize"));
		assertEquals("no", c.getProperty("option_group_use"));

		submit(b, b.get("/xgate/common.do"), new String[] {"timeout", "30", "outboxDisplayName", "Sent"});
		// Without reply=YES the defaults page still shows the saved 30; with it the form shows the
		// default 5, yet the file keeps "Sent" until that form is submitted.
		assertEquals("30", value(b.get("/xgate/commonDefault.do"), "timeout"));
		page = b.get("/xgate/commonDefault.do?reply=YES");
		assertEquals("5", value(page, "timeout"));
		assertEquals("Sent", conf().getProperty("outbox_name"));
		// Submitting the defaults page unchanged writes the defaults: timeout back to 5 and the
		// outbox name to Outbox.
		assertTrue(submit(b, page, new String[0]).indexOf(SAVED) > 0);
		assertEquals("5", conf().getProperty("session_timeout"));
		assertEquals("Outbox", conf().getProperty("outbox_name"));
	}

	/** ACL (access.dat), log (log.conf), notice and spam filter pages */
	public void testDedicatedPages() throws Exception {
		Browser b = admin();
		// A null value drops acl[0].allow from the post, which unchecks it as a browser would.
		String page = submit(b, b.get("/xgate/acl.do"), new String[] {"acl[0].allow", null, "acl[1].settings", "127.0.0.1"});
		assertTrue(page, page.indexOf(SAVED) > 0);
		String acl = new String(Files.readAllBytes(new File(webapp, "WEB-INF/conf/access.dat").toPath()));
		assertTrue(acl, acl.startsWith("config:\nadmin:127.0.0.1\n#device_wml:\n"));
		page = b.get("/xgate/acl.do");
		assertTrue(page, value(page, "acl[0].allow") == null && "127.0.0.1".equals(value(page, "acl[1].settings")));
		// A new browser's login is refused by the new access rules, while the session b opened
		// earlier keeps saving pages below.
		page = new Browser(PC).post("/xgate/login.do", new String[] {"password", PW}, "Windows-31J");
		assertTrue(page, page.indexOf("このアドレスからのアクセスは許可されていません。") > 0);

		String html = new File(webapp, "x.html").getPath();
		page = submit(b, b.get("/xgate/log.do"), new String[] {"isUseHtmlLog", "on", "htmlLogfilePath", html});
		assertTrue(page, page.indexOf(SAVED) > 0);
		Properties log = new Properties();
		log.load(new FileInputStream(new File(webapp, "WEB-INF/conf/log.conf")));
		// Turning the HTML log on adds appender E to the root category and points its file at the
		// given path.
		assertEquals("INFO,D,E,A", log.getProperty("log4j.rootCategory"));
		assertEquals(html, log.getProperty("log4j.appender.E.File"));

		page = submit(b, b.get("/xgate/notice.do"), new String[] {"isUse", "on", "interval", "15"});
		assertTrue(page, page.indexOf(SAVED) > 0);
		assertEquals("yes", conf().getProperty("option_recentmail_use"));
		assertEquals("15", conf().getProperty("notice_interval"));

		// The dictionary's header line gives 120 mails and its two word lines give 2 words, which
		// the page must show.
		Files.write(new File(webapp, "WEB-INF/conf/ham.dic").toPath(), "!120\nfree,3\nmoney,2\n".getBytes());
		page = b.get("/xgate/spamFilter.do");
		assertTrue(page, page.indexOf("120 通</td><td>2 語") > 0);
		page = submit(b, page, new String[] {"isUse", "yes", "mailbox", "Junk"});
		assertTrue(page, page.indexOf(SAVED) > 0);
		assertEquals("yes", conf().getProperty("spam_filter"));
		assertEquals("Junk", conf().getProperty("spam_mailbox"));
	}

	/** a new admin password: a mismatch refused; after the change the old one no longer logs in */
	public void testChangePassword() throws Exception {
		Browser b = admin();
		String page = submit(b, b.get("/xgate/changePassword.do"), new String[] {"password1", "newpass", "password2", "newpasz"});
		assertTrue(page, page.indexOf("パスワードが一致しません。") > 0);
		page = submit(b, page, new String[] {"password1", "newpass", "password2", "newpass"});
		assertTrue(page, page.indexOf(SAVED) > 0);
		// The new password is stored with a {sha1} prefix, not as typed.
		assertTrue(conf().getProperty("system_password").startsWith("{sha1}"));
		Browser c = new Browser(PC);
		// A fresh browser shows the change: the old password is refused and the new one gets the
		// 302 of a successful login.
		assertTrue(c.post("/xgate/login.do", new String[] {"password", PW}, "Windows-31J").indexOf("パスワードが違います。") > 0);
		c.post("/xgate/login.do", new String[] {"password", "newpass"}, "Windows-31J");
		assertEquals(302, c.status);
	}

	/** no key: the trial state; a malformed code is refused and nothing is stored */
	public void testLicence() throws Exception {
		Browser b = admin();
		String page = b.get("/xgate/licenseInfo.do");
		assertTrue(page, page.indexOf("試用版") > 0);
		page = submit(b, b.get("/xgate/license.do"), new String[] {"code1", "f90", "code2", "05040000"});
		assertTrue(page, page.indexOf("未入力の項目があります。") > 0);
		// All four fields are given but the code is malformed, so it is refused and no licence
		// file is written.
		page = submit(b, page, new String[] {"code1", "f90", "code2", "05040000", "code3", "000005", "code4", "000000000000"});
		assertTrue(page, page.indexOf("ライセンスコードが正しくありません。") > 0);
		assertFalse(new File(webapp, "WEB-INF/account/license.dat").exists());
	}

	/** OTP page; after the save the xGate servlet runs with it (RELOAD): its pages lead to the OTP login. RELOAD not asked by the console is refused */
	public void testOtpAndReload() throws Exception {
		Browser b = admin(), pc = new Browser(PC);
		// RELOAD sent straight to the xGate servlet is answered like an unknown command, with a
		// link to ENTRY.
		String page = pc.get("cmd=RELOAD");
		assertTrue(page, page.indexOf("[RELOAD]") > 0 && page.indexOf("cmd=ENTRY") > 0);

		page = submit(b, b.get("/xgate/otp.do"), new String[] {"isUse", "on", "otpLength", "6", "host0", "127.0.0.1", "port0", "1812"});
		assertTrue(page, page.indexOf("秘密鍵1を入力してください。") > 0);
		// The error page is resubmitted with only the missing secret added; host, port and the
		// other fields come back from the page itself.
		page = submit(b, page, new String[] {"password0", "radsecret"});
		assertTrue(page, page.indexOf(SAVED) > 0);
		Properties c = conf();
		assertEquals("yes", c.getProperty("option_radius_use"));
		assertEquals("6", c.getProperty("otplength"));
		// startsWith is used because the stored value carries more after host:port.
		assertTrue(c.getProperty("radius_host0"), c.getProperty("radius_host0").startsWith("127.0.0.1:1812"));
		assertEquals("127.0.0.1", value(b.get("/xgate/otp.do"), "host0"));

		page = pc.get("cmd=RELOAD");
		// Still refused, but the link now leads to SECURE_ENTRY, so the servlet is running with
		// the OTP setting the console saved.
		assertTrue(page, page.indexOf("[RELOAD]") > 0 && page.indexOf("cmd=SECURE_ENTRY") > 0);
	}

	// ---- helpers

	/** logged in to the console */
	Browser admin() throws IOException {
		Browser b = new Browser(PC);
		b.post("/xgate/login.do", new String[] {"password", PW}, "Windows-31J");
		assertEquals(302, b.status);
		return b;
	}

	/** posts the page's form as a browser fills it, with changes (name, value; null unchecks) */
	static String submit(Browser b, String page, String[] changes) throws IOException {
		ArrayList f = new ArrayList();
		// Matches either a select with its body or any input tag; group 3 holds an input's
		// attributes and is null for a select.
		Matcher m = Pattern.compile("<select name=\"([^\"]*)\">(.*?)</select>|<input(\\s[^>]*)>", Pattern.DOTALL).matcher(page);
		while (m.find()) {
			String tag = m.group(3), type = tag == null ? null : attr(tag, "type");
			if (tag == null) {
				// The option marked selected gives the select's value; with none marked an empty
				// value is sent.
				Matcher o = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(m.group(2));
				f.add(new String[] {m.group(1), o.find() ? o.group(1) : ""});
			} else if (attr(tag, "name") != null && !"submit".equals(type)
				&& (!"checkbox".equals(type) && !"radio".equals(type) || tag.indexOf(" checked") > 0)) {
				f.add(new String[] {attr(tag, "name"), attr(tag, "value")});
			}
		}
		for (int i = 0; i < changes.length; i += 2) {
			// Walking backwards removes every earlier pair with this name without skipping
			// entries. For example, timeout=5 from the page is removed before timeout=30 is
			// appended.
			for (int j = f.size() - 1; j >= 0; j--) {
				if (((String[]) f.get(j))[0].equals(changes[i])) {
					f.remove(j);
				}
			}
			// A null value leaves the field out entirely, as an unchecked box would be.
			if (changes[i + 1] != null) {
				f.add(new String[] {changes[i], changes[i + 1]});
			}
		}
		String[] pairs = new String[f.size() * 2];
		for (int i = 0; i < f.size(); i++) {
			pairs[i * 2] = ((String[]) f.get(i))[0];
			pairs[i * 2 + 1] = ((String[]) f.get(i))[1];
		}
		// The target is the action of the first form tag on the page; a page without one makes
		// substring throw.
		return b.post(attr(page.substring(page.indexOf("<form")), "action"), pairs, "Windows-31J");
	}

	static String attr(String tag, String name) {
		// Pattern.quote makes names such as acl[0].allow match literally; only a double-quoted
		// value preceded by whitespace is found, and the first match wins.
		Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	/** the value a page's field shows (a checkbox or radio button only when checked) */
	static String value(String page, String name) {
		Matcher m = Pattern.compile("<input [^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>").matcher(page);
		while (m.find()) {
			// For a radio group the checked button's value is returned; an unchecked checkbox
			// yields null, as test 136 expects.
			if (m.group().indexOf("\"checkbox\"") < 0 && m.group().indexOf("\"radio\"") < 0 || m.group().indexOf(" checked") > 0) {
				return attr(m.group(), "value");
			}
		}
		return null;
	}

	static Properties conf() throws IOException {
		Properties p = new Properties();
		// The file is reread on each call and read as UTF-8, so Japanese values saved by the
		// console compare directly.
		p.load(new InputStreamReader(new FileInputStream(new File(webapp, "WEB-INF/conf/xgate.conf")), "UTF-8"));
		return p;
	}
}
