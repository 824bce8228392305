/*
 * Drives the private address book stored in LDAP through the PC pages. It adds an entry, edits it,
 * adds a second, lists both from a fresh login and deletes the first, reading the directory after
 * each step. Each account gets its own container, and each entry is named by its ID.
 */
package jp.co.pellarex.xgate.addressbook;

import java.util.Properties;

import com.unboundid.ldap.sdk.Entry;

/** The private address book in LDAP (personal_address_ldap; conf/address.map, user.data, address.data) over HTTP from a PC. */
public class PrivateAddressbookLdapTest extends AddressbookTestCase {

	static final String OWNER = "ou=ab3,ou=address," + BASE;

	/** add, edit, list (from the directory, in a new session), delete; the entries in the directory after each step. */
	public void testAddEditListDelete() throws Exception {
		Properties c = new Properties();
		c.setProperty("personal_address_ldap", "yes");
		c.setProperty("personal_address_ldapurl", ldap());
		c.setProperty("personal_address_ldapsearchbase", "ou=address," + BASE);
		c.setProperty("personal_address_ldapmanager", "cn=manager");
		c.setProperty("personal_address_ldappassword", "secret");
		c.setProperty("personal_address_ldapusername", "ou");
		c.setProperty("personal_address_ldapname", "uid");
		ldif(new String[] {"dn: ou=address," + BASE, "objectClass: organizationalUnit", "ou: address"});
		restart(c);
		try {
			account("ab3", "pw", "abu3", "mp", null);
			String p = go(go(login(PC, "ab3"), "cmd=SAL"), "cmd=SAE");
			p = submit(p, "nickname", "", new String[] {"cmd", "REGIST_ADDRESSENTRY", "nickname", "山田", "kana", "ヤマダ", "mailaddress", "taro@example.com"});
			// The first entry gets ID 0, so it is stored as uid=0 under the owner.
			Entry e = ldap.getEntry("uid=0," + OWNER);
			assertTrue("" + e, e.hasObjectClass("orangeWAPGatePerson") && ldap.getEntry(OWNER) != null);
			assertEquals("山田 ヤマダ taro@example.com", e.getAttributeValue("orangeNickname") + " " + e.getAttributeValue("orangeKana") + " "
				+ e.getAttributeValue("orangeMailAddress"));
			p = submit(go(p, "cmd=EAE&id=0"), "nickname", "", new String[] {"cmd", "REGIST_ADDRESSENTRY", "mailaddress", "yamada@example.com", "kana", ""});
			e = ldap.getEntry("uid=0," + OWNER);
			assertEquals("yamada@example.com| ", e.getAttributeValue("orangeMailAddress") + "|" + e.getAttributeValue("orangeKana"));
			submit(go(p, "cmd=SAE"), "nickname", "", new String[] {"cmd", "REGIST_ADDRESSENTRY", "nickname", "Bob", "mailaddress", "bob@example.com"});
			// A new login starts a new session, so this list is read back from the directory, not
			// from cached state.
			p = go(login(PC, "ab3"), "cmd=SAL");
			assertTrue(p, p.matches("(?s).*>山田</a></td><td>yamada@example.com<.*>Bob</a></td><td>bob@example.com<.*"));
			p = submit(go(p, "cmd=EAE&id=0"), "nickname", "", new String[] {"cmd", "RAB"});
			assertTrue(p, p.indexOf("山田") < 0 && p.indexOf("Bob") > 0);
			// Deleting entry 0 leaves Bob's uid=1 untouched; IDs are not renumbered.
			assertTrue(ldap.getEntry("uid=0," + OWNER) == null && ldap.getEntry("uid=1," + OWNER) != null);
		} finally {
			restart(new Properties());
		}
	}
}
