package jp.co.pellarex.xgate.addressbook;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.xgate.XGateTestCase;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

/** Helpers of the address-book tests: a browser or phone that logs in, follows links and posts forms; the in-memory LDAP server. */
public abstract class AddressbookTestCase extends XGateTestCase {

	public static final String BASE = "dc=example,dc=com";

	/** UnboundID's in-memory directory (base dc=example,dc=com, manager cn=manager / secret), started once on loopback. */
	protected static InMemoryDirectoryServer ldap;

	protected Browser b;

	/** The directory server with the standard schema and WEB-INF/conf/xgate.schema of the built webapp; returns its URL. */
	protected static String ldap() throws Exception {
		// Started lazily once and kept static: all test classes in the JVM share this server and
		// its entries, so setup code checks before adding.
		if (ldap == null) {
			InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig(BASE);
			// Needs the built webapp; the xgate.webapp system property defaults to target/xgate.
			File f = new File(System.getProperty("xgate.webapp", "target/xgate"), "WEB-INF/conf/xgate.schema");
			c.setSchema(Schema.mergeSchemas(new Schema[] {Schema.getDefaultStandardSchema(), Schema.getSchema(new File[] {f})}));
			c.addAdditionalBindCredentials("cn=manager", "secret");
			// Port 0 takes a free port; the URL below reads the real one back.
			c.setListenerConfigs(new InMemoryListenerConfig[] {InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null)});
			ldap = new InMemoryDirectoryServer(c);
			ldap.startListening();
			// The base entry must exist before any entry beneath it is added.
			ldap.add(new String[] {"dn: " + BASE, "objectClass: domain", "dc: example"});
		}
		return "ldap://127.0.0.1:" + ldap.getListenPort();
	}

	/** Adds entries given as LDIF lines, an empty string between two entries. */
	protected static void ldif(String[] lines) throws Exception {
		List l = new ArrayList();
		// i runs up to lines.length so the last entry, which has no trailing empty string, is
		// added too; e.g. {a, b, "", c} adds {a, b} then {c}.
		for (int i = 0; i <= lines.length; i++) {
			if (i == lines.length || lines[i].length() == 0) {
				ldap.add((String[]) l.toArray(new String[0]));
				l.clear();
			} else {
				l.add(lines[i]);
			}
		}
	}

	/** Settings of accounts in the directory (option_ldap_use; entries under ou=users, RDN uid). */
	protected static Properties ldapAccounts(Properties c) throws Exception {
		c.setProperty("option_ldap_use", "yes");
		c.setProperty("accountfile_ldap", ldap());
		c.setProperty("accountsearch", "ou=users," + BASE);
		c.setProperty("ldapmanager", "cn=manager");
		c.setProperty("ldappassword", "secret");
		c.setProperty("ldapentryname", "uid");
		// Added once per directory, like the other shared entries.
		if (ldap.getEntry("ou=users," + BASE) == null) {
			ldif(new String[] {"dn: ou=users," + BASE, "objectClass: organizationalUnit", "ou: users"});
		}
		return c;
	}

	/** An account entry uid=name in the directory (cellular and sub ID name, key "pw") and the GreenMail user name behind it. */
	protected static void ldapAccount(String name, String[] more) throws Exception {
		// The GreenMail user has password mp; orangeKeyCode is built from pw and mp, the values
		// login() and GateAdmin's LOGIN send.
		user(name + "@localhost", name, "mp");
		List l = new ArrayList(Arrays.asList(new String[] {"dn: uid=" + name + ",ou=users," + BASE, "objectClass: inetOrgPerson",
			"objectClass: orangeWAPGatePerson", "uid: " + name, "cn: " + name, "sn: " + name, "orangeCellular: " + name, "orangeSubscriberID: " + name,
			"orangeLoginName: " + name, "orangeMailAddress: " + name + "@localhost", "orangeImapHost: 127.0.0.1:" + IMAP_PORT,
			"orangeSmtpHost: 127.0.0.1:" + SMTP_PORT, "orangeKeyCode: " + CipherHelper.encryptWithPrefix("pw", "mp", CipherHelper.PBEDES3)}));
		// Extra lines let callers add attributes such as orangeGroupNo or orangeUserLevel.
		l.addAll(Arrays.asList(more));
		ldap.add((String[]) l.toArray(new String[0]));
	}

	/** LOGIN of an account from a new browser or phone; returns the page. */
	protected String login(String ua, String subno) throws Exception {
		// A new Browser starts a fresh session and replaces b, so later go and submit calls use
		// this login.
		b = new Browser(ua);
		return b.post("/xgate/xGate", new String[] {"cmd", "LOGIN", "subno", subno, "password", "pw"}, "Shift_JIS");
	}

	/** Follows the link in page whose href or text holds s. */
	protected String go(String page, String s) throws Exception {
		int i = page.indexOf(s);
		assertTrue(s + " not in " + page, i >= 0);
		// The link taken is the nearest href before the match; +6 skips href=".
		i = page.lastIndexOf("href=\"", i) + 6;
		return b.get(page.substring(i, page.indexOf('"', i)).replaceAll("&amp;", "&"));
	}

	/** Posts the hidden, text and checked fields of the form around s (these values set) to the form's action, or to the servlet with this query. */
	protected String submit(String page, String s, String query, String[] set) throws Exception {
		int i = page.indexOf(s);
		assertTrue(s + " not in " + page, i >= 0);
		// s must lie inside a form: from the last <form before it to the first </form> after it.
		String form = page.substring(page.lastIndexOf("<form", i), page.indexOf("</form>", i));
		List l = new ArrayList();
		// Relies on the attribute order type, name, value; untyped inputs are always sent, other
		// types only when hidden, text or checked.
		Matcher m = Pattern.compile("<input (type=\"(\\w+)\" )?name=\"([^\"]*)\" value=\"([^\"]*)\" ?(checked)?").matcher(form);
		while (m.find()) {
			if (m.group(1) == null || m.group(2).matches("hidden|text") || m.group(5) != null) {
				l.add(m.group(3));
				l.add(m.group(4));
			}
		}
		for (int j = 0; j < set.length; j += 2) {
			int k = l.indexOf(set[j]);
			// Only even indexes are names; a value equal to the name at an odd index does not
			// count, and the field is added instead.
			if (k >= 0 && k % 2 == 0) {
				l.set(k + 1, set[j + 1]);
			} else {
				l.add(set[j]);
				l.add(set[j + 1]);
			}
		}
		// null posts to the form's own action query; "" posts to the servlet with no query.
		if (query == null) {
			// E.g. action="/xgate/xGate?cmd=X&amp;a=1" gives "?cmd=X&a=1".
			query = form.replaceAll("(?s).*?action=\"[^\"?]*([^\"]*)\".*", "$1").replaceAll("&amp;", "&");
		}
		return b.post("/xgate/xGate" + query, (String[]) l.toArray(new String[0]), "Shift_JIS");
	}

	/** The private address book file of this cellular number ("" if none), in folder dir ("" or "group/"). */
	protected static String adr(String dir, String cellular) throws Exception {
		File f = new File(webapp, "WEB-INF/address/" + dir + cellular + ".adr");
		// "" means no file, which tests use to check that nothing was written there.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}
}
