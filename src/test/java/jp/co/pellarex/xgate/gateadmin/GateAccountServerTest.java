package jp.co.pellarex.xgate.gateadmin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import jp.co.pellarex.xgate.XGateTestCase;

import com.icegreen.greenmail.util.GreenMailUtil;

/** GateAdmin (account administration) over HTTP: each test starts a fresh webapp with no licence key (trial: 2 accounts). */
public class GateAccountServerTest extends XGateTestCase {

	static final String A = "/xgate/GateAdmin";

	/** Fresh webapp (sign-on mails to GreenMail, these settings) with an administrator "admin" of this level, logged in. */
	static Browser start(String level, String[] conf) throws Exception {
		Properties p = new Properties();
		p.setProperty("signon_smtp", "127.0.0.1");
		p.setProperty("signon_smtp_port", "" + SMTP_PORT);
		// conf holds name/value pairs and may be null. An odd length fails at conf[i + 1].
		for (int i = 0; conf != null && i < conf.length; i += 2) {
			p.setProperty(conf[i], conf[i + 1]);
		}
		restart(p);
		// This administrator is one of the 2 trial accounts, so each test can create only one
		// more.
		account("admin", "adkey", "admin", "adpass", "USER_LEVEL:" + level + "\n");
		Browser b = new Browser(PC);
		assertTrue(login(b, "admin", "adpass", "adkey").indexOf("cmd=LOGOUT") > 0);
		return b;
	}

	static String login(Browser b, String name, String password, String key) throws Exception {
		return post(b, new String[] {"cmd", "LOGIN", "telno", name, "password", password, "key", key});
	}

	static String post(Browser b, String[] pairs) throws Exception {
		return b.post(A, pairs, "Shift_JIS");
	}

	/** A file of WEB-INF/account (read as Shift_JIS, as group.dat is written), or null. */
	static String file(String path) throws Exception {
		File f = new File(webapp, "WEB-INF/account/" + path);
		// Returns null rather than failing, so tests can assert that a file was deleted or never
		// written.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "Shift_JIS") : null;
	}

	/** Bodies of the mails GreenMail got for this address. */
	static String mailTo(String address) throws Exception {
		StringBuffer sb = new StringBuffer();
		MimeMessage[] m = mail.getReceivedMessages();
		for (int i = 0; i < m.length; i++) {
			// Only the first recipient is compared. When nothing matches, the result is "".
			if (m[i].getAllRecipients()[0].toString().equals(address)) {
				sb.append(GreenMailUtil.getBody(m[i])).append('\n');
			}
		}
		return sb.toString();
	}

	/** What a browser sends for the page's first form (checked boxes, selected options), with these fields set (null: left out). */
	static String[] form(String page, String[] set) {
		ArrayList l = new ArrayList();
		// Only the text before the first </form> is scanned, so later forms are ignored and a page
		// without one makes substring throw. DOTALL lets a select span lines, and the lazy match
		// stops at its own </select>.
		Matcher m = Pattern.compile("<input([^>]*)>|<select([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(page.substring(0, page.indexOf("</form>")));
		while (m.find()) {
			String a = m.group(1) != null ? m.group(1) : m.group(2), type = attr(a, "type"), v = attr(a, "value");
			if (m.group(2) != null) {
				Matcher o = Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(m.group(3));
				for (v = null; o.find();) {
					// The first option is taken unless a later one is marked selected, and then
					// the last selected one wins. A select with no options is sent as "".
					v = v == null || o.group(2) != null ? o.group(1) : v;
				}
			} else if ("submit".equals(type) || ("checkbox".equals(type) || "radio".equals(type)) && a.indexOf(" checked") < 0) {
				continue;
			}
			// An input without a name adds a null name.
			l.add(attr(a, "name"));
			l.add(v == null ? "" : v);
		}
		for (int i = 0; i < set.length; i += 2) {
			// Each removal of index j drops the name and its value, since the list shifts left.
			// The loop repeats until no pair of that name is left, e.g. a group of checked boxes.
			for (int j = l.indexOf(set[i]); j >= 0; j = l.indexOf(set[i])) {
				l.remove(j);
				l.remove(j);
			}
			// A null value leaves the field out. Otherwise the new pair goes at the end, so set
			// must hold name/value pairs of even length.
			if (set[i + 1] != null) {
				l.add(set[i]);
				l.add(set[i + 1]);
			}
		}
		return (String[]) l.toArray(new String[0]);
	}

	static String attr(String a, String n) {
		// The leading \s stops a name from matching the tail of a longer attribute name. Only
		// double-quoted values are found, and n goes into the regex as it is.
		Matcher m = Pattern.compile("\\s" + n + "=\"([^\"]*)\"").matcher(a);
		return m.find() ? m.group(1) : null;
	}

	/** The new-account form filled for this sub ID (also login name; mail servers as the form proposes), then these fields. */
	static String[] newAccount(String page, String subid, String[] more) {
		// The phone number is "090" plus the sub ID, e.g. "090newu", which the search for "090new"
		// relies on. Password and key are given twice for their confirmation fields.
		ArrayList l = new ArrayList(Arrays.asList(new String[] {"telno", "090" + subid, "subid", subid, "login", subid,
			"email", subid + "@localhost", "password", "pw", "password2", "pw", "key", "k", "key2", "k"}));
		l.addAll(Arrays.asList(more));
		// Fields left out here keep what the form proposes, such as the mail servers.
		return form(page, (String[]) l.toArray(new String[0]));
	}

	/** login refused with a wrong password, the menu, TOP, LOGOUT (the session is gone afterwards) */
	public void testAdminLogin() throws Exception {
		start("1", null);
		Browser b = new Browser(PC);
		String page = login(b, "admin", "wrong", "adkey");
		assertTrue(page, page.indexOf("パスワードが正しくありません") > 0 && page.indexOf("name=\"telno\"") > 0);
		page = b.get(A + "?cmd=TOP");
		assertTrue(page, page.indexOf("一定時間操作がなかった") > 0);
		page = login(b, "admin", "adpass", "adkey");
		assertTrue(page, page.indexOf("cmd=NEW_ACCOUNT_ENTRY") > 0 && page.indexOf("cmd=SHOW_LICENSE") > 0);
		assertTrue(b.get(A + "?cmd=TOP").indexOf("cmd=MODIFY_ACCOUNT_USER") > 0);
		page = b.get(A + "?cmd=LOGOUT");
		assertTrue(page, page.indexOf("value=\"LOGIN\"") > 0);
		page = b.get(A + "?cmd=TOP");
		assertTrue(page, page.indexOf("一定時間操作がなかった") > 0);
	}

	/** create (sign-on mails to the phone and the PC address), a duplicate refused and shown again, search, edit, delete */
	public void testAccounts() throws Exception {
		Browser b = start("1", null);
		String[] f = newAccount(b.get(A + "?cmd=NEW_ACCOUNT_ENTRY"), "newu", new String[] {"fullname", "新 太郎",
			"EasyAddress", "newu-phone@localhost", "easy_send", "1", "url_send", "1"});
		String page = post(b, f);
		assertTrue(page, page.indexOf("アカウントを登録しました。") > 0);
		assertTrue(file("newu.ndt"), file("newu.ndt").indexOf("CELLULAR_MAIL:newu-phone@localhost") >= 0);
		assertTrue(mailTo("newu-phone@localhost").indexOf("/xgate/xGate?cmd=ENTRY&id=newu") > 0);
		assertTrue(mailTo("newu@localhost").indexOf("http://127.0.0.1:" + port + A) > 0);
		page = post(b, f);
		assertTrue(page, page.indexOf("既に登録されています") > 0);
		// This shows the refused entry again with the values it was posted with.
		page = b.get(A + "?cmd=NEW_ACCOUNT_ENTRY2");
		assertTrue(page, page.indexOf("value=\"新 太郎\"") > 0);
		page = post(b, new String[] {"cmd", "MODIFY_ACCOUNT_SEARCH", "telno", "090new"});
		assertTrue(page, page.indexOf("<td>newu</td>") > 0 && page.indexOf("<td>admin</td>") < 0);
		page = post(b, new String[] {"cmd", "MODIFY_ACCOUNT_ENTRY", "telno", "newu"});
		page = post(b, form(page, new String[] {"fullname", "新 次郎", "alias_name_1", "work", "alias_value_1", "INBOX.work"}));
		assertTrue(page, page.indexOf("設定を変更しました。") > 0);
		assertTrue(post(b, new String[] {"cmd", "MODIFY_ACCOUNT_SEARCH", "telno", "newu"}).indexOf("新 次郎") > 0);
		assertTrue(file("newu.ndt"), file("newu.ndt").indexOf("ALIAS_1:") >= 0);
		page = post(b, new String[] {"cmd", "DELETE_ACCOUNT", "subid", "newu"});
		assertTrue(page, page.indexOf("アカウントを削除しました。") > 0);
		assertNull(file("newu.ndt"));
	}

	/** a user (not an administrator, English) edits his own account and key code; admin commands and other accounts are closed to him */
	public void testUserEditsOwnAccount() throws Exception {
		start("1", null);
		account("u1", "ukey", "u1", "upass", "USER_LANGUAGE:1\n");
		Browser b = new Browser(PC);
		String page = login(b, "u1", "upass", "ukey");
		assertTrue(page, page.indexOf("name=\"subid\" value=\"u1\" readonly") > 0 && page.indexOf("<select name=\"level\"") < 0);
		page = post(b, form(page, new String[] {"bcc_mail", "u1-copy@localhost", "key", "newkey", "key2", "newkey"}));
		assertTrue(page, page.indexOf("The settings have been changed.") > 0);
		assertTrue(file("u1.ndt"), file("u1.ndt").indexOf("BCC_ADDRESS:u1-copy@localhost") >= 0);
		assertTrue(login(new Browser(PC), "u1", "upass", "newkey").indexOf("u1-copy@localhost") > 0);
		// The response is not checked; only the surviving admin.ndt shows that the delete was
		// refused.
		post(b, new String[] {"cmd", "DELETE_ACCOUNT", "subid", "admin"});
		assertNotNull(file("admin.ndt"));
		post(b, new String[] {"cmd", "MODIFY_ACCOUNT_ENTRY", "telno", "admin"});
		assertEquals(403, b.status);
		// After the 403 the session is gone, so a second admin request gets the timeout page.
		assertTrue(post(b, new String[] {"cmd", "MODIFY_ACCOUNT_ENTRY"}).indexOf("一定時間操作がなかった") > 0);
	}

	/** groups (group option on, system administrator): list, create, edit, delete; the groups' accounts within the licence */
	public void testGroups() throws Exception {
		Browser b = start("99999", new String[] {"option_group_use", "yes"});
		String page = b.get(A + "?cmd=CREATEGROUP_ENTRY");
		assertTrue(post(b, form(page, new String[] {"num", "1", "name", "営業部", "max_account", "2"})).indexOf("グループを登録しました。") > 0);
		assertTrue(file("group.dat"), file("group.dat").indexOf("GROUP_NAME:営業部") >= 0);
		// 2 + 1 exceeds the trial's 2 accounts.
		assertTrue(post(b, form(page, new String[] {"num", "2", "name", "開発部", "max_account", "1"})).indexOf("ライセンス数を超えています") > 0);
		// Number 1 is already taken, even with an allowed size.
		assertTrue(post(b, form(page, new String[] {"num", "1", "name", "開発部", "max_account", "1"})).indexOf("既に登録されています") > 0);
		page = b.get(A + "?cmd=GROUPLIST");
		assertTrue(page, page.indexOf("<td>営業部</td><td>2</td><td>0</td>") > 0);
		page = b.get(A + "?cmd=MODIFYGROUP_ENTRY&num=1");
		assertTrue(post(b, form(page, new String[] {"name", "開発部", "max_account", "1"})).indexOf("グループを変更しました。") > 0);
		assertTrue(file("group.dat"), file("group.dat").indexOf("GROUP_NAME:開発部") >= 0);
		assertTrue(b.get(A + "?cmd=DELETEGROUP&num=1").indexOf("グループを削除しました。") > 0);
		assertTrue(file("group.dat"), file("group.dat").indexOf("開発部") < 0);
		assertTrue(b.get(A + "?cmd=GROUPLIST").indexOf("開発部") < 0);
		// Settings belong to the running webapp, so only a restart turns the group option off
		// again.
		restart(new Properties()); // the tests after this one run without the group option
	}

	/** xGate users logged in are listed; one is forced out */
	public void testLoggedInUsers() throws Exception {
		Browser b = start("1", null);
		account("u1", "ukey", "u1", "upass", null);
		Browser x = new Browser(PC);
		// x talks to the xGate servlet, not to GateAdmin.
		assertTrue(x.get("cmd=LOGIN&subno=u1&password=ukey").indexOf("cmd=LOGOUT") > 0);
		String page = b.get(A + "?cmd=MONITOR_USER");
		assertTrue(page, page.indexOf("name=\"id\" value=\"u1\"") > 0);
		post(b, new String[] {"cmd", "LOGOUT_USER", "id", "u1"});
		assertEquals(302, b.status);
		page = b.get(A + "?cmd=MONITOR_USER");
		assertTrue(page, page.indexOf("LOGOUT_USER") > 0 && page.indexOf("\"u1\"") < 0);
		// x's session was ended by LOGOUT_USER.
		assertTrue(x.get("cmd=SI").indexOf("一定時間操作がなかった") > 0);
	}

	/** the xGate log: its files, search by user and text (GateAdmin's own lines too), export */
	public void testLog() throws Exception {
		Browser b = start("1", null);
		// A unique name keeps the search from matching lines written by earlier runs.
		String u = "log" + System.currentTimeMillis();
		account(u, "ukey", u, "upass", null);
		new Browser(PC).get("cmd=LOGIN&subno=" + u + "&password=ukey");
		String page = b.get(A + "?cmd=LOG_VIEW");
		assertTrue(page, page.indexOf(">xgate.log</option>") > 0);
		page = post(b, form(page, new String[] {"cmd", "SEARCH_LOG", "subid", u, "text", "SHOW_TITLE"}));
		assertTrue(page, page.indexOf("<td>" + u + "</td>") > 0 && page.indexOf("SHOW_TITLE") > 0);
		page = post(b, form(page, new String[] {"cmd", "SEARCH_LOG", "subid", "", "text", "CMD=SEARCH_LOG"}));
		assertTrue(page, page.indexOf("<td>[Account]</td><td>?</td><td></td><td>CMD=SEARCH_LOG</td>") > 0);
		page = post(b, form(page, new String[] {"cmd", "EXPORT_LOG"}));
		assertEquals("application/binary", b.contentType);
		assertTrue(page.indexOf(",[Mail] CMD," + u + ",") > 0);
	}

	static String upload(Browser b, String csv) throws Exception {
		String d = "--xgateboundary\r\nContent-Disposition: form-data; name=";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Multipart parts are built by hand. Headers are ISO-8859-1, and the CSV body is Shift_JIS
		// so the Japanese names arrive as the import reads them.
		out.write((d + "\"cmd\"\r\n\r\nIMPORT_USERS\r\n" + d + "\"file\"; filename=\"users.csv\"\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(csv.getBytes("Shift_JIS"));
		out.write("\r\n--xgateboundary--\r\n".getBytes("ISO-8859-1"));
		return b.request(A, out.toByteArray(), "multipart/form-data; boundary=xgateboundary");
	}

	/** CSV import (Shift_JIS, 30 fields as ImportAccount.importLine reads them; #! line = defaults): a WILLCOM user (terminal 10) with both sign-on mails, one past the trial limit refused; delete */
	public void testImport() throws Exception {
		Browser b = start("1", null);
		assertTrue(b.get(A + "?cmd=IMPORT_USERS_VIEW").indexOf("multipart/form-data") > 0);
		String page = upload(b, "#!1,,,,,,0,pw,key,0,127.0.0.1," + IMAP_PORT + ",,127.0.0.1," + SMTP_PORT + ",localhost,,,,,,,,,,,,,,4095\n"
			+ "1,0901,imp1,imp1,輸入 花子,imp1@localhost,,,,,,,,,,,,,imp1-phone@localhost,10,,,2,3,,,,,,\n"
			+ "1,0902,imp2,imp2,輸入 次郎,imp2@localhost,,,,,,,,,,,,,,,,,2,0,,,,,,\n");
		// The admin and imp1 fill the 2 trial accounts, so imp2 is refused with 716. The line
		// number counts the #! line.
		assertTrue(page, page.indexOf("<td>3</td><td>imp2</td><td>716</td><td>ライセンス数を超えるため登録できません。</td>") > 0);
		assertTrue(post(b, new String[] {"cmd", "MODIFY_ACCOUNT_SEARCH", "telno", "imp1"}).indexOf("輸入 花子") > 0);
		assertNull(file("imp2.ndt"));
		assertTrue(file("imp1.ndt"), file("imp1.ndt").indexOf("USER_FLAG:128\n") >= 0); // IMAP from the default line
		assertTrue(mailTo("imp1-phone@localhost").indexOf("/xgate/xGate?cmd=ENTRY&id=imp1") > 0);
		assertTrue(mailTo("imp1@localhost").indexOf(A) > 0);
		// Command 2 deletes. An unknown sub ID is reported with 720 on its line.
		page = upload(b, "2,,imp1\n2,,nosuch\n");
		assertTrue(page, page.indexOf("<td>2</td><td>nosuch</td><td>720</td>") > 0);
		assertNull(file("imp1.ndt"));
	}

	/** no licence key: the information page, and the trial limit of 2 accounts holds, also for a form opened before the limit was reached */
	public void testTrialLimit() throws Exception {
		Browser b = start("1", null);
		String page = b.get(A + "?cmd=SHOW_LICENSE");
		assertTrue(page, page.indexOf("なし") > 0 && page.indexOf("最大アカウント数: 2<") > 0 && page.indexOf("登録アカウント数: 1<") > 0);
		page = b.get(A + "?cmd=NEW_ACCOUNT_ENTRY");
		// The form fetched before t1 is reused for t2, so the limit is checked when posting, not
		// only when the form opens.
		assertTrue(post(b, newAccount(page, "t1", new String[0])).indexOf("アカウントを登録しました。") > 0);
		assertTrue(b.get(A + "?cmd=NEW_ACCOUNT_ENTRY").indexOf("ライセンス数を超える") > 0);
		assertTrue(post(b, newAccount(page, "t2", new String[0])).indexOf("ライセンス数を超える") > 0);
		assertNull(file("t2.ndt"));
		// The trial writes no licence file.
		assertNull(file("license.dat"));
	}
}
