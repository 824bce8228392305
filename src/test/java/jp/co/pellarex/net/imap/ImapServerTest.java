/*
 * Exercises the ImapServer client against an in-process GreenMail server whose INBOX for user
 * "test" holds two messages: UID 1, a plain mail with subject "plain", and UID 2, a two-part
 * Japanese mail. Each test gets a fresh server and a logged-in client from setUp, and tearDown
 * logs out before stopping the server. Tests that read or flag messages call select() first, since
 * those calls act on the selected mailbox. Results are checked through the client and also
 * directly in GreenMail's store through folder().
 */
package jp.co.pellarex.net.imap;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.mail.Flags;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MultiPartContent;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MailFixture;
import jp.co.pellarex.net.MessageUid;
import junit.framework.TestCase;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;

/** ImapServer against GreenMail, called as ImapMailerContext calls it. */
public class ImapServerTest extends TestCase {
	/**
	 * Recreated for each test, so changes one test makes to folders or flags never reach another.
	 */
	private GreenMail gm;
	private ImapServer imap;

	/**
	 * The server must exist before login, because login connects to its IMAP port.
	 */
	protected void setUp() throws Exception {
		gm = MailFixture.greenMail("imap");
		imap = login("secret");
	}

	/**
	 * Logging out first closes the session while the server is still listening.
	 */
	protected void tearDown() throws Exception {
		imap.logout();
		gm.stop();
	}

	/**
	 * Only connect is asserted, so a refused login still returns a client; testLogin relies on
	 * this to check isLogined() is false. The 10000 ms socket timeout keeps a hung reply from
	 * stalling the test.
	 */
	private ImapServer login(String password) throws Exception {
		ImapServer s = new ImapServer();
		assertTrue(s.connect("127.0.0.1", gm.getImap().getPort()));
		s.setSoTimeout(10000);
		s.login("test", password);
		return s;
	}

	/** GreenMail's folder of the user, null when missing */
	private MailFolder folder(String name) {
		// Reads the server's store directly, so assertions see what the server really holds rather
		// than what the client reports.
		return gm.getManagers().getImapHostManager().getFolder(gm.getManagers().getUserManager().getUser("test"), name);
	}

	/**
	 * Sorted so the order of the server's list reply does not matter; for example, names of 日本語
	 * and INBOX give "[INBOX, 日本語]".
	 */
	static String names(MailboxAttribute[] list) {
		String[] s = new String[list.length];
		for (int i = 0; i < s.length; i++)
			s[i] = list[i].getName();
		Arrays.sort(s);
		return Arrays.asList(s).toString();
	}

	private int[] select() throws Exception {
		int[] counts = new int[2];
		assertTrue(imap.selectMailbox(new Mailbox("INBOX"), counts));
		return counts;
	}

	public void testLogin() throws Exception {
		assertTrue(imap.isLogined());
		ImapServer wrong = login("wrong");
		assertFalse(wrong.isLogined());
		wrong.logout();
	}

	public void testFolders() throws Exception {
		// The non-ASCII name must reach the server's store unchanged through create, rename and
		// delete.
		assertTrue(imap.createMailbox(new Mailbox("日本語")));
		assertNotNull(folder("日本語"));
		assertEquals("[INBOX, 日本語]", names(imap.getMailboxList()));
		assertTrue(imap.renameMailbox(new Mailbox("日本語"), new Mailbox("改名")));
		assertTrue(imap.isMailboxExist("改名"));
		assertFalse(imap.isMailboxExist("日本語"));
		assertTrue(imap.deleteMailbox(new Mailbox("改名")));
		assertNull(folder("改名"));
		// Deleting a mailbox that no longer exists reports false instead of throwing.
		assertFalse(imap.deleteMailbox(new Mailbox("改名")));
		// Cyrus, Courier: INBOX and the folders under it
		imap.createMailbox(new Mailbox("INBOX.Sub"));
		imap.setServerType(ServerType.COURIER);
		assertEquals("[INBOX, INBOX.Sub]", names(imap.getMailboxList()));
	}

	public void testSelectAndStatus() throws Exception {
		int[] counts = select();
		assertEquals(2, counts[0]);
		assertEquals(2, counts[1]);
		assertTrue(imap.isSelected());
		imap.createMailbox(new Mailbox("Trash"));
		// Marking message 1 seen leaves one unseen of two, and UIDNext is 3 because the UIDs used
		// so far are 1 and 2.
		imap.modifyFlags(1, true, Envelope.SEEN);
		MailboxStatus st = new MailboxStatus();
		assertTrue(imap.getMailboxStatus(new Mailbox("INBOX"), st));
		assertEquals(2, st.getTotalCount());
		assertEquals(1, st.getUnseenCount());
		assertEquals(3, st.getUIDNext());
		// The same status object is reused, and the second call overwrites its counts.
		assertTrue(imap.getMailboxStatus(new Mailbox("Trash"), st));
		assertEquals(0, st.getTotalCount());
		assertFalse(imap.getMailboxStatus(new Mailbox("None"), st));
		assertFalse(imap.selectMailbox(new Mailbox("None"), new int[2]));
	}

	public void testMessageList() throws Exception {
		select();
		// ImapMailerContext: the UIDs, then the envelope of each
		long[] uids = imap.search("UNDELETED ALL", true);
		assertEquals("[1, 2]", Arrays.toString(uids));
		Envelope e = imap.getEnvelope(uids[1]);
		assertEquals(2, e.getUid().longValue());
		assertEquals("日本語の件名", e.getSubject());
		assertTrue(e.getFrom().startsWith("山田太郎"));
		assertFalse(e.isSeenMessage());
		assertEquals("plain", imap.getEnvelope(1).getSubject());
		assertNull(imap.getEnvelope(9));
	}

	public void testBodyStructureAndPart() throws Exception {
		select();
		MultiPartContent m = (MultiPartContent)imap.getMessage(new MessageUid(2), true);
		assertEquals("日本語の件名", m.getHeader().extract("subject:"));
		assertEquals(2, m.getParts().size());
		assertEquals("こんにちは、世界。", ((SimpleContent)m.getParts().elementAt(0)).getText());
		// Section "2" is the second body part, the attachment with bytes 1 to 9.
		SimpleContent a = imap.getMessagePart(2, "2");
		assertEquals("a.bin", a.getFileName());
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9]", Arrays.toString(a.getBytes()));
		// the header only: no part downloaded
		m = (MultiPartContent)imap.getMessage(new MessageUid(2), false);
		assertNull(((SimpleContent)m.getParts().elementAt(0)).getText());
	}

	public void testWholeMessage() throws Exception {
		select();
		// ISO-8859-1 maps each byte to one char, so the raw bytes compare exactly with the fixture
		// text.
		assertEquals(MailFixture.MULTI, new String(imap.fetchEntireMessage(2), "ISO-8859-1"));
		assertNull(imap.fetchEntireMessage(9));
	}

	public void testFlagsAndUnseen() throws Exception {
		select();
		// Flags are combined as a bit mask, and the FLAGGED bit is checked on the server side as
		// well.
		assertTrue(imap.modifyFlags(2, true, Envelope.SEEN | Envelope.FLAGGED));
		assertTrue(folder("INBOX").getMessage(2).isSet(Flags.Flag.FLAGGED));
		assertEquals(Envelope.SEEN | Envelope.FLAGGED, imap.getMessageFlags(2).intValue());
		assertEquals("[1]", Arrays.toString(imap.search("UNSEEN UNDELETED", true)));
		// The sequence string "1,2" clears both messages in one call, so both count as unseen
		// again.
		assertTrue(imap.modifyFlags("1,2", false, Envelope.SEEN | Envelope.FLAGGED));
		assertEquals(0, imap.getMessageFlags(2).intValue());
		assertEquals(2, folder("INBOX").getUnseenCount());
		assertEquals("[1]", Arrays.toString(imap.search("UNDELETED BODY \"ascii\"", true)));
	}

	public void testCopyAndMove() throws Exception {
		select();
		imap.createMailbox(new Mailbox("ゴミ箱"));
		assertTrue(imap.copyMessage(1, "ゴミ箱"));
		assertFalse(imap.copyMessage(1, "None"));
		// move: copy, \Deleted and EXPUNGE as ImapMailerContext does
		assertTrue(imap.copyMessage("2", "ゴミ箱"));
		// A move is done as copy, \Deleted and expunge: the INBOX still holds two messages until
		// the expunge, and afterwards only UID 1 is left.
		assertTrue(imap.modifyFlags(2, true, Envelope.DELETED));
		assertEquals(2, folder("INBOX").getMessageCount());
		assertTrue(imap.expungeMessage());
		assertEquals(1, folder("INBOX").getMessageCount());
		assertEquals(2, folder("ゴミ箱").getMessageCount());
		assertEquals("[1]", Arrays.toString(imap.search("ALL", true)));
	}

	public void testAppend() throws Exception {
		imap.createMailbox(new Mailbox("送信済み"));
		// No mailbox needs to be selected for append; appending to an unknown mailbox returns
		// false.
		assertTrue(imap.appendMessage("送信済み", new ByteArrayInputStream(MailFixture.PLAIN.getBytes()), Envelope.SEEN));
		MailFolder f = folder("送信済み");
		assertEquals(1, f.getMessageCount());
		assertTrue(f.getMessages().get(0).isSet(Flags.Flag.SEEN));
		assertEquals("plain", f.getMessages().get(0).getMimeMessage().getSubject());
		assertFalse(imap.appendMessage("None", new ByteArrayInputStream(MailFixture.PLAIN.getBytes()), 0));
	}
}
