package jp.co.pellarex.xgate.account;

import java.util.Properties;

import jp.co.pellarex.xgate.addressbook.AddressbookTestCase;

/** Accounts in LDAP (option_ldap_use; GateAccountManager_Ldap with conf/ldap.map) over HTTP. */
public class LdapAccountTest extends AddressbookTestCase {

	/** A login with a wrong key counts a fault in the directory (login_fault_limit); the right one reads the mail and clears it. */
	public void testLoginAndReadMail() throws Exception {
		Properties c = ldapAccounts(new Properties());
		c.setProperty("login_fault_limit", "3");
		restart(c);
		try {
			ldapAccount("la1", new String[0]);
			deliver("la1", "From: taro@example.com\r\nTo: la1@localhost\r\nSubject: LDAPtest\r\nDate: Mon, 01 Jan 2024 10:00:00 +0000\r\n\r\nhello\r\n");
			b = new Browser(PC);
			String p = b.post("/xgate/xGate", new String[] {"cmd", "LOGIN", "subno", "la1", "password", "bad"}, "Shift_JIS");
			assertTrue(p, p.indexOf("メールサーバへのログインに失敗しました") > 0);
			// faults waits for the expected value, since the webapp may write the count after
			// sending the page.
			assertEquals("1", faults("la1", "1"));
			p = go(login(PC, "la1"), "LDAPtest");
			assertTrue(p, p.indexOf("hello") > 0);
			assertEquals("0", faults("la1", "0"));
		} finally {
			restart(new Properties());
		}
	}

	/** orangeFaultCount of an account entry, waiting a little for this value (the webapp may write it after the page). */
	static String faults(String uid, String value) throws Exception {
		String v = null;
		// At most 30 reads, 100 ms apart after the first (about 2.9 s); returns the last value
		// read even if it never matched, so the assertion shows it.
		for (int i = 0; i < 30 && !value.equals(v); i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			v = ldap.getEntry("uid=" + uid + ",ou=users," + BASE).getAttributeValue("orangeFaultCount");
		}
		return v;
	}
}
