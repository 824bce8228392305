/*
 * Drives the servlet as an i-mode phone through composing, addressing, replying and forwarding,
 * each step following a link on the last page or posting fields with the same Browser. The server
 * keeps the draft (subject, text, To and CC lists) between these requests, so the steps only work
 * in the order shown. Results are checked twice: in the Shift_JIS pages the phone gets and in the
 * recipients' GreenMail mailboxes.
 */
package jp.co.pellarex.xgate.imode;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** An i-mode phone writes and sends mail: subject, text, addresses, address book, confirmation; forward. */
public class ImodeSendTest extends MobileTestCase {

	/** SME, MSE/MSS, MTE/MTS, MAL (no address yet: MAE direct input), MAS, SEND_CONFIRM, SEND_MESSAGE kept in the Outbox. */
	public void testComposeAndSend() throws Exception {
		// The recipient must exist as a mail user so that folder("m1r", "INBOX") finds the
		// delivered mail.
		user("m1r@example.com", "m1r", "x");
		String p = go(go(login(IMODE, "m1", new String[0]), "SHOW_MESSAGELIST_MENU"), "cmd=SME");
		assertTrue(go(p, "cmd=MSE").indexOf("name=\"sub\"") > 0);
		// Windows-31J encoding sends the bytes a phone would; the page is ignored, since only the
		// field value shown by MSE is checked.
		b.get("cmd=MSS&sub=" + URLEncoder.encode("\"A\" <b>", "Windows-31J")); // a subject with quotes comes back whole in its field
		assertTrue(go(p, "cmd=MSE").indexOf("value=\"&quot;A&quot; &lt;b&gt;\"") > 0);
		// This second MSS replaces the subject, so only this one is sent.
		p = b.get("cmd=MSS&sub=" + URLEncoder.encode("日本語の件名～", "Windows-31J"));
		assertTrue(p, p.indexOf("件名</a>:日本語の件名～<br>") > 0); // the wave dash (81 60) stays in the Shift_JIS page
		assertTrue(go(p, "cmd=MTE").indexOf("<textarea name=\"text\" rows=\"6\" cols=\"20\" istyle=\"1\">") > 0); // InputModeTag
		p = post("MTS", new String[] {"text", "こんにちは\r\n二行目"});
		// The closing quote after cmd=MAL matches only the link whose href ends there, not a
		// longer MAL link.
		p = go(go(p, "cmd=MAL\""), "disp=1");
		// id=0 adds a new address; below, id=1 replaces the entry that already has id 1.
		p = post("MAS&id=0", new String[] {"adr", "m1r@example.com"});
		// The CRLF posted with MTS is gone in the one-line summary, so both lines read joined.
		assertTrue(p, p.indexOf("宛先</a>:m1r@example.com<br>") > 0 && p.indexOf("本文</a>:こんにちは二行目") > 0);
		p = go(p, "SEND_CONFIRM");
		assertTrue(p, p.indexOf("宛先:<br>") > 0 && p.indexOf("m1r@example.com<br>") > 0 && p.indexOf("name=\"storeOutbox\"") > 0);
		// storeOutbox=store asks for a sent copy, counted in the Outbox at the end.
		p = post("SEND_MESSAGE", new String[] {"storeOutbox", "store"});
		assertTrue(p, p.indexOf("メールを送信しました。") > 0);
		MimeMessage m = folder("m1r", "INBOX")[0].getMimeMessage();
		// The fullwidth tilde typed on the phone comes back from the mail as the wave dash, so the
		// expected subject differs in that one character.
		assertEquals("日本語の件名〜", m.getSubject());
		assertTrue(String.valueOf(m.getContent()).indexOf("二行目") > 0);
		assertEquals(1, folder("um1", "Outbox").length);
	}

	/** SHOW_ADDRESSBOOK picks the To, MAM/MAT/MAS edit it, a CC is added (cc_bcc=cc) and shown to confirm, MADC/MAD delete it. */
	public void testAddresses() throws Exception {
		account("m2", "pw", "um2", "mp", null);
		File f = new File(webapp, "WEB-INF/address/m2.adr");
		f.getParentFile().mkdirs();
		// The address book file holds one record per block of KEY:value lines, ended by a line
		// with a single dot.
		Files.write(f.toPath(), "ID:1\nNICKNAME:花子\nMAILADDRESS:hanako@example.com\n.\n".getBytes("UTF-8"));
		login(IMODE, "m2", new String[0]);
		// disp=2 picks from the address book instead of direct input.
		String p = go(go(b.get("cmd=SME"), "cmd=MAL\""), "disp=2");
		p = go(p, "花子");
		assertTrue(p, p.indexOf("宛先</a>:hanako@example.com<br>") > 0);
		// Following the address opens its entry, which links to MADC for its id 1.
		p = go(go(p, "cmd=MAL\""), "hanako@example.com");
		assertTrue(p, p.indexOf("cmd=MADC&id=1") > 0);
		assertTrue(go(p, "cmd=MAT").indexOf("value=\"hanako@example.com\"") > 0);
		p = post("MAS&id=1", new String[] {"adr", "jiro@example.com"});
		assertTrue(p, p.indexOf("宛先</a>:jiro@example.com<br>") > 0);
		// cc_bcc=cc switches the list to CC before direct input; the page is not needed.
		go(go(p, "cc_bcc=cc"), "disp=1");
		p = go(post("MAS&id=0", new String[] {"adr", "cc@example.com"}), "SEND_CONFIRM");
		assertTrue(p, p.indexOf("CC:<br>") > 0 && p.indexOf("cc@example.com<br>") > 0 && p.indexOf("jiro@example.com<br>") > 0);
		// MAL must be opened with cc_bcc=cc to reach the CC entry; MADC only asks, MAD deletes.
		p = go(go(b.get("cmd=MAL&cc_bcc=cc"), "cc@example.com"), "cmd=MADC");
		assertTrue(p, p.indexOf("cc@example.comを削除しますか?") > 0);
		p = go(go(p, "cmd=MAD"), "SEND_CONFIRM");
		assertTrue(p, p.indexOf("cc@example.com") < 0 && p.indexOf("jiro@example.com") > 0);
	}

	/** SHOW_REPLY_MENU: reply (sent, the mail is \Answered), reply all (the other To in Cc), forward (attached); SHOW_ADDRESS_SELECT. */
	public void testReplyAndForward() throws Exception {
		// taro is the sender of the mails built by mails(), so the reply goes to him; m3r receives
		// the forward.
		user("taro@example.com", "taro", "x");
		user("m3r@example.com", "m3r", "x");
		String p = go(login(IMODE, "m3", mails(new String[] {"件名A"})), "件名A");
		String q = go(go(p, "cmd=SRM"), "cmd=RME");
		assertTrue(q, q.indexOf("宛先</a>:taro@example.com<br>") > 0 && q.indexOf("件名</a>:Re:&nbsp;件名A") > 0);
		assertTrue(post("SEND_MESSAGE", new String[0]).indexOf("メールを送信しました。") > 0);
		String sub = folder("taro", "INBOX")[0].getMimeMessage().getSubject();
		// Only the prefix and the end are checked, not the whole encoded subject.
		assertTrue(sub, sub.startsWith("Re: ") && sub.endsWith(" 件名A"));
		q = go(go(go(p, "cmd=SRM"), "cmd=RAE"), "SEND_CONFIRM");
		// Reply-all puts the original To, user@localhost from mail(), into CC.
		assertTrue(q, q.indexOf("CC:<br>") > 0 && q.indexOf("user@localhost<br>") > 0);
		// The first reply, sent above, is what set the flag.
		assertTrue(folder("um3", "INBOX")[0].isSet(Flags.Flag.ANSWERED));
		q = go(go(p, "cmd=SRM"), "cmd=TME");
		assertTrue(q, q.indexOf("件名</a>:FW:&nbsp;件名A") > 0);
		go(go(q, "cmd=MAL\""), "disp=1");
		post("MAS&id=0", new String[] {"adr", "m3r@example.com"});
		assertTrue(post("SEND_MESSAGE", new String[0]).indexOf("メールを送信しました。") > 0);
		// The forwarded mail is attached as the second body part, an embedded message keeping its
		// own subject.
		MimeMultipart m = (MimeMultipart) folder("m3r", "INBOX")[0].getMimeMessage().getContent();
		assertEquals("件名A", ((MimeMessage) m.getBodyPart(1).getContent()).getSubject());
		// SAS offers the mail's addresses; choosing taro starts a new mail to him with an empty
		// subject, not a forward.
		q = go(go(b.get("cmd=SHOW_MSG_MENU&uid=MQ=="), "cmd=SAS"), "toAddress=taro@example.com");
		assertTrue(q, q.indexOf("宛先</a>:taro@example.com<br>") > 0 && q.indexOf("FW:") < 0);
	}
}
