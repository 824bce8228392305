/*
 * Checks ImapServer against a Dovecot fixture: creating a Japanese mailbox, listing and quota, a
 * byte range of one part, and ISO-2022-JP searches. Without dovecot installed, setUp leaves
 * dovecot null and every test returns at once.
 */
package jp.co.pellarex.net.imap;

import java.util.Arrays;

import jp.co.pellarex.net.MailFixture;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.xgate.SearchCondition;
import junit.framework.TestCase;

/** ImapServer against Dovecot, for what GreenMail lacks: NAMESPACE, QUOTA, partial fetch, ISO-2022-JP search. */
public class ImapDovecotTest extends TestCase {
	private MailFixture dovecot;
	private ImapServer imap;

	protected void setUp() throws Exception {
		dovecot = MailFixture.dovecot();
		if (dovecot == null)
			return;
		imap = new ImapServer();
		assertTrue(imap.connect("127.0.0.1", MailFixture.DOVECOT_IMAP));
		assertTrue(imap.login("test", "secret"));
		// Every test starts logged in with INBOX selected.
		assertTrue(imap.selectMailbox(new Mailbox("INBOX"), new int[2]));
	}

	protected void tearDown() throws Exception {
		if (dovecot != null) {
			imap.logout();
			dovecot.stop();
		}
	}

	public void testNamespaceListAndQuota() throws Exception {
		if (dovecot == null)
			return;
		assertTrue(imap.createMailbox(new Mailbox("日本語/下")));
		// Creating the child also lists its parent.
		assertEquals("[INBOX, 日本語, 日本語/下]", ImapServerTest.names(imap.getMailboxList()));
		QuotaResource[] q = imap.getQuotaRoot("INBOX");
		assertEquals("STORAGE", q[0].name);
		assertEquals(1, q[0].usage);
		assertEquals(1024, q[0].limit);
	}

	public void testPartialFetch() throws Exception {
		if (dovecot == null)
			return;
		String text = new String("こんにちは、世界。".getBytes("ISO-2022-JP"), "ISO-8859-1");
		// Message 2, part 1, 6 bytes from offset 3: chars 3 to 8 of the JIS text.
		assertEquals(text.substring(3, 9), imap.fetchPart(2, "1", 3, 6));
	}

	/** criteria as SearchMessageAction makes them and ImapMailerContext.updateView sends them */
	private String search(String subject, String from, String to, String body) throws Exception {
		SearchCondition c = new SearchCondition();
		c.setSubject(subject);
		c.setFrom(from);
		c.setTo(to);
		c.setBody(body);
		String f = Code.toRawString(c.getCommand());
		// Char 27 is ESC, which ISO-2022-JP uses to switch into Japanese, so CHARSET is sent only
		// when the command holds it.
		return Arrays.toString(imap.search((f.indexOf(27) != -1 ? "CHARSET ISO-2022-JP " : "") + "UNDELETED " + f, true));
	}

	public void testSearchJapanese() throws Exception {
		if (dovecot == null)
			return;
		assertEquals("[2]", search("件名", null, null, null));
		assertEquals("[2]", search(null, "山田", null, null));
		assertEquals("[2]", search(null, null, "花子", null));
		assertEquals("[2]", search(null, null, null, "世界"));
		// Conditions combine with AND, and no message has both.
		assertEquals("[]", search("件名", null, null, "ascii"));
		// A comma in the subject lets either word match.
		assertEquals("[1, 2]", search("plain,件名", null, null, null));
	}
}
