/*
 * Ends a logged-in session by showing the LOGOUT message with a link back to the login page, then
 * invalidating the mail context and the HTTP session. The message, URL and locale are read first,
 * because they depend on the session-bound context and its account.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;

public class LogoutAction extends AuthenticateStateCommandAction {
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
	throws IOException {
		XGateContext xgContext = XGateContext.getInstance(req);
		GateAccount account = xgContext.getAccount();
		String message = getResourceString(xgContext, "LOGOUT");
		String indexDest = xgate().getLoginPageURL(req,xgContext);
		Locale locale = xgate().getUserLocale(account.getLanguage());

		if (conf().isCustomerTokyoGas()) {
			xgContext.showInformation4(res, message, indexDest);
		} else {
			xgContext.showInformation(res, message, indexDest);
		}

		xgContext.setLocale(locale);

		// Invalidation comes last, after the page has been written, so nothing above can read a
		// dead session.
		xgContext.getMailerContext().invalidate();
		req.getSession().invalidate();

		return null;
	}
}
