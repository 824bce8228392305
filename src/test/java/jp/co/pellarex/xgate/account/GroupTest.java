/*
 * Tests account groups end to end: a group defined in a file, or created through GateAdmin in the
 * directory, decides which address-book folder holds a member's private entries. The group's own
 * search base and group number decide what its public address book lists. conf() supplies the
 * shared settings and seeds ou=g3. Each test restarts the webapp with its settings and restores
 * the defaults in finally, but directory entries outlive a test, hence the existence checks before
 * seeding.
 */
package jp.co.pellarex.xgate.account;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import jp.co.pellarex.xgate.addressbook.AddressbookTestCase;

import com.unboundid.ldap.sdk.Entry;

/** Account groups (option_group_use): a user's group decides its address-book folder and its public address book. */
public class GroupTest extends AddressbookTestCase {

	/** option_group_use and the public address book (global base ou=people, which the groups override). */
	static Properties conf() throws Exception {
		Properties c = new Properties();
		c.setProperty("option_group_use", "yes");
		c.setProperty("option_address_use", "yes");
		// ldap() starts the static directory on first use, so it must run before the ldap.getEntry
		// check below, which would otherwise meet a null server.
		c.setProperty("ldap_address_url", ldap());
		c.setProperty("ldap_address_searchbase", "ou=people," + BASE);
		// Kato is group 3 and Ito group 4, both under ou=g3, so a listing of group 3 shows whether
		// the group number filters as well as the base.
		if (ldap.getEntry("ou=g3," + BASE) == null) {
			ldif(new String[] {"dn: ou=g3," + BASE, "objectClass: organizationalUnit", "ou: g3", "",
				"dn: uid=kato,ou=g3," + BASE, "objectClass: inetOrgPerson", "objectClass: orangeWAPGatePerson", "uid: kato", "cn: Kato", "sn: Kato",
				"mail: kato@example.com", "orangeGroupNo: 3", "",
				"dn: uid=ito,ou=g3," + BASE, "objectClass: inetOrgPerson", "objectClass: orangeWAPGatePerson", "uid: ito", "cn: Ito", "sn: Ito",
				"mail: ito@example.com", "orangeGroupNo: 4"});
		}
		return c;
	}

	/** Group 3 in account/group.dat (GroupManager_File): address/3/CELLULAR.adr; its public address book, only its own members. */
	public void testFileGroup() throws Exception {
		restart(conf());
		try {
			FileOutputStream out = new FileOutputStream(new File(webapp, "WEB-INF/account/group.dat"));
			// One Shift_JIS record ended by "." that points group 3's public book at ou=g3 instead
			// of the global ou=people.
			out.write(("GROUP_NUMBER:3\nGROUP_NAME:営業\nADDRESS_SERVER:" + ldap() + "\nADDRESS_SEARCHBASE:ou=g3," + BASE
				+ "\nFLAG:1\nMAX_ACCOUNT:10\n.\n").getBytes("Shift_JIS"));
			out.close();
			account("gr1", "pw", "gru1", "mp", "GROUP:3\n");
			String p = go(go(login(PC, "gr1"), "cmd=SAL"), "cmd=SAE");
			p = submit(p, "nickname", "", new String[] {"cmd", "REGIST_ADDRESSENTRY", "nickname", "Bob", "mailaddress", "bob@example.com"});
			// adr returns "" for a missing file, so the length check proves nothing went to the
			// ungrouped folder.
			assertTrue(adr("3/", "gr1").startsWith("ID:0\nNICKNAME:Bob\n") && adr("", "gr1").length() == 0);
			p = submit(b.get("cmd=SEND_MESSAGE_PADDRESS_ENTRY"), "adr", "", new String[0]);
			// Ito shares the base but not the number; 佐藤 lives only under the global base.
			assertTrue(p, p.indexOf("<td>Kato</td>") > 0 && p.indexOf("Ito") < 0 && p.indexOf("佐藤") < 0);
		} finally {
			restart(new Properties());
		}
	}

	/** Group 5 made by GateAdmin in the directory (GroupManager_Ldap, conf/group.data, group.map); its member's address folder. */
	public void testLdapGroup() throws Exception {
		Properties c = ldapAccounts(conf());
		c.setProperty("group_filepath", "ldap");
		c.setProperty("group_searchbase", "ou=groups," + BASE);
		c.setProperty("group_entryname", "ou");
		// ou=groups serves as the marker that gadm and gr5 already exist.
		if (ldap.getEntry("ou=groups," + BASE) == null) {
			ldif(new String[] {"dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups"});
			ldapAccount("gadm", new String[] {"orangeUserLevel: 99999"});
			ldapAccount("gr5", new String[] {"orangeGroupNo: 5"});
		}
		restart(c);
		try {
			b = new Browser(PC);
			// ldapAccount encrypts key "pw" with "mp", matching these fields.
			b.post("/xgate/GateAdmin", new String[] {"cmd", "LOGIN", "telno", "gadm", "password", "mp", "key", "pw"}, "Shift_JIS");
			String p = b.post("/xgate/GateAdmin", new String[] {"cmd", "CREATEGROUP", "num", "5", "name", "開発", "max_account", "1", "ldap_server", ldap(),
				"ldap_base", "ou=g3," + BASE, "ldap_cn", "cn", "ldap_mail", "mail"}, "Shift_JIS");
			// group_entryname ou makes group 5 the entry ou=5 under group_searchbase.
			Entry e = ldap.getEntry("ou=5,ou=groups," + BASE);
			assertTrue(p + e, p.indexOf("グループを登録しました") > 0 && e.hasObjectClass("orangeWAPGatePerson") && e.hasObjectClass("organizationalUnit"));
			assertEquals("5 開発 ou=g3," + BASE + " 1", e.getAttributeValue("orangeGroupNo") + " " + e.getAttributeValue("orangeGroupName") + " "
				+ e.getAttributeValue("orangeAddressSearchBase") + " " + e.getAttributeValue("orangeMaxAccount"));
			// gr5's orangeGroupNo 5 places its private book in address/5/.
			p = go(go(login(PC, "gr5"), "cmd=SAL"), "cmd=SAE");
			p = submit(p, "nickname", "", new String[] {"cmd", "REGIST_ADDRESSENTRY", "nickname", "Bob", "mailaddress", "bob@example.com"});
			assertTrue(adr("5/", "gr5").startsWith("ID:0\nNICKNAME:Bob\n") && adr("", "gr5").length() == 0);
		} finally {
			restart(new Properties());
		}
	}
}
