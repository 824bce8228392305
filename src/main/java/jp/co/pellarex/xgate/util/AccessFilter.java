package jp.co.pellarex.xgate.util;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;

/**
 * Looks at the credentials and decides whether the user is allowed to see
 * the page they ask for.
 */
public class AccessFilter
{
	/**
	 * Stays null until init is called, and getServlet returns it as is.
	 */
	private HttpServlet servlet = null;

	/**
	 * Tells the filter which servlet it should check access to.
	 */
	public void init(HttpServlet servlet) throws AccessFilterException
	{
		// Only stores the servlet; nothing is checked here, so the declared exception is never
		// thrown.
		this.servlet = servlet;
	}

	/**
	 * Tells if the user can access any of the servlet's pages.
	 *
	 * @param account - the user's credentials
	 * @param terminal - information on the user's web client
	 * @return True if the user can access the servlet.
	 * @exception ServletException
	 */
	public boolean canAcccess(GateAccount account, XGateContext terminal) throws ServletException
	{
		Logger.debug("**canAcccess");
		// Grants access to every caller: account and terminal are not examined and no exception is
		// raised.
		return true;
	}

	public HttpServlet getServlet() {
		return servlet;
	}
}
