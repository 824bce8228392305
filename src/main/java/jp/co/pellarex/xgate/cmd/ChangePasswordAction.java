/*
 * Changes an account's keycode and password and answers with plain text OK or NG. The account is
 * found by subscriber ID and checked against the old credentials. It is then replaced in the
 * account manager by deleting it and creating it again with the new credentials. If that creation
 * does not succeed, the old credentials are put back and the account is created again. Security,
 * I/O and naming failures are logged and lead to the invalid-account error page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.SimpleLogger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;

public class ChangePasswordAction extends CommandAction {
	/**
	 * The cast holds only while this action is registered with an XGate servlet.
	 */
	XGate xgate(){ return (XGate)getServlet(); }
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException{
	        HttpSession session = req.getSession();

		XGateContext xgContext = getXGateContext(req, res);
		// A null context means the request could not be tied to a terminal, so it is refused with
		// 403.
		if( xgContext == null ){
			res.sendError(403);;
			return null;
		}
		xgContext.bindSession(session);

		String subscriber_id = req.getParameter("subno");
		String id = req.getParameter("id");
		String oldKeycode  = req.getParameter("old_keycode");
		String newKeycode  = req.getParameter("new_keycode");
		String oldPassword = req.getParameter("old_password");
		String newPassword = req.getParameter("new_password");

		// Both identifiers and all four credential parameters must be non-empty, or NG is written
		// and nothing changes.
		if( Text.isEmpty(subscriber_id) || Text.isEmpty(id) ){
			res.getWriter().write("NG");
			return null;
		}

		if( Text.isEmpty(oldKeycode) || Text.isEmpty(newKeycode) ||
		    Text.isEmpty(oldPassword) || Text.isEmpty(newPassword) ){
			res.getWriter().write("NG");
			return null;
		}

		GateAccount account = null;
		try {
			if( !Text.isEmpty(subscriber_id) )
				account = xgate().getAccountManager().getAccountFromSubID(subscriber_id);
			else
				account = xgate().getAccountManager().getAccountFromTelno(id);
		} catch (NamingException e) {
			throw new ServletException(e);
		}
		if (account == null){
			SimpleLogger.debug(new StringBuffer("no account[")
				.append(subscriber_id).append("]").toString());
			res.getWriter().write("NG");
			return null;
		}

		subscriber_id = account.getSubID();
		try {
			if (!account.authenticate(oldKeycode, oldPassword)) {
				res.getWriter().write("NG");
				return null;
			}
			// Only the in-memory account changes here; the stored copy is replaced by the delete
			// and create that follow.
			account.setPassword(newKeycode, newPassword);
			xgate().getAccountManager().deleteAccount(account);
			boolean created = false;
			try {
				created = xgate().getAccountManager().createAccount(account);
			} finally {
				// The finally block also runs when createAccount throws, so the deleted account is
				// recreated with its old keycode and password.
				if (!created) {
					// restore the account with its previous credentials
					account.setPassword(oldKeycode, oldPassword);
					xgate().getAccountManager().createAccount(account);
				}
			}
			// OK is written only when the account was stored with the new credentials.
			res.getWriter().write(created ? "OK" : "NG");
		} catch(GeneralSecurityException e){
			SimpleLogger.error(e);
			xgate().showInvalidAccountErrorPage(req, res);
			return null;
		} catch(IOException e) {
			SimpleLogger.error(e);
			xgate().showInvalidAccountErrorPage(req, res);
			e.printStackTrace();
		} catch(NamingException e) {
			SimpleLogger.error(e);
			xgate().showInvalidAccountErrorPage(req, res);
			e.printStackTrace();
		}

		return null;
	}

}
