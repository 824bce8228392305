/*
 * Wraps JNDI LDAP operations (creating and deleting entries, adding, replacing and removing
 * attributes, searching attribute values, finding DNs and building attribute tables) around a
 * DirContext held in a static pool shared by all instances. The pool key is the URL, a space, then
 * the user. Callers queue attributes with addParameter, and createEntry or one of the modify
 * methods turns them into the request. getContext reuses a pooled context touched within
 * POOL_TIMEOUT_SEC seconds, or else opens a fresh one. Most operations call removeContext on a
 * NamingException so that the next call reconnects.
 */
package jp.co.pellarex.net.ldap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/** LDAPコネクションクラス */
public class LdapConnection {
	/**
	 * Initial context factory used by both createContext variants.
	 */
	static final String LDAP_CONTEXT_FACTRY	= "com.sun.jndi.ldap.LdapCtxFactory";
	/**
	 * Attributes queued by addParameter, kept in insertion order; createEntry copies them into
	 * _orig, and each modify method turns each one into one ModificationItem.
	 */
	private Vector _param			= new Vector();
	private Vector _items			= new Vector();

	/**
	 * _url and _user (through getUser) form the pool key; _pass is read only when a new context is
	 * created.
	 */
	public String _url, _user, _pass;
	/**
	 * Attribute set given to createSubcontext; put and createEntry both add to it, and a later
	 * attribute with the same ID replaces an earlier one.
	 */
	private Attributes _orig		= new BasicAttributes();
	private String _searchBase;
	/**
	 * Passed to SearchControls.setTimeLimit, which counts in milliseconds, so this is 20 seconds.
	 */
	public static final int LDAP_SEARCHTIME = 20000;

	// コネクションプーリング用
	static Hashtable _connectionPool = new Hashtable();
	/**
	 * getContext multiplies this by 1000 to compare it with millisecond timestamps, giving 30000.
	 */
	public static final int POOL_TIMEOUT_SEC = 30;	// 30秒にタイムアウト

	public LdapConnection() {
	}

	/**
	 * If name or pass is null or empty, createContext later opens an anonymous connection with no
	 * credentials.
	 */
	public LdapConnection(final String url, final String name, final String pass) {
		this();
		this._url = url;
		this._user = name;
		this._pass = pass;
	}

	/** 属性の指定 */
	public LdapConnection addParameter(final String id, final Object value) {
		// Returns this so calls can chain, e.g. conn.addParameter("cn", "a").addParameter("sn",
		// "b").createEntry(dn).
		BasicAttribute att = new BasicAttribute(id, value);
		_param.addElement(att);
		return this;
	}

	/** エントリ作成 */
	public void createEntry(final String dn) throws NamingException {
		try {
			for (int n=0; n < _param.size(); n++) {
				_orig.put((Attribute)_param.elementAt(n));
			}
			getContext().createSubcontext(dn, _orig);
		} catch (NamingException e) {
			// Dropping the pooled context makes the next getContext open a new connection instead
			// of reusing one that has just failed.
			removeContext();
			throw e;
		}
	}

	/** 渡された属性を追加 */
	public void put(final Attribute attr) {
		_orig.put(attr);
	}

	/** エントリ削除 */
	public void destroyEntry(final String dn) throws NamingException {
		try {
			DirContext ctx = getContext();
			ctx.destroySubcontext(dn);
		} catch (NamingException e) {
			removeContext();
			throw e;
		}
	}

	/** 属性追加 */
	public void addAttribute(final String dn) throws NamingException {
		try {
			// One ADD_ATTRIBUTE item per queued parameter; with nothing queued the array has
			// length zero.
			ModificationItem[] mods = new ModificationItem[_param.size()];
			for (int n=0; n < _param.size(); n++) {
				mods[n] = new ModificationItem(
					DirContext.ADD_ATTRIBUTE,
					(BasicAttribute) _param.elementAt(n)
				);
			}
			DirContext ctx = getContext();
			ctx.modifyAttributes(dn, mods);
		} catch (NamingException e) {
			removeContext();
			throw e;
		}
	}

	/** 属性置換 */
	public void replaceAttribute(final String dn) throws NamingException {
		try {
			DirContext ctx = getContext();
			ModificationItem[] mods = new ModificationItem[_param.size()];
			for (int n=0; n < _param.size(); n++) {
				mods[n] = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE,
					(BasicAttribute) _param.elementAt(n)
				);
			}
			ctx.modifyAttributes(dn, mods);
		} catch (NamingException e) {
			removeContext();
			throw e;
		}
	}

	/** 属性削除 */
	public void deleteAttribute(final String dn) throws NamingException {
		try {
			DirContext ctx = getContext();
			ModificationItem[] mods = new ModificationItem[_param.size()];
			for (int n=0; n < _param.size(); n++) {
				mods[n] = new ModificationItem(
					DirContext.REMOVE_ATTRIBUTE,
					(BasicAttribute) _param.elementAt(n)
				);
			}
			ctx.modifyAttributes(dn, mods);
		} catch (NamingException e) {
			removeContext();
			throw e;
		}
	}

	/** 属性削除 */
	public void deleteAttribute(final String dn, final Attribute attr) throws NamingException {
		// Unlike the other modify methods, a failure here leaves the pooled context in place.
		try {
			DirContext ctx = getContext();
			ModificationItem mod = new ModificationItem(
				DirContext.REMOVE_ATTRIBUTE, attr
			);
			ctx.modifyAttributes(dn, new ModificationItem[]{ mod });
		} catch (NamingException e) {
			throw e;
		}
	}

	/** 属性を検索します */
	public String[] searchAttribute(
		final String base, final String filter, final String id
	) throws NamingException {
		// A maxCount of 0 skips setCountLimit, so the SearchControls default of 0 (no count limit)
		// applies.
		return searchAttributeImpl(base, filter, id, LDAP_SEARCHTIME, 0);
	}

	/** 属性を検索します */
	private synchronized String[] searchAttributeImpl(
		final String base, final String filter, final String id, final int timeout, final int maxCount
	) throws NamingException {
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		constraints.setTimeLimit(timeout);

		if (maxCount > 0)
			constraints.setCountLimit(maxCount);

		DirContext ctx = getContext();
		NamingEnumeration enumeration = ctx.search(base, filter, constraints);
		Vector vec = new Vector();

		while (enumeration.hasMore()) {
			SearchResult sr = (SearchResult) enumeration.next();
			Attributes attrs = sr.getAttributes();

			NamingEnumeration enumid = attrs.getAll();
			while (enumid.hasMore()) {
				Attribute at = (Attribute) enumid.next();
				// The ID match ignores case, so "UID" in a result matches an id of "uid".
				if (!at.getID().equalsIgnoreCase(id)) {
					continue;
				}
				NamingEnumeration enumvalue = at.getAll();
				while (enumvalue.hasMore()) {
					Object value = enumvalue.next();
					// Values that are not strings, such as binary byte arrays, are skipped.
					if (value instanceof String) {
						String v = (String)value;
						vec.addElement(v);
					}
				}
			}
		}

		// Returns an empty array, not null, when nothing matches.
		String [] result = new String[vec.size()];

		if (vec.size() > 0)
			vec.copyInto(result);

		return result;
	}

	/** 新しいDirContextを作ります */
	private DirContext createContext(
		final String url, final String username, final String password
	) throws NamingException {
		// If either credential is empty, falls back to an anonymous context with no security
		// settings.
		if (Text.isEmpty(username) || Text.isEmpty(password))
			return createContext(url);

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTRY);
		env.put(Context.PROVIDER_URL, url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// Aliases are not dereferenced during searches.
		env.put("java.naming.ldap.derefAliases","never");

		return new InitialDirContext(env);
	}

	/** 新しいDirContextを作ります */
	private DirContext createContext(final String url) throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTRY);
		env.put(Context.PROVIDER_URL, url);
		env.put("java.naming.ldap.derefAliases","never");

		return new InitialDirContext(env);
	}

	/** コネクションのプーリング単位 */
	class PoolData {
		DirContext ctx = null;
		long lastTime  = 0;

		PoolData(final DirContext tctx, final long tl) {
			ctx = tctx;
			lastTime = tl;
		}
	}

	/** コンテキストを削除します */
	synchronized void removeContext() {
		// 接続プーリングから削除
		PoolData pd =
			(PoolData)_connectionPool.remove(_url + " " + getUser());

		// Logged even when nothing was pooled under the key.
		Logger.trace("REMOVE POOL SESSION : " + _url + " " + getUser());

		try {
			// pd is null when no context is pooled for this key; a failure to close is logged, not
			// thrown.
			if (pd == null) return;
			pd.ctx.close();
		} catch (NamingException e) {
			Logger.info("removeContext error.", e);
		}

		return;
	}

	protected int getItemSize() {
		return _items.size();
	}

	/** コンテキストを返します */
	synchronized DirContext getContext() throws NamingException {
		// A null or empty user becomes "", so an anonymous key is the URL followed by one trailing
		// space.
		final String url = _url;
		final String username = getUser();
		final String password = _pass;
		PoolData pd =
			(PoolData)_connectionPool.get(url + " " + username);

		if (pd != null) {
			// プールの有効期限内か否かを検知
			if ((System.currentTimeMillis() - pd.lastTime) > (POOL_TIMEOUT_SEC * 1000)) {
				Logger.info("Timeout DirContext : " + url + " " + username);
				removeContext();
			}
			else {
				pd.lastTime = System.currentTimeMillis();
				Logger.info("Reuse DirContext : " + url + " " + username);
				return pd.ctx;
			}
		}

		DirContext ctx = createContext(url, username, password);
		Logger.trace("CREATE DirContext : " + url + " " + username);

		if (ctx != null) {
			// The new context replaces any entry under the same key.
			_connectionPool.put(
				url + " " + username, new PoolData(ctx, System.currentTimeMillis())
			);

			Logger.trace("POOL DirContext : " + url + " " + username);

			return ctx;
		} else
			throw new NamingException("getContext fail.");
	}

	/** コンテキストに対して変更を加えます */
	public void modifyAttributes(final String name, final ModificationItem[] mods)
		throws NamingException
	{
		try {
			DirContext ctx = getContext();
			ctx.modifyAttributes(name, mods);
		} catch (NamingException e) {
			removeContext();
			throw e;
		}
	}
	/** 検索を実行します */
	public NamingEnumeration search(
		final String name,
		final String filter,
		final SearchControls cons
	)
		throws NamingException
	{
		try {
			DirContext ctx = getContext();
			return ctx.search(name, filter, cons);
		} catch (NamingException e) {
			removeContext();
			throw e;
		}
	}

	/** DNを取得します */
	public String getDn(final String base, final String user_id)
		throws NamingException
	{
		try {
			// The escaped value matches literally, e.g. "a*b" becomes "a\2ab" rather than acting
			// as a wildcard.
			return getDnImpl(base, "(uid="+escapeFilterValue(user_id)+")");
		} catch (NamingException e) {
			Logger.trace("getDn ["+ e.toString() +"]");
			removeContext();
			throw e;
		}
	}

	/** DNを取得します */
	public String getDn(final String base, final String searchValue, String searchKey)
		throws NamingException
	{
		Logger.trace("LdapConnection#getDn3() base:["+base+"], "+ searchKey +":["+searchValue+"]");	
		try {
			// searchKey goes into the filter unescaped; only the value is escaped.
			return getDnImpl(base, "(" +searchKey+ "=" +escapeFilterValue(searchValue)+")");
		} catch (NamingException e) {
			Logger.trace("getDn3 ["+ e.toString() +"]");
			removeContext();
			throw e;
		}
	}

	/** フィルタ値の特殊文字をエスケープします(RFC 4515) */
	private static String escapeFilterValue(final String value) {
		// A null value stays null, and string concatenation then writes it into the filter as
		// "null".
		if (value == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each character is handled once and the escapes are appended, never scanned again, so
			// "\\" becoming "\5c" is not escaped twice.
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** DNを取得します */
	private String getDnImpl(final String base, final String filter)
		throws NamingException
	{
		NamingEnumeration enumeration;
		SearchResult  sr;
		String dn = null;
		String filter_uid = "uid";

		// This first search only checks that some entry has a string uid value; if none does, null
		// is returned even when an entry matches the filter.
		String[] uids = searchAttribute(base, filter, filter_uid);
		if (uids == null || uids.length != 1)
			Logger.trace("getDnImpl searchAttribute() is null base=[" + base + "] filter=[" + filter + "]");
		if (uids == null || uids.length == 0)
			return dn;
		DirContext ctx = getContext();

		Logger.trace("getDnImpl _user=[" + getUser() + "] filter=[" + filter + "] ");
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// Second search, with no time limit, that reads the names of the matching entries.
		enumeration = ctx.search(base, filter, constraints);
		int i=0;
		String dn0 = new String();
		while (enumeration.hasMore()) {
			sr = (SearchResult) enumeration.next();
			// Result names are relative to base, so "uid=a" under "ou=p,dc=x" gives
			// "uid=a,ou=p,dc=x".
			dn = sr.getName() + "," + base;
			Logger.trace("LdapConnection#getDnImpl DN:["+ dn +"]" );
			if(i==0) dn0 = dn;
			i++;
		}
		// With several matches, dn would hold the last one, so it is reset to the first.
		if (i > 1) {
			Logger.trace("LdapConnection#getDnImpl() WARNING:too many records[" + filter + "]" );
			Logger.trace("DN found first is ["+ dn0 +"], use this DN" );
			dn = dn0;
		}
		return dn;
	}

	/** 属性のハッシュテーブルを返します */
	public Hashtable getAttributes(final String base, final String filter)
		throws NamingException
	{
		try {
			DirContext ctx = getContext();
			return getAttributesImpl( ctx, base, filter );
		} catch (NamingException e) {
			final String wl = "LdapConnection#getAttributes("
				+ "["+ base +"],["+filter+"]" + ") ["+ e.toString() +"]";
			Logger.trace(wl);
			// Unlike most methods here, the pooled context is kept on failure.
			throw e;
		}
	}

	private Hashtable getAttributesImpl(
		final DirContext ctx, final String base, final String filter
	)
		throws NamingException
	{
		NamingEnumeration enumeration;
		Hashtable record = new Hashtable();

		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		enumeration = ctx.search(base, filter, constraints);

		int cnt = 0;
		// Attributes from every matching entry go into one table keyed by ID, and a later entry's
		// values replace an earlier entry's values for the same ID.
		while (enumeration.hasMore()) {
			SearchResult sr = (SearchResult) enumeration.next();
			Attributes attrs = sr.getAttributes();
			NamingEnumeration enumid = attrs.getAll();
			while (enumid.hasMore()) {
				Attribute at = (Attribute) enumid.next();
				NamingEnumeration enumvalue = at.getAll();
				Vector values = new Vector();
				while (enumvalue.hasMore()) {
					Object next = enumvalue.next();
					if (next instanceof String)
						values.addElement((String) next);
				}
				// An attribute whose values are all non-strings still gets an empty Vector.
				record.put(at.getID(),values);
			}
			++cnt;
		}
		// Returns null, not an empty table, when no attribute was found.
		if(record.isEmpty())record= null;
		return record;
	}

	/** 全てのコネクションをプールから削除します */
	public static void removeAll() {
		if (_connectionPool.size()==0)
			return;

		// Entries are discarded without calling close, unlike removeContext.
		Enumeration con = _connectionPool.keys();
		String name = null;
		while (con.hasMoreElements()) {
			name = (String) con.nextElement();
			_connectionPool.remove(name);
		}
	}

	public static void main(String args[]) {
		// Command-line arguments: URL, search base, filter and attribute id; the connection is
		// anonymous.
		LdapConnection ldap = new LdapConnection(args[0], null, null);
		try {
			System.out.println(ldap.searchAttribute(args[1], args[2], args[3]));
		} catch (NamingException e) {
			Logger.error(e);
		}
	}

	/**
	 * Turns a null user into "" so that pool keys and log lines never contain "null".
	 */
	private String getUser() {
		if (Text.isEmpty(_user))
			return "";

		return _user;
	}
}
