/*
 * Wraps JNDI directory operations against one LDAP server described by an LdapConfig. Every public
 * operation first calls getContext, which builds a fresh InitialDirContext from the configured
 * URL, user and password. It binds with simple authentication when both user and password are
 * non-empty and anonymously otherwise. Write and count operations close that context in a finally
 * block before returning. The search methods return their NamingEnumeration with the context still
 * open so the caller can keep reading results. getContext and the counting helper are synchronized
 * on the instance.
 */
package jp.co.pellarex.net.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jp.co.pellarex.util.SimpleLogger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.LdapConfig;

/**
 * LDAP Con.
 *
 */
public class NewLdapConnection
{
	/**
	 * JNDI provider class name placed under Context.INITIAL_CONTEXT_FACTORY by both createContext
	 * variants.
	 */
	static final String LDAP_CONTEXT_FACTRY = "com.sun.jndi.ldap.LdapCtxFactory";

	/**
	 * Connection settings read by getContext on every call; the no-argument constructor leaves
	 * this null, so operations need one of the other constructors.
	 */
	private LdapConfig ldapConfig;

	/** 検索タイムアウト */
	public static final int LDAP_SEARCHTIME = 20000;

	public NewLdapConnection()
	{
	}

	public NewLdapConnection(String strUrl, String strUser, String strPwd, String strSearchBase)
	{
		this();

		ldapConfig = new LdapConfig(strUrl, strUser, strPwd, strSearchBase);
	}

	public NewLdapConnection(LdapConfig config)
	{
		this();

		// Builds this instance's own LdapConfig from the given one instead of storing the argument
		// itself.
		ldapConfig = new LdapConfig(config);
	}

	public void createEntry( String strDn, Attributes attrs ) throws NamingException
	{
		DirContext ctxt = getContext();
		try {
			// createSubcontext returns a context for the new entry, which is closed at once since
			// only the entry is wanted; the connection is still closed in the finally block if
			// creation fails.
			ctxt.createSubcontext(strDn, attrs).close();
		} finally {
			ctxt.close();
		}
	}

	public void modifyAttributes( String name, ModificationItem[] mods )
		throws NamingException
	{
		DirContext ctxt = getContext();
		try {
			ctxt.modifyAttributes(name, mods);
		} finally {
			ctxt.close();
		}
	}

	/**
	*　エントリを削除する．
	* @param strDn　(IN)　エントリのID
	* @exception  		LDAP例外
	*/
	public void deleteEntry(String strDn) throws NamingException
	{
		DirContext ctxt = getContext();
		try {
			ctxt.destroySubcontext(strDn);
		} finally {
			ctxt.close();
		}
	}

	public void replaceAttribute( String strDn, Attribute[] attr )
		throws NamingException
	{
		// Each attribute becomes a REPLACE_ATTRIBUTE item, so its values overwrite the current
		// values of that attribute on the entry; all items go out in one modifyAttributes call.
		ModificationItem[] mods = new ModificationItem[attr.length];
		for(int n = 0; n < attr.length; n++) {
			mods[n] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr[n]);
		}

		DirContext exCon = getContext();
		try {
			exCon.modifyAttributes(strDn, mods);
		} finally {
			exCon.close();
		}
	}

	public void deleteAttributes( String strDn, Attribute[] attr )
		throws NamingException
	{
		// An empty array returns before any connection is opened.
		if( attr.length == 0 ){
			return;
		}

		DirContext ctxt = getContext();
		try {
		ModificationItem[] mods = new ModificationItem[attr.length];
		for(int n = 0; n < attr.length; n++) {
			// Under JNDI, REMOVE_ATTRIBUTE with an attribute that has no values removes the whole
			// attribute, while one that has values removes just those values.
			mods[n] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr[n]);
		}
		ctxt.modifyAttributes(strDn, mods);
		} finally {
			ctxt.close();
		}

	}

	public void deleteAttribute( String strDn, Attribute attr )
		throws NamingException
	{
		DirContext ctxt = getContext();
		try {
			ModificationItem mod = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr);
			ctxt.modifyAttributes(strDn, new ModificationItem[]{mod});
		} finally {
			ctxt.close();
		}
	}

	/**
	* 指定した属性のカウントを取得します
	* @param strDn			(IN) エントリのID
	* @param strKey			(IN) 検索キー
	* @param strAttr		(IN) 属性の名前
	* @return				(OUT) 取得されたエントリの個数を返します。
	* @exception 			NamingException LDAP例外
	*/
	public int getEntryCount(String strDn,String strKey, String strAttr) throws NamingException
	{
		// Uses the timeout LDAP_SEARCHTIME (20000 ms) and a maximum of 0, which leaves the count
		// limit unset.
		return getEntryCountImpl(strDn, strKey, strAttr, LDAP_SEARCHTIME, 0);
	}

	public int getEntryCount(String strKey, String strAttr) throws NamingException
	{
		// Same count, but searching from the configured search base.
		return getEntryCountImpl(ldapConfig.getSearchBase(), strKey, strAttr, LDAP_SEARCHTIME, 0);
	}

	/**
	 * Runs a subtree search for the filter strKey under strBaseDn and adds one for each returned
	 * attribute whose ID equals strAttr, ignoring case. For example, three entries that each carry
	 * mail give 3 when strAttr is "MAIL". Entries lacking the attribute add nothing.
	 */
	private synchronized int getEntryCountImpl(String strBaseDn,String strKey, String strAttr,
		int nTimeout, int nMax) throws NamingException
	{
		int cnt = 0;

		SearchControls searchCtls = new SearchControls();
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchCtls.setTimeLimit(nTimeout);
		// An nMax of zero or below sets no count limit.
		if(nMax > 0){
			searchCtls.setCountLimit(nMax);
		}

		DirContext ctxt = getContext();
		NamingEnumeration answer = null;
		try {
		answer = ctxt.search(strBaseDn, strKey, searchCtls);
		while (answer.hasMore()) {
			SearchResult result = (SearchResult)answer.next();
			Attributes attributes = result.getAttributes();

			NamingEnumeration enumid = attributes.getAll();
			while (enumid.hasMore()) {
				Attribute at = (Attribute)enumid.next();
				if(!at.getID().equalsIgnoreCase(strAttr)) continue;

				/* 個数カウント */
				cnt ++;
			}
		}
		} finally {
			// The finally blocks are nested so the context is still closed when closing the
			// enumeration throws.
			try {
				if (answer != null) answer.close();
			} finally {
				ctxt.close();
			}
		}

		return cnt;
	}

	/**
	*　コンテクスト生成
	* @param url				(IN)　URL
	* @param strManagerDn		(IN)　ManagerDN
	* @param strPasswd			(IN)　Password
	* @exception  		LDAP例外
	*/
	private DirContext createContext( String url, String strManagerDn, String strPasswd )
		throws NamingException
	{
		DirContext dirCon = null;

		// If either the manager DN or the password is empty, the bind falls back to the anonymous
		// overload, which sets no security properties.
		if( Text.isEmpty(strManagerDn) || Text.isEmpty(strPasswd) )
			return(createContext(url));

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTRY);
		env.put(Context.PROVIDER_URL,url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, strManagerDn);
		env.put(Context.SECURITY_CREDENTIALS, strPasswd);
		// Aliases are not dereferenced, pooled connections are requested, and opening a connection
		// may take at most 30000 ms.
		env.put("java.naming.ldap.derefAliases", "never");
		env.put("com.sun.jndi.ldap.connect.pool", "true");
		env.put("com.sun.jndi.ldap.connect.timeout", "30000");

		dirCon = new InitialDirContext(env);

		return(dirCon);
	}

	private DirContext createContext( String url )
		throws NamingException
	{
		DirContext dirCon = null;

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTRY);
		env.put(Context.PROVIDER_URL,url);
		env.put("java.naming.ldap.derefAliases", "never");
		env.put("com.sun.jndi.ldap.connect.pool", "true");
		env.put("com.sun.jndi.ldap.connect.timeout", "30000");

		dirCon = new InitialDirContext(env);

		return(dirCon);
	}


	/**
	*　コンテクスト生成
	* @exception  		LDAP例外
	*/
	synchronized DirContext getContext()
		throws NamingException
	{
		DirContext dirCon = null;
		String url = ldapConfig.getUrl();
		// getUser turns an empty user into an empty string, which sends createContext down the
		// anonymous path.
		String user = getUser();
		String pwd = ldapConfig.getPassword();

		dirCon = createContext(url, user, pwd);
		// The trace line records the URL and user but not the password.
		SimpleLogger.trace(new StringBuffer("CREATE DirContext : "). append(url).append(" ").append(user).toString());

		return(dirCon);
	}

	/**
	* TOPからの検索
	* @param strKey			(IN) 検索キー
	* @param cons			(IN) 検索条件
	* @exception 			NamingException LDAP例外
	*/
	public NamingEnumeration search(String strKey, SearchControls cons)
		throws NamingException
	{
		// The context is left open because the returned enumeration is read from it after this
		// method returns.
		DirContext exCon = getContext();

		return(exCon.search(ldapConfig.getSearchBase(), strKey, cons));
	}

	/**
	* 検索ベース配下のノードを検索します
	* @param strKey			(IN) 検索キー
	* @param nTimeout		(IN) 検索タイムアウト値(ms)
	* @exception 			NamingException LDAP例外
	*/
	public NamingEnumeration searchTree(String strKey, int nTimeout)
		throws NamingException
	{
		// Searches the subtree under the search base with a time limit of nTimeout milliseconds
		// and no count limit.
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope( SearchControls.SUBTREE_SCOPE );
		constraints.setTimeLimit(nTimeout);

		DirContext exCon = getContext();

		return(exCon.search(ldapConfig.getSearchBase(), strKey, constraints));
	}

	/**
	* 検索を行う
	* @param Dn				(IN) エントリのID
	* @param strKey			(IN) 検索キー
	* @param cons			(IN) 検索条件
	* @exception 			NamingException LDAP例外
	*/
	public NamingEnumeration search(String Dn,String strKey, SearchControls cons)
		throws NamingException
	{
		// Searches from Dn instead of the configured search base; as with the other search
		// methods, the context stays open for the returned enumeration.
		DirContext exCon = getContext();

		return(exCon.search(Dn, strKey, cons));

	}

	private String getUser()
	{
		if (Text.isEmpty(ldapConfig.getUser()))
			return "";
		else
			return ldapConfig.getUser();
	}

	private void setUser(String string)
	{
		ldapConfig.setUser(string);
	}
}
