package jp.co.pellarex.xgate;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.internet.MimeUtility;

import com.icegreen.greenmail.store.StoredMessage;

/** PC webmail over HTTP (templates pc/ja, pc/en): log in, message list, read, attachments, POP, timeout and log out. */
public class PcReadMailTest extends XGateTestCase {

	Browser b;

	/** LOGIN shows the last page of the list (page size from WEB_LIST_SIZE), paging and page size; the login errors. */
	public void testLoginAndList() throws Exception {
		account("pc1", "pw1", "pcu1", "mp1", "WEB_LIST_SIZE:2\n");
		for (int i = 1; i <= 3; i++) {
			deliver("pcu1", mail("件名" + i, "本文" + i, "UTF-8", i));
		}
		String p = login("pc1", "pw1");
		assertTrue(p, p.indexOf("件名2") > 0 && p.indexOf("件名3") > 0 && p.indexOf("件名1") < 0 && p.indexOf("未読 3 / 全 3") > 0);
		p = b.get(link(p, ">1<"));
		assertTrue(p, p.indexOf("件名1") > 0 && p.indexOf("件名3") < 0);
		p = b.get("cmd=ST&acmd=SET_WEB_LINES&web_lines=3");
		assertTrue(p, p.indexOf("件名1") > 0 && p.indexOf("件名3") > 0);
		assertFalse(p, inbox("pcu1")[0].isSet(Flags.Flag.SEEN)); // the list only peeks
		p = login("pc1", "") + login("pc1", "bad") + login("nobody", "pw1");
		assertTrue(p, p.matches("(?s).*キーコードが正しくありません。 \\[1\\].*メールサーバへのログインに失敗しました.*アカウントまたはパスワードが正しくありません。 \\[7\\].*"));
	}

	/** customer=tbs: the list sorts by date and by size; the same key again reverses the order. */
	public void testSortByDateAndSize() throws Exception {
		Properties c = new Properties();
		c.setProperty("customer", "tbs");
		restart(c);
		try {
			account("pc6", "pw6", "pcu6", "mp6", null);
			deliver("pcu6", mail("AAA", "x".repeat(1500), "UTF-8", 3));
			deliver("pcu6", mail("BBB", "x", "UTF-8", 1));
			deliver("pcu6", mail("CCC", "x".repeat(3000), "UTF-8", 2));
			login("pc6", "pw6");
			assertOrder(b.get("cmd=ST&acmd=DATE"), "BBB", "CCC", "AAA");
			assertOrder(b.get("cmd=ST&acmd=DATE"), "AAA", "CCC", "BBB");
			assertOrder(b.get("cmd=ST&acmd=SIZE"), "CCC", "AAA", "BBB"); // still reversed
			assertOrder(b.get("cmd=ST&acmd=SIZE"), "BBB", "AAA", "CCC");
		} finally {
			restart(new Properties());
		}
	}

	/** SHOW_MESSAGE of an ISO-2022-JP and a UTF-8 mail, its headers (SHOW_MSGHEADER); only the read one is \Seen; a forwarded mail. */
	public void testReadJapaneseMail() throws Exception {
		account("pc2", "pw2", "pcu2", "mp2", null);
		deliver("pcu2", mail("日本語の件名", "こんにちは、世界。", "ISO-2022-JP", 1));
		deliver("pcu2", mail("ユニコードの件名", "ユーティーエフ本文", "UTF-8", 2));
		String list = login("pc2", "pw2");
		String p = b.get(link(list, "日本語の件名"));
		assertTrue(p, p.indexOf("<td>日本語の件名</td>") > 0 && p.indexOf("こんにちは、世界。") > 0);
		p = b.get(link(p, "cmd=SMH&")); // after SHOW_MESSAGE has set the flag (one command at a time per session)
		assertTrue(p, p.indexOf("日本語の件名") > 0 && p.indexOf("taro@example.com") > 0 && p.indexOf("2024/01/01") > 0);
		assertTrue(inbox("pcu2")[0].isSet(Flags.Flag.SEEN) && !inbox("pcu2")[1].isSet(Flags.Flag.SEEN));
		p = b.get(link(list, "ユニコードの件名"));
		assertTrue(p, p.indexOf("ユーティーエフ本文") > 0);
		// a forwarded mail: the header of the mail inside is shown as text
		deliver("pcu2", "From: taro@example.com\r\nSubject: fwd\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
			+ "--b1\r\nContent-Type: text/plain\r\n\r\nsee below\r\n--b1\r\nContent-Type: message/rfc822\r\n\r\n"
			+ "From: Hanako <hanako@example.com>\r\nSubject: inner\r\n\r\ninner text\r\n--b1--\r\n");
		list = login("pc2", "pw2");
		p = b.get(link(list, "fwd"));
		assertTrue(p, p.indexOf("Hanako &lt;hanako@example.com&gt;") > 0);
	}

	/** A text attachment (javacat option on): SHOW_ATTACHMENT, its next page by SHOW_ATTACHMENT_FILE, DAF gives the bytes. */
	public void testAttachment() throws Exception {
		Properties c = new Properties();
		c.setProperty("option_javacat_use", "yes");
		restart(c);
		try {
			write(new File(webapp, "WEB-INF/conf/extra.types"), "txt=text/plain\n".getBytes());
			write(new File(webapp, "WEB-INF/conf/javacat.properties"), "MAX_FILE_SIZE=0\n".getBytes());
			account("pc3", "pw3", "pcu3", "mp3", null);
			StringBuffer text = new StringBuffer("最初の行\n");
			for (int i = 0; i < 15; i++) {
				text.append("line ").append(i).append(" of the attached text\n");
			}
			byte[] data = text.append("最後の行\n").toString().getBytes("UTF-8");
			deliver("pcu3", "From: taro@example.com\r\nSubject: att\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain; name=\"note.txt\"\r\nContent-Disposition: attachment; filename=\"note.txt\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(data) + "\r\n--b1--\r\n");
			String p = b(login("pc3", "pw3"), "cmd=SM&");
			String[] a = p.substring(p.indexOf("cmdAttachPage('") + 15, p.indexOf("')\"")).split("','");
			p = b.get("cmd=SHOW_ATTACHMENT&uid=" + a[1] + "&part=" + a[0]);
			assertTrue(p, p.indexOf("note.txt") > 0 && p.indexOf("最初の行") > 0 && p.indexOf("最後の行") < 0);
			p = b(p, "cmd=SAF&");
			assertTrue(p, p.indexOf("最後の行") > 0 && p.indexOf("最初の行") < 0);
			b.get("cmd=DAF&uid=" + a[1] + "&part=" + a[0]);
			assertTrue(b.contentType + b.status, Arrays.equals(data, b.body));
		} finally {
			restart(new Properties());
		}
	}

	/** A POP account (USER_FLAG 0x20, English): list and read through PopMailerContext; the mail stays on the server. */
	public void testPopAccount() throws Exception {
		account("pc4", "pw4", "pcu4", "mp4", "USER_FLAG:32\nIMAP_PORT:" + POP3_PORT + "\nUSER_LANGUAGE:1\n");
		deliver("pcu4", mail("POPの件名", "POPの本文", "ISO-2022-JP", 1));
		String p = login("pc4", "pw4");
		assertTrue(p, p.indexOf("Unread 0 / Total 1") > 0 && p.indexOf("SET_READ_SELECT") < 0);
		p = b(p, "POPの件名");
		assertTrue(p, p.indexOf("POPの本文") > 0 && p.indexOf("RESET_UNREAD_SELECT") < 0);
		assertEquals(1, inbox("pcu4").length);
	}

	/** A command without a session gives the time-out page; LOGOUT shows its page and ends the session. */
	public void testTimeoutAndLogout() throws Exception {
		String timeout = "一定時間操作がなかったため";
		b = new Browser(PC);
		String p = b.get("cmd=ST");
		assertTrue(p, p.indexOf(timeout) > 0 && p.indexOf("cmd=ENTRY") > 0);
		account("pc5", "pw5", "pcu5", "mp5", null);
		p = b(login("pc5", "pw5"), "cmd=LOGOUT");
		assertTrue(p, p.indexOf("ログアウトしました") > 0 && p.indexOf("cmd=ENTRY&id=pc5") > 0);
		assertTrue(b.get("cmd=SM&uid=MQ==").indexOf(timeout) > 0);
	}

	/** LOGIN as a new PC browser (b); returns the page. */
	String login(String subno, String password) throws Exception {
		b = new Browser(PC);
		return b.post("/xgate/xGate", new String[] {"cmd", "LOGIN", "subno", subno, "password", password}, "Shift_JIS");
	}

	/** Follows the link in page whose href or text holds s. */
	String b(String page, String s) throws Exception {
		return b.get(link(page, s));
	}

	static String link(String page, String s) {
		int i = page.indexOf(s);
		assertTrue(s + " not in " + page, i >= 0);
		i = page.lastIndexOf("href=\"", i) + 6;
		return page.substring(i, page.indexOf('"', i));
	}

	static void assertOrder(String page, String a, String b, String c) {
		assertTrue(page, page.indexOf(a) < page.indexOf(b) && page.indexOf(b) < page.indexOf(c));
	}

	static StoredMessage[] inbox(String user) throws Exception {
		List l = mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUser(user)).getMessages();
		return (StoredMessage[]) l.toArray(new StoredMessage[0]);
	}

	static String mail(String subject, String body, String cs, int day) throws Exception {
		return "From: Taro <taro@example.com>\r\nTo: user@localhost\r\nDate: Mon, 0" + day + " Jan 2024 10:00:00 +0000\r\nSubject: "
			+ MimeUtility.encodeText(subject, cs, "B") + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=" + cs
			+ "\r\nContent-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(body.getBytes(cs)) + "\r\n";
	}
}
