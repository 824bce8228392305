package jp.co.pellarex.xgate.imode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.mail.Flags;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.XGateTestCase;

import org.eclipse.jetty.webapp.WebAppContext;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;

/** Helpers of the phone tests (templates mobile/ja, mobile/en): a phone that logs in and follows links, mails, mailboxes. */
public abstract class MobileTestCase extends XGateTestCase {

	/**
	 * Each login replaces it, so go and post always act as the phone that logged in last.
	 */
	Browser b;

	/** An account subno (password "pw", mail user "u" + subno) with these mails in its INBOX; LOGIN from a new phone; returns the page. */
	String login(String ua, String subno, String[] mails) throws Exception {
		// The account's password is "pw", and "mp" is the mail password.
		account(subno, "pw", "u" + subno, "mp", null);
		for (int i = 0; i < mails.length; i++) {
			deliver("u" + subno, mails[i]);
		}
		b = new Browser(ua);
		return post("LOGIN", new String[] {"subno", subno, "password", "pw"});
	}

	/** Follows the link in page whose href or text holds s. */
	String go(String page, String s) throws Exception {
		int i = page.indexOf(s);
		assertTrue(s + " not in " + page, i >= 0);
		// The lowercase copy also finds an upper-case HREF. The last href=" before the match is
		// the link that holds s in its href or text. The 6 is the length of href=".
		i = page.toLowerCase().lastIndexOf("href=\"", i) + 6;
		// Pages escape & in links as &amp;, and the request needs the plain &.
		return b.get(page.substring(i, page.indexOf('"', i)).replaceAll("&amp;", "&"));
	}

	/** Posts these fields to the servlet with the query cmd=q. */
	String post(String q, String[] fields) throws Exception {
		return b.post("/xgate/xGate?cmd=" + q, fields, "Shift_JIS");
	}

	/** The undeleted messages of a mail user's folder (none if it does not exist). */
	static StoredMessage[] folder(String user, String name) {
		MailFolder f = mail.getManagers().getImapHostManager().getFolder(mail.getManagers().getUserManager().getUser(user), name);
		// A folder that does not exist gives an empty array, not null.
		List l = f == null ? new ArrayList() : f.getNonDeletedMessages();
		return (StoredMessage[]) l.toArray(new StoredMessage[0]);
	}

	static void mkdir(String user, String name) throws Exception {
		mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser(user), name);
	}

	static boolean seen(StoredMessage m) {
		return m.isSet(Flags.Flag.SEEN);
	}

	/** A mail in ISO-2022-JP. */
	static String mail(String subject, String body) throws Exception {
		// The Date header is fixed, so the header page shows a known time.
		return "From: Taro <taro@example.com>\r\nTo: user@localhost\r\nDate: Mon, 01 Jan 2024 10:00:00 +0000\r\nSubject: "
			+ MimeUtility.encodeText(subject, "ISO-2022-JP", "B") + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=ISO-2022-JP"
			+ "\r\nContent-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(body.getBytes("ISO-2022-JP")) + "\r\n";
	}

	static String[] mails(String[] subjects) throws Exception {
		String[] m = new String[subjects.length];
		for (int i = 0; i < m.length; i++) {
			// Each body is the subject followed by "の本文".
			m[i] = mail(subjects[i], subjects[i] + "の本文");
		}
		return m;
	}

	/** The writer the webapp chose for the phone's session and the device ID it read: "ClassName id". */
	String terminal() throws Exception {
		// The cookie value after '=' is the session ID. Everything from the first '.' is the node
		// suffix the container appends, and it is dropped so getSession finds the session.
		String id = b.cookie.substring(b.cookie.indexOf('=') + 1).replaceAll("\\..*", "");
		HttpSession s = ((WebAppContext) server.getHandler()).getSessionHandler().getSession(id);
		Object c = s.getAttribute("xgate.xgateContext");
		Object w = c.getClass().getMethod("getWriter").invoke(c);
		return w.getClass().getSimpleName() + " " + c.getClass().getMethod("getDeviceID").invoke(c);
	}
}
