/*
 * Sends through MessageTransmitter and Smtp to a GreenMail SMTP server started on a free port for
 * each test. It then checks the decoded subject, sender name, body and envelope sender, that SMTP
 * AUTH is accepted and refused, and that a send fails when no server listens.
 */
package jp.co.pellarex.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.util.Language;
import junit.framework.TestCase;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Sending mail through Smtp, as SendMessageAction (MessageTransmitter) and LoginAction (setSmtpauth) do, to GreenMail. */
public class SmtpTest extends TestCase {
	private GreenMail mail;
	private int port;

	protected void setUp() {
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mail.start();
		// The port GreenMail chose; both mt and send connect to it.
		port = mail.getSmtp().getPort();
	}

	protected void tearDown() {
		mail.stop();
	}

	/** A Japanese message as SendMessageAction.postMessage sends it; a line "." must not end DATA. */
	public void testSendJapanese() throws Exception {
		SimpleMessage msg = new SimpleMessage(Language.Japanese);
		msg.setFrom("山田 太郎", "taro@localhost");
		msg.addTo("hanako@localhost");
		msg.setSubject("会議の件（再送）");
		// The lines "." and ".." come back exactly as written below, so the dots were escaped in
		// transit and restored on receipt.
		msg.setMessage("花子さん\r\n明日は１０時からです。\r\n.\r\n..以上");
		mt(port).send(new String[] { "hanako@localhost" }, msg);
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("会議の件（再送）", got[0].getSubject());
		assertEquals("山田 太郎", ((InternetAddress) got[0].getFrom()[0]).getPersonal());
		// The received body gains a final CRLF after the last line.
		assertEquals("花子さん\r\n明日は１０時からです。\r\n.\r\n..以上\r\n", got[0].getContent());
		// Return-Path comes from the envelope sender set in mt; the angle brackets are stripped
		// before comparing.
		assertEquals("taro@localhost", got[0].getHeader("Return-Path")[0].replaceAll("[<>]", ""));
	}

	/** SMTP AUTH with the user's password gets through; a wrong password is refused, nothing sent. */
	public void testSmtpauth() throws Exception {
		mail.setUser("taro@localhost", "taro", "pass");
		send("pass");
		try {
			send("wrong");
			fail();
		} catch (SmtpException e) {
			// 535 is the SMTP reply for rejected authentication.
			assertTrue(e.getMessage(), e.getMessage().startsWith("535"));
		}
		// Only the authenticated send arrived.
		assertEquals(1, mail.getReceivedMessages().length);
		assertEquals("auth", mail.getReceivedMessages()[0].getSubject());
	}

	/** Nothing listening: the send fails with an IOException. */
	public void testNoServer() throws Exception {
		// Binds and closes a socket to get a port that is free, so the connection is refused.
		ServerSocket s = new ServerSocket(0);
		int free = s.getLocalPort();
		s.close();
		SimpleMessage msg = new SimpleMessage(Language.Japanese);
		msg.addTo("hanako@localhost");
		msg.setMessage("本文");
		try {
			mt(free).send(new String[] { "hanako@localhost" }, msg);
			fail();
		} catch (IOException e) {
		}
	}

	/**
	 * Builds the smtp transmitter for loopback port p, with fqdn and sender set.
	 */
	private MessageTransmitter mt(int p) {
		MessageTransmitter mt = MessageTransmitter.getInstance("smtp");
		mt.setFqdn("xgate.example");
		mt.setFrom("taro@localhost");
		mt.setHost(new InetHost("127.0.0.1", p));
		return mt;
	}

	private void send(String password) throws IOException {
		Smtp smtp = new Smtp();
		smtp.setSmtpauth("taro", password);
		smtp.setHostname("127.0.0.1");
		smtp.setPort(port);
		smtp.setFrom("taro@localhost");
		smtp.setReceipts(new String[] { "hanako@localhost" });
		// simpleConvert turns the text into JIS-encoded message bytes.
		smtp.setMessage(new ByteArrayInputStream(Smtp.simpleConvert("Subject: auth\n\nhello", "JIS")));
		try {
			smtp.connect();
			smtp.sendMessage();
		} finally {
			// close runs even when connect or sendMessage throws, as it does with the 535.
			smtp.close();
		}
	}
}
