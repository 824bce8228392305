/*
 * Runs Pop and Apop sessions against a GreenMail POP3 server made fresh for each test, checking
 * login, listing, reading, line limits and deletion. The APOP case also starts Dovecot when it is
 * installed and skips that part otherwise.
 */
package jp.co.pellarex.net;

import java.util.Vector;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MultiPartContent;
import jp.co.pellarex.mail.SimpleContent;
import junit.framework.TestCase;

import com.icegreen.greenmail.util.GreenMail;

/** Pop and Apop as PopMailerContext calls them, against GreenMail and Dovecot (APOP). */
public class PopTest extends TestCase {
	private GreenMail gm;

	protected void setUp() throws Exception {
		gm = MailFixture.greenMail("pop3");
	}

	protected void tearDown() throws Exception {
		gm.stop();
	}

	/**
	 * Sets the timeout before connecting, and a 5000-line limit that leaves both fixture messages
	 * whole.
	 */
	private static Pop login(Pop pop, int port, String password) throws Exception {
		pop.setSoTimeout(10000);
		pop.connect("127.0.0.1", port);
		pop.setMaxMessageLines(5000);
		pop.login("test", password);
		return pop;
	}

	/**
	 * fail() throws an assertion error, not a PopException, so a login that succeeds still fails
	 * the test.
	 */
	private static void refused(Pop pop, int port) throws Exception {
		try {
			login(pop, port, "wrong");
			fail();
		}
		catch (PopException e) {
			assertFalse(pop.isLogined());
		}
	}

	public void testLogin() throws Exception {
		refused(new Pop(), gm.getPop3().getPort());
		Pop pop = login(new Pop(), gm.getPop3().getPort(), "secret");
		assertTrue(pop.isLogined());
		assertEquals(2, pop.getMailboxStatus());
		pop.logout();
	}

	public void testListAndRead() throws Exception {
		Pop pop = login(new Pop(), gm.getPop3().getPort(), "secret");
		Vector uids = new Vector();
		assertEquals(2, pop.getMailboxStatus(uids));
		// Index 1 is the second message, MULTI, at the same position as uids.elementAt(1).
		Envelope e = pop.getEnvelope(1);
		assertEquals("日本語の件名", e.getSubject());
		assertEquals(uids.elementAt(1).toString(), e.getUid().toString());
		MessageUid uid = (MessageUid)uids.elementAt(1);
		MultiPartContent m = (MultiPartContent)pop.getMessage(uid);
		assertEquals("こんにちは、世界。\r\n", ((SimpleContent)m.getParts().elementAt(0)).getText());
		// The attachment's 12 base64 chars decode to 9 bytes.
		assertEquals(9, ((SimpleContent)m.getParts().elementAt(1)).getBytes().length);
		// getEntireMessage gives the raw bytes, which ISO-8859-1 maps back to the fixture text.
		assertEquals(MailFixture.MULTI, new String(pop.getEntireMessage(uid), "ISO-8859-1"));
		// cut at the line limit: a notice in place of the rest
		pop.setMaxMessageLines(3);
		m = (MultiPartContent)pop.getMessage(uid);
		assertEquals("***** 行数超過のため読み込めません *****\r\n", ((SimpleContent)m.getParts().lastElement()).getText());
		pop.logout();
	}

	public void testDelete() throws Exception {
		Pop pop = login(new Pop(), gm.getPop3().getPort(), "secret");
		Vector uids = new Vector();
		pop.getMailboxStatus(uids);
		assertTrue(pop.deleteMessage((MessageUid)uids.elementAt(1)));
		assertTrue(pop.isDeleted(pop.getUidl(1)));
		// An unknown UID gives false rather than an exception.
		assertFalse(pop.deleteMessage(new MessageUid("none")));
		pop.logout();
		// After logout the server holds just PLAIN, so the marked message was removed.
		assertEquals(1, gm.getReceivedMessages().length);
		assertEquals("plain", gm.getReceivedMessages()[0].getSubject());
	}

	public void testApop() throws Exception {
		// no timestamp in GreenMail's greeting: USER / PASS
		assertEquals(2, login(new Apop(), gm.getPop3().getPort(), "secret").getMailboxStatus());
		// Returns early, and passes, when no dovecot binary is found.
		MailFixture dovecot = MailFixture.dovecot();
		if (dovecot == null)
			return;
		try {
			refused(new Apop(), MailFixture.DOVECOT_POP3);
			Pop pop = login(new Apop(), MailFixture.DOVECOT_POP3, "secret");
			assertEquals(2, pop.getMailboxStatus());
			pop.logout();
		}
		finally {
			dovecot.stop();
		}
	}
}
