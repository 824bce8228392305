package jp.co.pellarex.xgate.notice;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.xgate.XGateTestCase;

/** New-mail notice: at its start (then every notice_interval minutes) MailNotice mails the phone of each noticed IMAP account. */
public class MailNoticeTest extends XGateTestCase {

	/**
	 * One notice with the count of recent mails for the account with USER_FLAG 0x10; none without the flag, with no new
	 * mail, or for a POP account; at the next check only the mail that came since counts.
	 */
	public void testNotice() throws Exception {
		Properties c = new Properties();
		// This option turns MailNotice on; restart applies it.
		c.setProperty("option_recentmail_use", "yes");
		restart(c);
		try {
			// Flag 16 is 0x10, the notice bit; n2 lacks it, and n3 has it but gets no mail.
			noticed("n1", 16, true);
			noticed("n2", 0, true);
			noticed("n3", 16, false);
			// 48 also has the 0x10 bit, so only its POP port keeps n4 from a notice.
			noticed("n4", 48, true);
			// Restarting runs MailNotice's first check over the accounts just written.
			restartSame();
			MimeMessage[] m = notices("n1", 1);
			assertEquals("n1u@localhost", ((InternetAddress) m[0].getFrom()[0]).getAddress());
			assertEquals("着信通知", m[0].getSubject());
			// Two mails were delivered to n1, so the count is 2.
			assertTrue((String) m[0].getContent(), ((String) m[0].getContent()).indexOf("新着メールが 2 通あります。") >= 0);
			// The wait gives any wrong notice for the other accounts time to arrive before the
			// check.
			Thread.sleep(1500);
			assertEquals(0, notices("n2", 0).length + notices("n3", 0).length + notices("n4", 0).length);
			deliver("n1u", "Subject: more\r\n\r\nmore\r\n");
			restartSame();
			// The second notice counts only the one mail delivered since the first.
			m = notices("n1", 2);
			assertTrue(((String) m[1].getContent()).indexOf("新着メールが 1 通あります。") >= 0);
		} finally {
			// The default settings are restored even if an assertion failed.
			restart(new Properties());
		}
	}

	/** An account with the notice password (RECENTCODE), its phone address SUB@phone.example and USER_FLAG flag; two new mails when mail. */
	static void noticed(String sub, int flag, boolean mail) throws Exception {
		account(sub, "k", sub + "u", "mp", "USER_FLAG:" + flag + "\nCELLULAR_MAIL:" + sub + "@phone.example\nRECENTCODE:"
			+ CipherHelper.encryptWithPrefix("wapGate", "mp", CipherHelper.PBEDES3) + "\n" + (flag == 48 ? "IMAP_PORT:" + POP3_PORT + "\n" : ""));
		for (int i = 0; mail && i < 2; i++) {
			deliver(sub + "u", "Subject: m" + i + "\r\n\r\nbody\r\n");
		}
	}

	/** The mails received at SUB@phone.example, after waiting up to 15 s for n of them. */
	static MimeMessage[] notices(String sub, int n) throws Exception {
		List l = new ArrayList();
		// Up to 150 tries 100 ms apart, about 15 s. The first try does not sleep, so n = 0 returns
		// after one pass.
		for (int t = 0; t < 150 && (t == 0 || l.size() < n); t++) {
			Thread.sleep(t == 0 ? 0 : 100);
			// Each try re-reads every received message, so the list starts over.
			l.clear();
			MimeMessage[] all = mail.getReceivedMessages();
			for (int i = 0; i < all.length; i++) {
				String to = all[i].getHeader("To", ",");
				if (to != null && to.indexOf(sub + "@phone.example") >= 0) {
					l.add(all[i]);
				}
			}
		}
		return (MimeMessage[]) l.toArray(new MimeMessage[0]);
	}
}
