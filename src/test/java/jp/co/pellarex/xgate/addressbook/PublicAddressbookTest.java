package jp.co.pellarex.xgate.addressbook;

import java.util.Properties;

import javax.mail.internet.MimeMessage;

/** The public address book and the phone book: anonymous LDAP search (ldap_address_*), over HTTP. */
public class PublicAddressbookTest extends AddressbookTestCase {

	/** option_address_use with the public address book under ou=people (two persons), and these settings. */
	static void start(Properties c) throws Exception {
		c.setProperty("option_address_use", "yes");
		c.setProperty("ldap_address_url", ldap());
		c.setProperty("ldap_address_searchbase", "ou=people," + BASE);
		// Shared directory, so the persons are added once.
		if (ldap.getEntry("ou=people," + BASE) == null) {
			// cn;lang-ja holds the Japanese names the pages show and the search for 佐藤 matches.
			ldif(new String[] {"dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people", "",
				"dn: uid=sato,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: sato", "cn: Sato Ichiro", "cn;lang-ja: 佐藤 一郎", "sn: Sato",
				"mail: sato@example.com", "ou: sales", "telephoneNumber: 03-1111-2222", "mobile: 090-3333-4444", "",
				"dn: uid=suzuki,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: suzuki", "cn: Suzuki Jiro", "cn;lang-ja: 鈴木 次郎", "sn: Suzuki",
				"mail: suzuki@example.com", "ou: dev", "telephoneNumber: 06-5555-6666"});
		}
		restart(c);
	}

	/** phone: MAIL_ADDRESS_SEARCH_ENTRY from the address choice, MAIL_ADDRESS_SEARCH, MAIL_ADDRESS_SET, MAIL_ADDRESSBOOK_LIST; the mail sent there. */
	public void testPhone() throws Exception {
		start(new Properties());
		try {
			account("pa1", "pw", "pau1", "mp", null);
			login(IMODE, "pa1");
			String p = submit(go(go(b.get("cmd=SME"), "cmd=MAL"), "disp=3"), "adr", null, new String[] {"adr", "佐藤"});
			assertTrue(p, p.indexOf("1件") > 0 && p.indexOf("鈴木") < 0);
			p = go(p, "sato@");
			assertTrue(p, p.indexOf(":sato@example.com<br>") > 0);
			p = go(go(go(p, "cmd=MAL"), "cmd=MAE&id=0"), "disp=3");
			assertTrue(p, p.indexOf("佐藤&nbsp;一郎</a> sato@example.com") > 0);
			p = submit(go(b.get("cmd=SMM"), "SEND_CONFIRM"), "SEND_MESSAGE", null, new String[0]);
			MimeMessage[] m = mail.getReceivedMessages();
			assertEquals("sato@example.com", m[m.length - 1].getAllRecipients()[0].toString());
		} finally {
			restart(new Properties());
		}
	}

	/** PC: SEND_MESSAGE_PADDRESS_ENTRY, SEND_MESSAGE_PADDRESS by organization (its label from the list file), picked as Cc. */
	public void testPc() throws Exception {
		start(new Properties());
		try {
			account("pa2", "pw", "pau2", "mp", null);
			login(PC, "pa2");
			String p = submit(b.get("cmd=SEND_MESSAGE_PADDRESS_ENTRY"), "adr", "", new String[] {"organization", "sales"});
			// The label 営業部 for ou sales comes from the list file.
			assertTrue(p, p.indexOf("<td>佐藤 一郎</td><td>sato@example.com</td><td>営業部</td>") > 0 && p.indexOf("鈴木") < 0);
			// The page is not used; the Cc pick stays in the session and shows up on
			// SEND_MESSAGE_PADDRESS.
			submit(p, "adr_to", "", new String[] {"adr_cc", "sato@example.com"});
			p = b.get("cmd=SEND_MESSAGE_PADDRESS&top=0");
			assertTrue(p, p.indexOf("Cc: sato@example.com<br>") > 0);
		} finally {
			restart(new Properties());
		}
	}

	/** phone book (option_ldap_use with an account in the directory, option_telephone_use): the menu's link, SPHE, SPH, SPL with phone_item;
	 * more hits than ldap_search_limit. */
	public void testPhoneBook() throws Exception {
		Properties c = ldapAccounts(new Properties());
		c.setProperty("option_telephone_use", "yes");
		c.setProperty("phone_item", "t:telephoneNumber,t:mobile,ou");
		// A limit of 1 makes the search for "example", which matches both persons, too many.
		c.setProperty("ldap_search_limit", "1");
		start(c);
		try {
			// pb1 may already exist from an earlier test in the same JVM.
			if (ldap.getEntry("uid=pb1,ou=users," + BASE) == null) {
				ldapAccount("pb1", new String[0]);
			}
			String p = go(go(login(IMODE, "pb1"), "SHOW_MESSAGELIST_MENU"), "cmd=SPHE");
			p = submit(p, "adr", null, new String[] {"adr", "佐藤"});
			// t: items of phone_item are shown as tel: links, ou as plain text.
			assertTrue(p, p.matches("(?s).*1件.*佐藤&nbsp;一郎<br>\\s*<a href=\"tel:03-1111-2222\">.*\"tel:090-3333-4444\">.*sales<br>.*") && p.indexOf("鈴木") < 0);
			p = submit(go(p, "cmd=SPHE"), "adr", null, new String[] {"adr", "example"}); // both: over ldap_search_limit
			assertTrue(p, p.indexOf("該当するアドレスが多すぎます") > 0);
		} finally {
			restart(new Properties());
		}
	}
}
