/*
 * Renders the LDAP address search page for the public address book, and only lets the command run
 * when the base authentication check passes and the public address book option is enabled.
 * executeImpl itself produces no output and returns null.
 */
package jp.co.pellarex.xgate.cmd.helper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.cmd.AuthenticateStateCommandAction;

public class PublicAddressbookAction extends AuthenticateStateCommandAction
{
	protected void showSearchEntry(
		final HttpServletRequest req,
		final HttpServletResponse res,
		final String cmd,
		final String cancel,
		final int id) throws IOException
	{
		// Placeholder pairs substituted into the "ldap_searchaddress" template; the address starts
		// empty, and id, cmd and cancel are carried into the page so the search form can post back
		// with them.
		String[][] tags = new String[][] {
			{"%%adr%%", ""},
			{"%%id%%", Integer.toString(id)},
			{"%%cmd%%", cmd},
			{"%%cancel%%", cancel},
			};

		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);

		terminal.printPage(
			res, "ldap_searchaddress", tags);

		return;
	}

	// commandを実行する
	public String executeImpl(
		final HttpServletRequest req,
		final HttpServletResponse res) throws ServletException, IOException
	{
		return null;
	}

	/**
	 * Both checks must pass, in this order: the inherited authentication check first, then the
	 * option flag; returning false from either stops the command.
	 */
	protected boolean prepareExec(
		final HttpServletRequest req,
		final HttpServletResponse res) throws ServletException, IOException
	{
		if (!super.prepareExec(req, res))
			return false;

		if (!xgate().getOptionService().isEnablePublicAddressbookOption())
			return false;

		return true;
	}
}
