/*
 * Keeps gate accounts in an LDAP directory under one search base and carries out the
 * GateAccountManager operations by building LDAP search filters and modification lists.
 * getInstance reads the URL, manager credentials, attribute-name map file and entry template file
 * from the config, builds an instance and stores it in the static accountManager field, replacing
 * any earlier one. Logical names such as orangeSubscriberID pass through getAttrName and the
 * AttributeTable before they go into filters or requests. Each operation opens its own
 * LdapConnection, and writes go through LdapRequests into ModificationItem arrays that executeLDAP
 * applies to the DN made of entry RDN, comma and search base. When an attribute that forms the
 * entry RDN changes, the account is deleted and then created again.
 */
package jp.co.pellarex.xgate.account;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jp.co.pellarex.net.ldap.AttributeTable;
import jp.co.pellarex.net.ldap.LdapConnection;
import jp.co.pellarex.net.ldap.LdapRequests;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.LdapInitializeTable;
import jp.co.pellarex.xgate.OptionManager;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;

public class GateAccountManager_Ldap extends GateAccountManager {
	/**
	 * When true, deleteAccount destroys the whole directory entry. When false, it removes only the
	 * listed gate attributes and the orangeWAPGatePerson objectclass value, and the entry itself
	 * stays.
	 */
	private boolean _isDeleteEntry = false;

	/**
	 * Directory URL given to every new LdapConnection made by getLdapConnection.
	 */
	private String _ldapURL = "";

	/**
	 * Base DN for every search. It is also the suffix appended after ",", following the entry RDN,
	 * to form the full DN for create, modify and delete.
	 */
	private String _searchBase = "";

	/**
	 * Maps logical attribute names to the names used in the directory. It stays empty when no map
	 * file path is given. GateAccount objects built from search results also receive it.
	 */
	private AttributeTable _attTable = null;

	/**
	 * Supplies the objectclasses and the initial attribute values for an entry that
	 * createLDAPEntry creates.
	 */
	private LdapInitializeTable _initTable = null;

	/**
	 * When true, modifyAccount never writes the orangeKeyCode attribute, so a password change is
	 * not sent to the directory.
	 */
	private boolean _isKeycodeLessMode;

	/**
	 * Bind name for each connection. It stays null if the constructor gets a value that
	 * Text.isEmpty rejects, and the same holds for _manager_pass.
	 */
	private String _manager;

	private String _manager_pass;

	/**
	 * Time limit given to SearchControls.setTimeLimit, which counts milliseconds. getInstance
	 * overwrites the default of 20000 through setTimeout.
	 */
	private int _searchTimeLimit = 20000;

	/**
	 * Instance made by the most recent getInstance call. modifyAccount calls isLDAP on it before
	 * it recomputes the RDN of the new account.
	 */
	private static GateAccountManager accountManager = null;

	/**
	 * Config from the most recent getInstance call. createAccount and modifyAccount read the login
	 * fault limit from it, so getInstance must run before either of them. It is assigned before
	 * the checks, so a failing call still replaces it.
	 */
	private static XGateConfig xgateConfig = null;

	/**
	 * Validates the config, builds the manager and sets its time limit. A missing LDAP URL,
	 * manager or password ends the call with a ServletException. The ServletException names the
	 * missing item, for example "NO LDAPURL". An IOException from loading the map or entry file is
	 * logged and wrapped the same way.
	 */
	protected static GateAccountManager getInstance(XGateResourceManager resourceManager, XGateConfig _xgateConfig) throws javax.servlet.ServletException {
		xgateConfig = _xgateConfig;
		String url = xgateConfig.getLdapURL();
		if (url == null) {
			throw new javax.servlet.ServletException("NO LDAPURL");
		}
		// The search base is the "accountsearch" property. Its value is used as given, both for
		// searches and as the DN suffix.
		String searchBase = getPropertyString(xgateConfig, "accountsearch");
		String tableFilePath = resourceManager.getLdapMapFilePath();
		String entryfilePath = resourceManager.getLdapEntryFilePath();
		String ldapManager = xgateConfig.getLdapManager();
		if (ldapManager == null) {
			throw new javax.servlet.ServletException("NO LDAPMANAGER");
		}

		// Entry deletion stays off unless the "deleteentry" setting is true.
		boolean isDeleteEntry = xgateConfig.getBoolean("deleteentry", false);

		String ldapPass = xgateConfig.getLdapPassword();

		if (ldapPass == null) {
			throw new javax.servlet.ServletException("NO LDAPPASSWORD");
		}
		try {
			accountManager = new GateAccountManager_Ldap(url, searchBase, ldapManager, ldapPass, tableFilePath, entryfilePath, isDeleteEntry,
					xgateConfig.isKeycodeLessMode());
		} catch (java.io.IOException e1) {
			Logger.error(e1);
			throw new javax.servlet.ServletException(e1);
		}
		// init
		jp.co.pellarex.xgate.account.GateAccount.setIsLocal(false);
		// The value of "ldapsearchtime" goes through Text.parseInt, with 20000 passed as the
		// default.
		accountManager.setTimeout(Text.parseInt(xgateConfig.get("ldapsearchtime"), 20000));
		Logger.debug(new StringBuffer("Create GateAccountManager_Ldap=").append(url).append(",").append(searchBase).append(",").append(ldapManager).append(",").append(tableFilePath)
				.append(",").append(entryfilePath).toString());
		return accountManager;
	}

	/**
	 * Each file path is trimmed before it is loaded. A null or blank path leaves the matching
	 * table empty and does not fail. A load failure comes out as IOException.
	 */
	private GateAccountManager_Ldap(String url, String searchBase, String manager, String password, String attFile, String entryFile, boolean isDeleteEntry, boolean isKeycodeLessMode)
			throws java.io.IOException {
		_ldapURL = url;
		_searchBase = searchBase;
		_attTable = new AttributeTable();
		if (attFile != null && attFile.trim().length() > 0) {
			_attTable.load(attFile.trim());
		}
		_initTable = new LdapInitializeTable();
		if (entryFile != null && entryFile.trim().length() > 0) {
			_initTable.load(entryFile.trim());
		}
		if (!jp.co.pellarex.util.Text.isEmpty(manager)) {
			_manager = manager;
		}
		if (!jp.co.pellarex.util.Text.isEmpty(password)) {
			_manager_pass = password;
		}
		_isDeleteEntry = isDeleteEntry;
		_isKeycodeLessMode = isKeycodeLessMode;
	}

	public boolean isLDAP() {
		return true;
	}

	/**
	 * Counts the values that searchAttribute returns for the subscriber-ID attribute under the
	 * filter "<mapped subscriber attribute>=*". A new connection is opened for this call.
	 */
	public synchronized int getAccountCount() throws NamingException {

		LdapConnection ldap = getLdapConnection();
		String[] list = ldap.searchAttribute(_searchBase, new StringBuffer(String.valueOf(getAttrName("orangeSubscriberID"))).append("=*").toString(), getAttrName("orangeSubscriberID"));
		return list.length;
	}

	/**
	 * For group 3 the filter becomes "(&(<subscriber attr>=*)(<group attr>=3))", so only entries
	 * that have a subscriber ID and that exact group number are counted.
	 */
	public synchronized int getAccountCount(int group_no) throws NamingException {

		LdapConnection ldap = getLdapConnection();
		String filter = new StringBuffer("(&(").append(getAttrName("orangeSubscriberID")).append("=*)").append("(").append(getAttrName("orangeGroupNo")).append("=")
				.append(Integer.toString(group_no)).append(")").append(")").toString();
		String[] list = ldap.searchAttribute(_searchBase, filter, getAttrName("orangeSubscriberID"));
		return list.length;
	}

	public GateAccount getAccountFromTelno(String telno) throws NamingException {
		// The phone number is escaped before it goes into the filter, so characters such as "*"
		// match literally instead of acting as wildcards.
		GateAccount[] accounts = getAccountImpl(new StringBuffer(String.valueOf(getAttrName("orangeCellular"))).append("=").append(escapeFilterValue(telno)).toString());
		// getAccountImpl returns null rather than an empty array when nothing matches, and both
		// cases give null here. When several entries match, the first one found is used.
		if (accounts == null || accounts.length == 0) {
			return null;
		}
		return accounts[0];
	}

	public GateAccount getAccountFromName(String name) throws NamingException {
		GateAccount[] accounts = getAccountImpl(new StringBuffer(String.valueOf(getAttrName("orangeLoginName"))).append("=").append(escapeFilterValue(name)).toString());
		if (accounts == null || accounts.length == 0) {
			return null;
		}
		return accounts[0];
	}

	public GateAccount getAccountFromSubID(String req_id) throws NamingException {
		// The request ID is URL-decoded first and escaped second, so escaping works on the decoded
		// characters.
		GateAccount[] accounts = getAccountImpl(new StringBuffer(String.valueOf(getAttrName("orangeSubscriberID"))).append("=")
				.append(escapeFilterValue(jp.co.pellarex.util.UrlParser.decode(req_id))).toString());
		if (accounts == null || accounts.length == 0) {
			return null;
		}
		return accounts[0];
	}

	// escapes a value for use inside an LDAP search filter (RFC 4515)
	private static String escapeFilterValue(String value) {
		// A null value is returned unchanged. Each character is looked at once, so a backslash
		// added by the escaping is never escaped again. For example, "a*(b)" becomes
		// "a\2a\28b\29".
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Searches the accounts matching the filter; entries without a subscriber ID are skipped.
	 * 
	 * @return the matching accounts, or null if none
	 */
	private synchronized GateAccount[] getAccountImpl(String filter) throws NamingException {

		// Results are collected in a Vector and copied into an array only when at least one entry
		// qualified. Otherwise result stays null.
		Vector vec = new Vector();
		GateAccount[] result = (GateAccount[]) null;
		Logger.trace(new StringBuffer("searchAccount filter:").append(filter).toString());
		SearchControls constraints = new SearchControls();

		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		constraints.setTimeLimit(_searchTimeLimit);

		// search
		LdapConnection ldap = getLdapConnection();
		// A NamingException from the search itself goes to the caller. Errors while reading the
		// results are only logged.
		NamingEnumeration en = ldap.search(_searchBase, filter, constraints);

		try {

			while (en.hasMore()) {
				SearchResult sr = (SearchResult) en.next();
				Attributes attrs = sr.getAttributes();
				// Each result is turned into a GateAccount using its name relative to the search
				// base, its attributes and the attribute map.
				GateAccount ac = new GateAccount(sr.getName(), attrs, _attTable);
				// Entries without a subscriber ID are dropped here, so every returned account has
				// a non-empty getSubID().
				if (ac != null && !jp.co.pellarex.util.Text.isEmpty(ac.getSubID())) {
					vec.addElement(ac);
				}
			}
		} catch (Exception e) {
			// A failure part way through keeps the accounts already collected, so the caller may
			// get a partial list without any error.
			Logger.error(e);
		}
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		return result;
	}

	/**
	 * Reads the first entry matching the entry RDN.
	 * 
	 * @return its attributes keyed by lower-case id plus "dn", empty if not found, null if the search failed
	 */
	private synchronized Hashtable getAccountFromEntryRDN(String entryRDN) {
		// The entry RDN, for example "<attr>=value", is used as the whole search filter, and only
		// the first result is read.
		Logger.debug(new StringBuffer("getAccountFromUid=").append(entryRDN).toString());

		SearchControls constraints = new SearchControls();

		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		constraints.setTimeLimit(_searchTimeLimit);

		NamingEnumeration en;
		try {
			LdapConnection ldap = getLdapConnection();
			en = ldap.search(_searchBase, entryRDN, constraints);
		} catch (NamingException e) {
			Logger.error(e);
			// A failure to search returns null. The caller can tell this apart from the empty
			// table returned when nothing matched.
			return null;
		}
		Hashtable result = new Hashtable();

		// make hashtable
		try {
			if (en.hasMore()) {
				SearchResult sr = (SearchResult) en.next();
				Attributes attrs = sr.getAttributes();
				// SearchResult.getName gives the name relative to the search base, not the full
				// DN.
				result.put("dn", sr.getName());
				NamingEnumeration enumid = attrs.getAll();
				while (enumid.hasMore()) {
					Attribute at = (Attribute) enumid.next();
					NamingEnumeration enumvalue = at.getAll();
					while (enumvalue.hasMore()) {
						// Keys are lower-cased attribute IDs. For a multi-valued attribute each
						// value overwrites the one before, so only the last value stays.
						result.put(at.getID().toLowerCase(), enumvalue.next());
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		return result;
	}

	private void createLDAPEntry(GateAccount account) throws NamingException {
		LdapConnection ldap = getLdapConnection();

		// The objectclasses go on the connection first. The connection then holds both the
		// objectclasses and the parameters added below until createEntry runs on the same
		// instance.
		ldap.put(_initTable.getObjectTable());

		Hashtable hash = _initTable.getAttributeTable(account);

		for (Enumeration en = hash.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			// The values in the attribute table are cast to String, so the table must hold only
			// String values.
			String value = (String) hash.get(key);
			Logger.debug(new StringBuffer("attrs=").append(key).append(":").append(value).toString());
			ldap.addParameter(key, value);
		}
		// The entry is created at "<entry RDN>,<search base>".
		ldap.createEntry(new StringBuffer(String.valueOf(account.getLdapEntryRDN())).append(",").append(_searchBase).toString());
	}

	/**
	 * @return a new connection for each call
	 */
	protected LdapConnection getLdapConnection() {
		// A new connection object is made every time. Parameters added with addParameter belong to
		// that one instance, so they must be added and used on the same connection.
		return new LdapConnection(_ldapURL, _manager, _manager_pass);
	}

	/**
	 * Creates the entry if needed and writes the account attributes to it.
	 * 
	 * @return true on success
	 */
	public synchronized boolean createAccount(GateAccount account) {
		// Order of steps: check the RDN, read the entry, create it if it is missing and read it
		// again, add the gate objectclass, then write every attribute as one modification list.
		Logger.debug(account.toString());
		OptionManager option = getOptionManager();

		// The entry RDN must be set on the account beforehand, for example by setLdapEntryRDN. A
		// null or blank RDN makes the method return false without touching the directory.
		String entryRDN = account.getLdapEntryRDN();
		if (!(entryRDN != null && entryRDN.trim().length() != 0)) {
			Logger.error("uid is null");
			return false;
		}
		// check already exist
		Hashtable attrs = getAccountFromEntryRDN(entryRDN);
		// A null result from a failed search is treated like a missing entry, so creating the
		// entry is attempted.
		if (attrs == null || attrs.size() == 0) {
			// entry newly
			try {
				createLDAPEntry(account);
			} catch (NamingException e) {
				Logger.error("createEntry failed", e);
				return false;
			}
			// The entry is read again so that the LdapRequests calls below compare against the
			// attributes createLDAPEntry has just written.
			attrs = getAccountFromEntryRDN(entryRDN);
		}
		Logger.debug(attrs.toString());

		LdapConnection ldap = getLdapConnection();

		// create attributes for add
		ldap.addParameter("objectclass", "orangeWAPGatePerson");

		try {
			Logger.debug(new StringBuffer("addAttribute : ").append(entryRDN).append(",").append(_searchBase).toString());
			// The gate objectclass is added on its own connection before the modifications. If
			// this step fails, the method returns false and no attribute is written.
			ldap.addAttribute(new StringBuffer(String.valueOf(entryRDN)).append(",").append(_searchBase).toString());
		} catch (NamingException e) {
			Logger.error("addAttribute failed", e);
			return false;
		}
		// create for modify
		LdapRequests requests = new LdapRequests(entryRDN);

		// first
		requests.add(getAttrName("orangeCellular"), account.getCellularPhoneNumber(), attrs);
		// Each add call gets the directory attributes read earlier, so LdapRequests can compare
		// the new value with what the entry holds now.
		requests.add(getAttrName("orangeSubscriberID"), account.getSubID(), attrs);
		requests.add(getAttrName("orangeFullName"), account.getFullName(), attrs);
		requests.add(getAttrName("orangeMailAddress"), account.getMailAddress(), attrs);
		requests.add(getAttrName("orangeBccAddress"), account.getBccAddress(), attrs);
		requests.add(getAttrName("orangeReplyAddress"), account.getReplyAddress(), attrs);
		requests.add(getAttrName("orangeLoginName"), account.getLoginName(), attrs);
		requests.add(getAttrName("orangeKeyCode"), account.getEncriptedPassword(), attrs);
		String recentcode = account.getEncriptedNotificationPassword();
		// The notification code is written only when the notification option is on and the code is
		// not blank. In every other case null is passed for the attribute.
		if (option != null && option.isEnableNotificationOption() && recentcode != null && recentcode.trim().length() > 0) {
			requests.add(getAttrName("orangeRecentCode"), recentcode, attrs);
		} else {
			requests.add(getAttrName("orangeRecentCode"), null, attrs);
		}
		// The IMAP and SMTP server objects are turned into strings, so both must be non-null.
		requests.add(getAttrName("orangeImapHost"), account.getImapServer().toString(), attrs);
		requests.add(getAttrName("orangeSmtpHost"), account.getSmtpServer().toString(), attrs);

		// second
		String smtp_fqdn = account.getFqdn();
		// The FQDN is added only when it is non-blank. Unlike the notification code, no null
		// request is made when it is blank.
		if (smtp_fqdn != null && smtp_fqdn.trim().length() > 0) {
			requests.add(getAttrName("orangeFqdn"), smtp_fqdn, attrs);

		}

		requests.add(getAttrName("orangeCellularMail"), account.getCellularMailAddress(), attrs);
		requests.add(getAttrName("orangeCellularBrowser"), Integer.toString(account.getURLNotificationDeviceType()), attrs);
		requests.add(getAttrName("orangeUserLevel"), Integer.toString(account.getUserLevel()), attrs);
		requests.add(getAttrName("orangeUserFlag"), Integer.toString(account.getFlag()), attrs);
		// getLanguage returns an Integer that is unboxed here, so it must be non-null.
		requests.add(getAttrName("orangeUserLanguage"), Integer.toString(account.getLanguage().intValue()), attrs);
		requests.add(getAttrName("orangeUserFilter"), account.getFilterString(), attrs);
		requests.add(getAttrName("orangeUserAlias"), account.getAliasString(), attrs);
		requests.add(getAttrName("orangeChangePass"), account.isChangePass() ? "1" : "0", attrs);
		if (option != null && option.isEnableOTPOption()) {
			requests.add(getAttrName("orangeRadiusID"), account.getRadiusID(), attrs);
			requests.add(getAttrName("orangeRadiusPIN"), account.getRadiusPIN(), attrs);
			requests.add(getAttrName("orangeOTPLength"), Integer.toString(account.getOTPLength()), attrs);
		}
		if (option != null && option.isEnableGroupOption()) {
			requests.add(getAttrName("orangeGroupNo"), Integer.toString(account.getGroupNo()), attrs);
		}
		requests.add(getAttrName("orangeTrashMailbox"), account.getTrash(), attrs);
		requests.add(getAttrName("orangeTerminalFlag"), Integer.toString(account.getTerminalFlag()), attrs);
		// Both page sizes go into one value, PC first. For example, 20 and 10 give "20,10".
		requests.add(getAttrName("orangeTitleLines"), new StringBuffer(String.valueOf(account.getMessageListPageSizePC())).append(",").append(account.getMessageListPageSizeMobile())
				.toString(), attrs);
		// lockout attributes only when a login fault limit is set
		if (xgateConfig.getLoginFaultLimit() > 0) {
			requests.add(getAttrName("orangeFaultCount"), Integer.toString(account.getFaultCount()), attrs);
			requests.add(getAttrName("orangeLockedTime"), account.getLockedTimeFormat(), attrs);
		}
		// executeLDAP reports success without writing anything when the request list is empty.
		return executeLDAP(requests.getRequests(), entryRDN);
	}

	// true if an attribute that is part of the entry RDN has changed
	private boolean isChangeEntry(GateAccount old_account, GateAccount new_account) {
		// Checks, for each logical attribute in turn, whether "<mapped name>=" appears anywhere in
		// the old RDN, ignoring case, and if so compares the old and new values.
		String entryRDN = old_account.getLdapEntryRDN();
		if (jp.co.pellarex.util.Text.indexOfIgnoreCase(entryRDN, new StringBuffer(String.valueOf(getAttrName("orangeCellular"))).append("=").toString()) >= 0) {
			try {
				if (!new_account.getCellularPhoneNumber().equals(old_account.getCellularPhoneNumber())) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		if (jp.co.pellarex.util.Text.indexOfIgnoreCase(entryRDN, new StringBuffer(String.valueOf(getAttrName("orangeSubscriberID"))).append("=").toString()) >= 0) {
			try {
				if (new_account.getSubID().equals(old_account.getSubID())) {
				} else {
					return true;
				}
			} catch (Exception e) {
			}
		}
		if (jp.co.pellarex.util.Text.indexOfIgnoreCase(entryRDN, new StringBuffer(String.valueOf(getAttrName("orangeFullName"))).append("=").toString()) >= 0) {
			try {
				if (new_account.getFullName().equals(old_account.getFullName())) {
				} else {
					return true;
				}
			} catch (Exception e) {
			}
		}
		if (jp.co.pellarex.util.Text.indexOfIgnoreCase(entryRDN, new StringBuffer(String.valueOf(getAttrName("orangeMailAddress"))).append("=").toString()) >= 0) {
			try {
				if (new_account.getMailAddress().equals(old_account.getMailAddress())) {
				} else {
					return true;
				}
			} catch (Exception e) {
			}
		}
		if (jp.co.pellarex.util.Text.indexOfIgnoreCase(entryRDN, new StringBuffer(String.valueOf(getAttrName("orangeLoginName"))).append("=").toString()) >= 0) {
			try {
				if (new_account.getLoginName().equals(old_account.getLoginName())) {
				} else {
					return true;
				}
			} catch (Exception e) {
			}
		}
		if (jp.co.pellarex.util.Text.indexOfIgnoreCase(entryRDN, new StringBuffer(String.valueOf(getAttrName("orangeCellularMail"))).append("=").toString()) >= 0) {
			try {
				if (new_account.getCellularMailAddress().equals(old_account.getCellularMailAddress())) {
				} else {
					return true;
				}
			} catch (Exception e) {
			}
		}
		// ORANGERADIUSID
		if (jp.co.pellarex.util.Text.indexOfIgnoreCase(entryRDN, new StringBuffer(String.valueOf(getAttrName("orangeRadiusID"))).append("=").toString()) >= 0) {
			try {
				if (new_account.getRadiusID().equals(old_account.getRadiusID())) {
					return false;
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Updates the account; if an RDN attribute changed, the entry is deleted and created again.
	 * 
	 * @return true on success
	 */
	public synchronized boolean modifyAccount(GateAccount old_account, GateAccount new_account) {
		// An RDN change is handled as delete plus create, because the directory entry cannot be
		// renamed through attribute modification. Otherwise only the differences between the old
		// and new values are sent.
		OptionManager option = getOptionManager();

		// check entry name change
		if (isChangeEntry(old_account, new_account)) {
			try {
				// If the delete fails or throws, the method returns false before anything is
				// created, so the old entry stays in the directory.
				if (deleteAccount(old_account)) {
				} else {
					return false;
				}
			} catch (NamingException e) {
				Logger.error(e);
				return false;
			}
			if (accountManager.isLDAP()) {
				// The new account's RDN is recomputed from the config so that it is created under
				// a name built from its new values.
				new_account.setLdapEntryRDN(xgateConfig);
			}
			return createAccount(new_account);
		}

		// create modify attribute
		LdapRequests requests = new LdapRequests(old_account.getLdapEntryRDN());

		// first
		requests.add(getAttrName("orangeCellular"), new_account.getCellularPhoneNumber(), old_account.getCellularPhoneNumber());
		requests.add(getAttrName("orangeSubscriberID"), new_account.getSubID(), old_account.getSubID());
		requests.add(getAttrName("orangeFullName"), new_account.getFullName(), old_account.getFullName());
		requests.add(getAttrName("orangeMailAddress"), new_account.getMailAddress(), old_account.getMailAddress());
		requests.add(getAttrName("orangeBccAddress"), new_account.getBccAddress(), old_account.getBccAddress());
		requests.add(getAttrName("orangeReplyAddress"), new_account.getReplyAddress(), old_account.getReplyAddress());
		requests.add(getAttrName("orangeLoginName"), new_account.getLoginName(), old_account.getLoginName());
		// In keycode-less mode the password attribute is left out, whatever the two accounts hold.
		if (!_isKeycodeLessMode) {
			requests.add(getAttrName("orangeKeyCode"), new_account.getEncriptedPassword(), old_account.getEncriptedPassword());
		}
		if (option != null && option.isEnableNotificationOption()) {
			String recentPass = new_account.getEncriptedNotificationPassword();
			String old_recentPass = old_account.getEncriptedNotificationPassword();
			if (recentPass != null && recentPass.trim().length() > 0) {
				// A null old notification code is passed as "" so that the comparison always gets
				// a string. A blank new code is passed as null.
				requests.add(getAttrName("orangeRecentCode"), new_account.getEncriptedNotificationPassword(), old_recentPass == null ? "" : old_recentPass);
			} else {
				requests.add(getAttrName("orangeRecentCode"), null, old_recentPass == null ? "" : old_recentPass);
			}
		}
		// Both accounts must have non-null IMAP and SMTP servers, because toString is called on
		// each of them.
		requests.add(getAttrName("orangeImapHost"), new_account.getImapServer().toString(), old_account.getImapServer().toString());
		requests.add(getAttrName("orangeSmtpHost"), new_account.getSmtpServer().toString(), old_account.getSmtpServer().toString());
		// second
		requests.add(getAttrName("orangeFqdn"), new_account.getFqdn(), old_account.getFqdn());
		requests.add(getAttrName("orangeCellularMail"), new_account.getCellularMailAddress(), old_account.getCellularMailAddress());
		requests.add(getAttrName("orangeCellularBrowser"), Integer.toString(new_account.getURLNotificationDeviceType()), Integer.toString(old_account.getURLNotificationDeviceType()));
		requests.add(getAttrName("orangeUserFlag"), Integer.toString(new_account.getFlag()), Integer.toString(old_account.getFlag()));
		requests.add(getAttrName("orangeUserLevel"), Integer.toString(new_account.getUserLevel()), Integer.toString(old_account.getUserLevel()));
		requests.add(getAttrName("orangeUserLanguage"), Integer.toString(new_account.getLanguage().intValue()), Integer.toString(old_account.getLanguage().intValue()));
		requests.add(getAttrName("orangeUserFilter"), new_account.getFilterString(false), old_account.getFilterString(false));
		requests.add(getAttrName("orangeUserAlias"), new_account.getAliasString(), old_account.getAliasString());
		requests.add(getAttrName("orangeChangePass"), new_account.isChangePass() ? "1" : "0", old_account.isChangePass() ? "1" : "0");
		if (option != null && option.isEnableOTPOption()) {
			requests.add(getAttrName("orangeRadiusID"), new_account.getRadiusID(), old_account.getRadiusID());
			requests.add(getAttrName("orangeRadiusPIN"), new_account.getRadiusPIN(), old_account.getRadiusPIN());
			requests.add(getAttrName("orangeOTPLength"), Integer.toString(new_account.getOTPLength()), Integer.toString(old_account.getOTPLength()));
		}
		if (option != null && option.isEnableGroupOption()) {
			requests.add(getAttrName("orangeGroupNo"), Integer.toString(new_account.getGroupNo()), Integer.toString(old_account.getGroupNo()));
		}
		requests.add(getAttrName("orangeTrashMailBox"), new_account.getTrash(), old_account.getTrash());
		requests.add(getAttrName("orangeQuoteString"), new_account.getReplyQuoteString(), old_account.getReplyQuoteString());
		String newLines = new StringBuffer(String.valueOf(new_account.getMessageListPageSizePC())).append(",").append(new_account.getMessageListPageSizeMobile()).toString();
		String oldLines = new StringBuffer(String.valueOf(old_account.getMessageListPageSizePC())).append(",").append(old_account.getMessageListPageSizeMobile()).toString();
		requests.add(getAttrName("orangeTitleLines"), newLines, oldLines);
		// three signature slots
		for (int i = 0; i < 3; i++) {
			// Slot indexes "0", "1" and "2" all go to the same attribute name. The extra true
			// argument is passed for each slot.
			requests.add(getAttrName("orangeSignatures"), new_account.getSignature(Integer.toString(i), true), old_account.getSignature(Integer.toString(i), true), true);
		}
		requests.add(getAttrName("orangeTerminalFlag"), Integer.toString(new_account.getTerminalFlag()), Integer.toString(old_account.getTerminalFlag()));
		// lockout attributes only when a login fault limit is set
		if (xgateConfig.getLoginFaultLimit() > 0) {
			requests.add(getAttrName("orangeFaultCount"), Integer.toString(new_account.getFaultCount()), Integer.toString(old_account.getFaultCount()));
			requests.add(getAttrName("orangeLockedTime"), new_account.getLockedTimeFormat(), old_account.getLockedTimeFormat());
		}

		return executeLDAP(requests.getRequests(), old_account.getLdapEntryRDN());
	}

	/**
	 * Logical names whose current values deleteAccount collects and removes when the entry is
	 * kept.
	 */
	String USER_TABLE[] = { "orangeCellular", "orangeSubscriberID", "orangeMailAddress", "orangeMailAlternate", "orangeBccAddress", "orangeReplyAddress", "orangeFullName",
			"orangeLoginName", "orangeKeyCode", "orangeRecentCode", "orangeImapHost", "orangeSmtpHost", "orangeFqdn", "orangeCellularMail", "orangeCellularBrowser", "orangeUserFlag",
			"orangeUserLevel", "orangeUserLanguage", "orangeUserFilter", "orangeUserAlias", "orangeChangePass", "orangeGroupNo", "orangeTrashMailBox", "orangeQuoteString", "orangeTitleLines",
			"orangeSignatures", "orangeTerminalFlag", "orangeFaultCount", "orangeLockedTime" };

	/**
	 * Logical names that deleteAccount also removes, but only when the OTP option is enabled.
	 */
	String RADIUS_TABLE[] = { "orangeRadiusID", "orangeRadiusPIN", "orangeOTPLength" };

	/**
	 * Changes the subscriber ID of the account.
	 * 
	 * @return true on success
	 */
	public synchronized boolean modifyAccount(GateAccount account, String new_id) {
		// check change id
		if (jp.co.pellarex.util.Text.indexOfIgnoreCase(account.getLdapEntryRDN(), new StringBuffer(String.valueOf(getAttrName("orangeSubscriberID"))).append("=").toString()) >= 0) {
			try {
				// A null subscriber ID makes equals throw. The exception is caught below and the
				// method returns false.
				if (account.getSubID().equals(new_id)) {
				} else {
					if (deleteAccount(account)) {
					} else {
						return false;
					}
					account.setSubID(new_id);
					return createAccount(account);
				}
			} catch (NamingException e) {
				Logger.error(e);
				return false;
			} catch (Exception e) {
				Logger.error(e);
				return false;
			}
		}
		// create modify attribute
		LdapRequests requests = new LdapRequests(account.getLdapEntryRDN());

		// This point is reached when the subscriber ID is not in the RDN, or when it equals
		// new_id. In the second case old and new values are the same.
		requests.add(getAttrName("orangeSubscriberID"), new_id, account.getSubID());

		return executeLDAP(requests.getRequests(), account.getLdapEntryRDN());
	}

	/**
	 * Deletes the account: the whole entry if entry deletion is enabled, otherwise only its gate attributes.
	 * 
	 * @return true on success
	 */
	public synchronized boolean deleteAccount(GateAccount account) throws NamingException {
		OptionManager option = getOptionManager();
		LdapConnection ldap = getLdapConnection();
		String uid = account.getLdapEntryRDN();
		if (_isDeleteEntry) {
			// Whole-entry deletion removes "<entry RDN>,<search base>" and returns true without
			// any search.
			ldap.destroyEntry(new StringBuffer(String.valueOf(uid)).append(",").append(_searchBase).toString());
			return true;
		}

		SearchControls constraints = new SearchControls();

		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		constraints.setTimeLimit(_searchTimeLimit);

		// search
		NamingEnumeration en = ldap.search(_searchBase, new StringBuffer(String.valueOf(getAttrName("orangeSubscriberID"))).append("=").append(escapeFilterValue(account.getSubID())).toString(), constraints);

		while (en.hasMore()) {
			SearchResult sr = (SearchResult) en.next();
			Attributes attrs = sr.getAttributes();
			for (int n = 0; n < USER_TABLE.length; n++) {
				// An attribute is collected only when its mapped name equals its logical name,
				// ignoring case.
				if (USER_TABLE[n].equalsIgnoreCase(getAttrName(USER_TABLE[n]))) {
					try {
						// Only the first value of each attribute is collected. A missing attribute
						// makes get return null, and the NullPointerException that follows is
						// caught, so the attribute is skipped.
						String value = attrs.get(getAttrName(USER_TABLE[n])).get().toString();
						if (value != null) {
							ldap.addParameter(getAttrName(USER_TABLE[n]), value);
						}
					} catch (Exception e) {
					}
				}
			}
			// The option test sits in the loop condition, so no radius attribute is touched when
			// OTP is disabled.
			for (int n = 0; option != null && option.isEnableOTPOption() && n < RADIUS_TABLE.length; n++) {
				if (RADIUS_TABLE[n].equalsIgnoreCase(getAttrName(RADIUS_TABLE[n]))) {
					try {
						String value = (String) attrs.get(getAttrName(RADIUS_TABLE[n])).get();
						if (value != null) {
							ldap.addParameter(getAttrName(RADIUS_TABLE[n]), value);
						}

					} catch (Exception e) {
					}
				}
			}

		}
		// delete attribute in entry
		ldap.deleteAttribute(new StringBuffer(String.valueOf(uid)).append(",").append(_searchBase).toString());
		try {
			// remove the gate objectclass value from the entry
			ldap.deleteAttribute(new StringBuffer(String.valueOf(uid)).append(",").append(_searchBase).toString(), new BasicAttribute("objectclass", "orangeWAPGatePerson"));
		} catch (NamingException e) {
		}
		return true;
	}

	/**
	 * Applies the modifications to "<uid>,<search base>". An empty array writes nothing and still
	 * returns true. Any exception is logged and gives false.
	 */
	private boolean executeLDAP(ModificationItem[] mods, String uid) {
		try {
			LdapConnection ldap = getLdapConnection();
			if (mods.length > 0) {
				ldap.modifyAttributes(new StringBuffer(String.valueOf(uid)).append(",").append(_searchBase).toString(), mods);
			}
			return true;
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
	}

	/**
	 * Searches accounts whose phone number, subscriber ID, full name or login name contains any keyword.
	 * 
	 * @return the matching accounts, or null if none
	 */
	public GateAccount[] searchAccount(String keywords) throws NamingException {
		// Keywords are split by getSearchTokens. When there are no tokens, every account is
		// returned.
		String[] tokens = getSearchTokens(keywords);
		if (tokens.length == 0) {
			return getAccountAll();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tokens.length; i++) {
			// Each token is escaped, then wrapped in wildcards for a substring match on four
			// attributes. Two tokens give eight clauses inside one "(|...)", so an entry matches
			// when any clause matches.
			String token = escapeFilterValue(tokens[i]);
			sb.append(new StringBuffer("(").append(getAttrName("orangeCellular")).append("=*").append(token).append("*)").toString());
			sb.append(new StringBuffer("(").append(getAttrName("orangeSubscriberID")).append("=*").append(token).append("*)").toString());
			sb.append(new StringBuffer("(").append(getAttrName("orangeFullName")).append("=*").append(token).append("*)").toString());
			sb.append(new StringBuffer("(").append(getAttrName("orangeLoginName")).append("=*").append(token).append("*)").toString());
		}
		return searchAccount(getAccountImpl(new StringBuffer("(|").append(sb.toString()).append(")").toString()));
	}

	protected String getAttrName(String name) {
		// Every logical name in this class goes through the map. The filters and requests built
		// with it use whatever name the map returns.
		return _attTable.get(name);
	}

	public GateAccount[] searchAccount(String data, int group_no) throws NamingException {
		GateAccount[] users = searchAccount(data);
		if (users == null || users.length == 0) {
			return null;
		}
		GateAccount[] result = (GateAccount[]) null;
		Vector vec = new Vector();
		for (int n = 0; n < users.length; n++) {
			// A group number of zero or less matches nothing, so the method then returns null.
			if (group_no > 0) {
				if (users[n].getGroupNo() == group_no) {
					vec.addElement(users[n]);
				}
			}
		}
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		// This returns null rather than an empty array when no account is in the group.
		return result;
	}

	public GateAccount[] getAccountAll() throws NamingException {
		// Lists every entry that has a subscriber-ID attribute, then runs the result through the
		// filter below.
		return searchAccount(getAccountImpl(new StringBuffer(String.valueOf(getAttrName("orangeSubscriberID"))).append("=*").toString()));
	}

	/**
	 * Keeps only the accounts with a non-empty subscriber ID. A null or empty input, or nothing
	 * left after filtering, gives null.
	 */
	private GateAccount[] searchAccount(GateAccount[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		Vector vec = new Vector();
		GateAccount[] result = (GateAccount[]) null;
		for (int i = 0; i < data.length; i++) {
			if (!jp.co.pellarex.util.Text.isEmpty(data[i].getSubID())) {
				vec.addElement(data[i]);
			}
		}
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}

		return result;
	}

	/**
	 * @return the accounts with a notification code that are set to be notified of new messages, or null if none
	 */
	public GateAccount[] getRecentAccount() throws NamingException {
		// Only entries that have a notification-code attribute are fetched. A null result from
		// getAccountImpl just skips the loop below.
		GateAccount[] accounts = getAccountImpl(new StringBuffer(String.valueOf(getAttrName("orangeRecentCode"))).append("=*").toString());
		Vector vec = new Vector();
		for (int i = 0; accounts != null && i < accounts.length; i++) {
			// Of those entries, only the accounts whose own setting asks for new-message
			// notification are kept.
			if (accounts[i].isNotifyNewMessage()) {
				vec.addElement(accounts[i]);
			}
		}
		GateAccount[] result = (GateAccount[]) null;
		if (vec.size() > 0) {
			result = new GateAccount[vec.size()];
			vec.copyInto(result);
		}
		return result;
	}

	public synchronized boolean adjust() {
		// The directory needs no adjustment step, so this always reports success.
		return true;
	}

	/**
	 * Takes effect for searches started after the call. The value counts milliseconds, and 0 means
	 * SearchControls places no time limit.
	 */
	public void setTimeout(int limit) {
		Logger.debug(new StringBuffer("setTimeLimit [").append(limit).append("]").toString());
		_searchTimeLimit = limit;
	}

	public int getTimeLimit() {
		return _searchTimeLimit;
	}

	protected String getSearchBase() {
		return _searchBase;
	}

	public boolean isDeleteEntry() {
		return _isDeleteEntry;
	}

}
