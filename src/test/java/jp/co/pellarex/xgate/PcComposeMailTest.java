package jp.co.pellarex.xgate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;

/** PC webmail writes and sends mail (templates pc/ja, pc/en): compose, attachments, confirm, reply, reply-all, forward, re-edit, Outbox. */
public class PcComposeMailTest extends XGateTestCase {

	Browser b;

	/** SEND_MESSAGE_ENTRY_CREATE, SMA, UPLOAD (multipart), RAF, SEND_CONFIRM, SEND_MESSAGE: a Japanese mail with a binary attachment to two recipients arrives intact. */
	public void testSendWithAttachment() throws Exception {
		String p = login("pcs1", null, null);
		assertTrue(p, b.get("cmd=SEND_MESSAGE_ENTRY_CREATE").indexOf("name=\"to\"") > 0);
		// SMA opens the attach page with the typed To, subject and text kept.
		p = post(new String[] {"cmd", "SMA", "to", "r1@example.com,r2@example.com", "subject", "日本語の件名", "text", "こんにちは\r\n二行目"});
		assertTrue(p, p.indexOf("件名: 日本語の件名") > 0 && p.indexOf("multipart/form-data") > 0);
		// i * 7 cast to byte runs through all 256 byte values (7 is odd), so the data is not valid
		// text in any charset.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		// An empty file name counts as no file.
		assertTrue(upload("", new byte[0]).indexOf("ファイルが正しくありません。") > 0); // no file chosen
		upload("資料.bin", data);
		p = upload("extra.txt", "x".getBytes());
		assertTrue(p, p.indexOf("資料.bin") > 0 && p.indexOf("extra.txt") > 0);
		// The link carrying filename=extra.txt removes that attachment.
		p = go(p, "filename=extra.txt");
		assertTrue(p, p.indexOf("資料.bin") > 0 && p.indexOf("extra.txt") < 0);
		// cancel=true returns to the compose form, which send then posts as shown.
		p = send(go(p, "cancel=true"));
		assertTrue(p, p.indexOf("メールを送信しました。") > 0);
		for (int i = 1; i <= 2; i++) {
			MimeMessage m = folder("r" + i + "@example.com", "INBOX")[0].getMimeMessage();
			assertEquals("日本語の件名", m.getSubject());
			assertEquals("r1@example.com,r2@example.com", m.getHeader("To", ","));
			assertTrue(m.getHeader("X-Mailer", ",").endsWith("(on Trial)"));
			MimeMultipart mp = (MimeMultipart) m.getContent();
			// The body gains a trailing CRLF.
			assertEquals("こんにちは\r\n二行目\r\n", mp.getBodyPart(0).getContent());
			Part a = mp.getBodyPart(1);
			// Only the text and 資料.bin remain; extra.txt was removed.
			assertEquals(2, mp.getCount());
			assertEquals("資料.bin", MimeUtility.decodeText(a.getFileName()));
			assertTrue(java.util.Arrays.equals(data, read(a.getInputStream())));
		}
	}

	/** RME and RAE from the message page: recipients, "Re:" subject, text quoted with the account's INDENT, both kept whole through " & and </textarea>; the sent reply marks the original \Answered. */
	public void testReplyAndReplyAll() throws Exception {
		// INDENT:| sets the quote prefix "| "; the encoded-word subject carries a quote and an
		// ampersand to test escaping.
		String p = login("pcs2", "INDENT:|\n", "From: Taro <taro@example.com>\r\nTo: pcs2u@localhost, jiro@example.com\r\nCc: hanako@example.com\r\n"
			+ "Subject: =?UTF-8?B?" + java.util.Base64.getEncoder().encodeToString("相談 \"A&B\"".getBytes("UTF-8")) + "?=\r\nMessage-ID: <m1@example.com>\r\n\r\nfirst line\r\nsecond </textarea> line\r\n");
		String msg = go(p, "cmd=SM&");
		p = go(msg, "cmd=RME");
		assertEquals("taro@example.com", field(p, "to"));
		// RME answers the sender only, although the original has a Cc.
		assertEquals("", field(p, "cc"));
		assertEquals("Re: 相談 \"A&B\"", field(p, "subject"));
		// The quoted body is escaped inside the textarea, so its </textarea> does not close the
		// field.
		assertTrue(p, p.indexOf("| first line\n| second &lt;/textarea&gt; line") > 0);
		assertFalse(inbox("pcs2u")[0].isSet(Flags.Flag.ANSWERED));
		assertTrue(send(p).indexOf("メールを送信しました。") > 0);
		MimeMessage m = folder("taro@example.com", "INBOX")[0].getMimeMessage();
		assertEquals("Re: 相談 \"A&B\"", m.getSubject().replaceAll("\\s+", " ")); // HeaderTextEncoder folds after "Re: "
		assertTrue(m.getContent().toString().indexOf("| second </textarea> line") >= 0);
		assertEquals("<m1@example.com>", m.getHeader("In-Reply-To", ","));
		p = go(msg, "cmd=RAE"); // after SEND_MESSAGE has set the flag (one command at a time per session)
		assertTrue(inbox("pcs2u")[0].isSet(Flags.Flag.ANSWERED));
		assertEquals("taro@example.com", field(p, "to"));
		// RAE keeps the other To address and the Cc, but leaves out the account's own address.
		assertEquals("jiro@example.com,hanako@example.com", field(p, "cc"));
		send(p);
		m = folder("hanako@example.com", "INBOX")[0].getMimeMessage();
		assertEquals("jiro@example.com,hanako@example.com", m.getHeader("Cc", ","));
		// Taro received both replies.
		assertEquals(2, folder("taro@example.com", "INBOX").length);
		assertEquals(1, folder("jiro@example.com", "INBOX").length);
	}

	/** TME forwards the original as an attached message (acmd=template: in the text, forward_email_header); EME opens it again for editing. */
	public void testForwardAndReEdit() throws Exception {
		String msg = go(login("pcs3", null, PcReadMailTest.mail("転送元", "元の本文", "ISO-2022-JP", 1).replace("user@localhost", "ed@example.com")), "cmd=SM&");
		String p = go(msg, "cmd=TME");
		assertEquals("FW: 転送元", field(p, "subject"));
		assertTrue(p, p.indexOf("元のメールを添付します。") > 0);
		// Sends its own text rather than the form's textarea.
		p = post(new String[] {"cmd", "SEND_CONFIRM", "to", "fw@example.com", "subject", field(p, "subject"), "text", "転送します"});
		assertTrue(submit(p).indexOf("メールを送信しました。") > 0);
		MimeMultipart mp = (MimeMultipart) folder("fw@example.com", "INBOX")[0].getMimeMessage().getContent();
		// The second part is the original as an attached message.
		assertEquals("転送元", ((MimeMessage) mp.getBodyPart(1).getContent()).getSubject());
		p = b.get(link(msg, "cmd=TME") + "&acmd=template");
		assertTrue(p, p.indexOf("-------- 転送メッセージ --------") > 0 && p.indexOf("件名: 転送元") > 0 && p.indexOf("元の本文") > 0);
		p = go(msg, "cmd=EME");
		assertEquals("ed@example.com", field(p, "to"));
		assertEquals("転送元", field(p, "subject"));
		assertTrue(p, p.indexOf(">元の本文") > 0 && p.indexOf("value=\"SEND_CONFIRM\"") > 0);
		assertTrue(send(p).indexOf("メールを送信しました。") > 0);
		assertEquals("転送元", folder("ed@example.com", "INBOX")[0].getMimeMessage().getSubject());
	}

	/** USER_FLAG 0x400 (English): the confirm page offers the Outbox checked and the sent mail is appended there; sent unchecked, no copy and the flag is cleared in the account file. */
	public void testOutboxCopy() throws Exception {
		login("pcs4", "USER_FLAG:1024\nUSER_LANGUAGE:1\n", null); // English pages
		String p = post(new String[] {"cmd", "SEND_CONFIRM", "to", "ob@example.com", "subject", "控え", "text", "本文"});
		assertTrue(p, p.indexOf("value=\"store\" checked>Save in Outbox") > 0);
		submit(p);
		assertEquals("控え", folder("pcs4u", "Outbox")[0].getMimeMessage().getSubject());
		p = post(new String[] {"cmd", "SEND_CONFIRM", "to", "ob@example.com", "subject", "控えなし", "text", "本文"});
		// Without checked the store box is not submitted, so no Outbox copy is kept.
		submit(p.replace("value=\"store\" checked", ""));
		assertEquals(2, folder("ob@example.com", "INBOX").length);
		assertEquals(1, folder("pcs4u", "Outbox").length);
		String f = new String(Files.readAllBytes(new File(webapp, "WEB-INF/account/pcs4.ndt").toPath()));
		// 1024 was the only bit; clearing it drops the USER_FLAG line entirely.
		assertTrue(f, f.indexOf("USER_FLAG") < 0);
	}

	/** MailAddressValidator (validation.xml): a bad To is refused at SEND_MESSAGE [405] and the form comes back as typed; a bad Reply-To at SEND_CONFIRM [404]. */
	public void testInvalidAddressRefused() throws Exception {
		login("pcs5", null, null);
		// SEND_CONFIRM lets the bad To through; SEND_MESSAGE refuses it.
		String p = submit(post(new String[] {"cmd", "SEND_CONFIRM", "to", "bad@@example.com", "subject", "誤り", "text", "x"}));
		assertTrue(p, p.indexOf("宛先のアドレスが正しくありません。 [405]") > 0);
		p = go(p, "cmd=SEND_MESSAGE_ENTRY");
		assertEquals("bad@@example.com", field(p, "to"));
		assertEquals("誤り", field(p, "subject"));
		// Reply-To is only on the DETAIL form, and is checked already at SEND_CONFIRM.
		p = post(new String[] {"cmd", "SEND_CONFIRM", "acmd", "DETAIL", "to", "ok@example.com", "replyto", "a b@example.com"});
		assertTrue(p, p.indexOf("返信先のアドレスが正しくありません。 [404]") > 0 && p.indexOf("cmd=SEND_MESSAGE_ENTRY&acmd=DETAIL") > 0);
		assertTrue(go(p, "acmd=DETAIL").indexOf("name=\"replyto\" value=\"a b@example.com\"") > 0);
		assertNull(mail.getManagers().getUserManager().getUser("ok@example.com"));
	}

	/** internal_domain_name: outside To and Cc addresses reaching warning_domain_limit are warned of on the confirm page, reaching refusal_domain_limit refused. */
	public void testDomainLimit() throws Exception {
		Properties c = new Properties();
		c.setProperty("internal_domain_name", "localhost");
		c.setProperty("warning_domain_limit", "1");
		// Worked example: Cc out1 alone is one outside address and warns; out2 in To plus out1 in
		// Cc is two and is refused. in@localhost is internal and not counted.
		c.setProperty("refusal_domain_limit", "2");
		restart(c);
		try {
			login("pcs6", null, null);
			String p = post(new String[] {"cmd", "SEND_CONFIRM", "to", "in@localhost", "cc", "out1@example.com"});
			assertTrue(p, p.indexOf("<b>社外の宛先が多く含まれています。") > 0 && p.indexOf("name=\"adr_cc\" value=\"out1@example.com\" checked") > 0 && p.indexOf("(Ccの宛先") > 0);
			p = post(new String[] {"cmd", "SEND_CONFIRM", "to", "in@localhost,out2@example.com", "cc", "out1@example.com"});
			assertTrue(p, p.indexOf("社外の宛先が多すぎるため送信できません。") > 0);
		} finally {
			restart(new Properties());
		}
	}

	/** An account subno (password "pw", mail user subno + "u", extra account lines) with this mail in its INBOX; LOGIN as a new PC browser. */
	String login(String subno, String extra, String raw) throws Exception {
		account(subno, "pw", subno + "u", "mp", extra);
		if (raw != null) {
			deliver(subno + "u", raw);
		}
		b = new Browser(PC);
		return post(new String[] {"cmd", "LOGIN", "subno", subno, "password", "pw"});
	}

	String post(String[] pairs) throws Exception {
		return b.post("/xgate/xGate", pairs, "Shift_JIS");
	}

	String go(String page, String s) throws Exception {
		return b.get(link(page, s));
	}

	static String link(String page, String s) {
		return PcReadMailTest.link(page, s);
	}

	/** The compose form sent to SEND_CONFIRM as shown, then the confirm page submitted; returns the result page. */
	String send(String form) throws Exception {
		// The textarea text lies between the '>' of its opening tag and </textarea>, and is
		// unescaped as a browser would read it.
		String text = unescape(form.substring(form.indexOf('>', form.indexOf("<textarea")) + 1, form.indexOf("</textarea>")));
		return submit(post(new String[] {"cmd", "SEND_CONFIRM", "to", field(form, "to"), "cc", field(form, "cc"), "subject", field(form, "subject"), "text", text}));
	}

	/** Posts the page's hidden and checked inputs, as the browser sends the confirm form. */
	String submit(String page) throws Exception {
		List l = new ArrayList();
		// Relies on the attribute order type, name, value in the page.
		Matcher m = Pattern.compile("<input type=\"(hidden|checkbox)\" name=\"([^\"]*)\" value=\"([^\"]*)\"( checked)?").matcher(page);
		while (m.find()) {
			// Hidden fields always; checkboxes only when checked.
			if (m.group(1).equals("hidden") || m.group(4) != null) {
				l.add(m.group(2));
				l.add(m.group(3));
			}
		}
		return post((String[]) l.toArray(new String[0]));
	}

	/** UPLOAD of a file as the attach page's multipart form sends it (file name in Shift_JIS). */
	String upload(String name, byte[] data) throws Exception {
		String d = "--bnd\r\nContent-Disposition: form-data; name=";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Headers in Shift_JIS, so the Japanese file name arrives in the form's charset; the data
		// follows unchanged.
		out.write((d + "\"cmd\"\r\n\r\nUPLOAD\r\n" + d + "\"file\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("Shift_JIS"));
		out.write(data);
		out.write("\r\n--bnd--\r\n".getBytes("ISO-8859-1"));
		return b.request("/xgate/xGate", out.toByteArray(), "multipart/form-data; boundary=bnd");
	}

	static String field(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(name + " not in " + page, m.find());
		return unescape(m.group(1));
	}

	/** A value as the browser reads it from the page. */
	static String unescape(String s) {
		// &amp; is replaced last so "&amp;lt;" yields "&lt;", not "<".
		return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	static StoredMessage[] inbox(String user) throws Exception {
		return folder(user, "INBOX");
	}

	static StoredMessage[] folder(String user, String name) {
		MailFolder f = mail.getManagers().getImapHostManager().getFolder(mail.getManagers().getUserManager().getUser(user), name);
		// A missing folder gives an empty array.
		return (StoredMessage[]) (f == null ? new ArrayList() : f.getNonDeletedMessages()).toArray(new StoredMessage[0]);
	}
}
