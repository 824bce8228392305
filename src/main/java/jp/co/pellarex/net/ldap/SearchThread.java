/*
 * Runs one subtree LDAP search on its own thread and hands back either the result enumeration or
 * the NamingException through accessors. Completion is signalled on the monitor returned by
 * getLock. On both the success and the failure path, run clears the running flag and calls notify
 * inside a block synchronized on that object. A caller waiting for the result should therefore
 * synchronize on the same object and wait while isRun is true.
 */
package jp.co.pellarex.net.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import jp.co.pellarex.util.Logger;

/*
 * スレッド処理で LDAP を使用を行う
 */
public class SearchThread extends Thread
{
	/**
	 * A distinct String object created for each instance, used only as the wait/notify monitor.
	 */
	private String _lock;		// 同期をとるために使用する
	private String _base;
	private String _filter;
	/**
	 * Count limit for results; the default of -1, or any value not above zero, leaves the limit
	 * unset.
	 */
	private long _max_result = -1;
	private NamingEnumeration _result = null;

	private boolean _isrun = false;
	private Exception _exception = null;

	private LdapConnection _ldap = null;

	//***********************************************************
	// コンストラクタ
	//***********************************************************

	// allocate空のコンストラクタ
	public SearchThread()
	{
		_lock = new String();
	}

	// 必要な引数を指定するコンストラクタ
	public SearchThread( String url, String manager, String password, String base, String filter )
	{
		this();
		_ldap = new LdapConnection(url, manager, password);
		_base = base;
		_filter = filter;
	}

	// 結果の最大数を指定するコンストラクタ
	public SearchThread( String url, String manager, String password, String base, String filter, long max )
	{
		this(url, manager, password, base, filter);
		_max_result = max;
	}

	//***********************************************************
	// アクセッサ
	//***********************************************************

	public String getLock() { return _lock; }
	public NamingEnumeration getResult() { return _result; }

	public boolean isRun() { return _isrun; }
	public boolean isException() { return (_exception != null) ? true : false; }
	public Exception getException() { return _exception; }

	//***********************************************************
	// 実装
	//***********************************************************

	public void run()
	{
		// Marks the search as running; the flag is cleared under the lock on both the success and
		// the failure path.
		_isrun = true;

		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope( SearchControls.SUBTREE_SCOPE );

			if(_max_result > 0) {
				constraints.setCountLimit(_max_result);
			}

			DirContext exCon = _ldap.getContext();
			// The context is not closed here, since _result is read from it after run ends.
			_result = exCon.search(_base, _filter, constraints);

			synchronized( _lock ) {
				_isrun = false;
				_lock.notify();
			}

		} catch(NamingException e) {
			Logger.error(e);
			synchronized( _lock ) {
				_exception = e;
				_isrun = false;
				_lock.notify();
			}
		}
	}


}
