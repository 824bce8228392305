/*
 * Logs a user in by checking a password and a one-time password (OTP), usually against RADIUS
 * servers. executeImpl resets the session, works out an encrypted subscriber id for the form style
 * in use, decrypts it and finds the account. It then either skips RADIUS when "noradius" is set or
 * tries each configured RADIUS host in turn. On success it sets the otp_login, otp_keycode and
 * otp_subno request attributes and returns "LOGIN". On every failure it writes an error page and
 * returns null.
 */
package jp.co.pellarex.xgate.cmd;

import com.solviro.net.radius.Simple_radius_client;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.URLString;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.LogFormatter;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.RadiusHost;

public class SecureLoginAction extends CommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// A session left from an earlier request is discarded, so no state from a previous login
		// carries into this one.
		if (!req.getSession().isNew())
			req.getSession().invalidate();
		XGateContext xgContext = getXGateContext(req, res);

		// Easy-login style applies only to terminals that are not PC or PDA, and the submit button
		// used picks the variant: "submit_homepage" selects the homepage fields, "submit" selects
		// the sign-on account lookup.
		boolean isEasyLoginStyleHomePage = (conf().isEasyLoginStyle() && !xgContext.isPCorPDA()
				&& !Text.isEmpty(req.getParameter("submit_homepage")));
		boolean isEasyLoginStyleSignon = (conf().isEasyLoginStyle() && !xgContext.isPCorPDA()
				&& !Text.isEmpty(req.getParameter("submit")));

		// The homepage login style overrides everything, then the easy-login homepage variant;
		// otherwise the default from getSubID is kept.
		String subid = xgContext.getSubID(req, conf().isArrowAccessNoDeviceID());
		if (conf().isHomePageLoginStyle()) {
			subid = xgContext.getSubIdHomepage(req);
		} else if (isEasyLoginStyleHomePage) {
			subid = xgContext.getSubIdEasyLoginStyleHomepage(req);
		}
		if (Text.isEmpty(subid)) {
			xgContext.showErrorID(res, "INVALID_INPUT");
			return null;
		}

		try {
			// A subscriber id that cannot be decrypted is reported as an invalid command rather
			// than invalid input.
			subid = CipherHelper.decryptWithPrefix("wapGate", subid);
		} catch (GeneralSecurityException e) {
			xgContext.showErrorID(res, "INVALID_COMMAND");
			return null;
		}

		// redirectRealHost may answer the request itself with a redirect, in which case nothing
		// more is written.
		if (!Text.isEmpty(conf().getVirtualHost()) && xgate().redirectRealHost(req, res))
			return null;

		// A missing or zero otplength is treated as a configuration error and thrown, not shown to
		// the user.
		int otpLength = conf().getInteger("otplength", 0);
		if (otpLength == 0)
			throw new ServletException("no config paramater[otplength]");

		String password = req.getParameter("password");
		String otpass = req.getParameter("otp");
		String key = req.getParameter("password");

		// The homepage form sends the same values under parameter names ending in "_homepage".
		if (isEasyLoginStyleHomePage) {
			password = req.getParameter("password_homepage");
			key = req.getParameter("password_homepage");
			otpass = req.getParameter("otp_homepage");
		}

		if (Text.isEmpty(password)) {
			xgContext.showError(res, getResourceString("INVALID_INPUT"), getIndexDest(req, subid, xgContext));
			return null;
		}

		GateAccount account = null;
		try {
			// Sign-on styles look the account up by subscriber id; the other styles treat the id
			// as a cellular number.
			if (conf().isSignonLoginStyle() || isEasyLoginStyleSignon)
				account = xgate().getAccount(subid, xgContext);
			else
				account = xgate().getAccountFromCellular(subid); // get account
																	// from
																	// cellular
																	// number
		} catch (NamingException e) {
			throw new ServletException(e);
		}

		if (account == null) {
			xgContext.showError(res, getResourceString("INVALID_ACCOUNT"), getIndexDest(req, subid, xgContext),
					7);
			return null;
		}
		if (!xgate().getOptionService().isEnableGroupOption())
			account.resetGroupNo();
		// From here on the account's own id is used, so logs and otp_subno carry that value rather
		// than the decrypted input.
		subid = account.getSubID();

		// The bypass sets the same attributes as a RADIUS success, but otp_subno is the cellular
		// number only for PC terminals.
		boolean isNoRadius = conf().getBoolean("noradius", false);
		if (isNoRadius) {
			req.setAttribute("otp_login", "yes");
			req.setAttribute("otp_keycode", key);
			req.setAttribute("otp_subno", xgContext.isPC() ? account.getCellularPhoneNumber() : subid);
			return "LOGIN";
		}

		/*
		 * Radius Auth Check
		 */
		String uid = account.getRadiusID();

		if (Text.isEmpty(uid)) {
			new LogFormatter("[Radius] NO_RADIUSID", subid, 0, getCommand()).info();
			xgContext.showErrorID(res, "NO_RADIUSID", getIndexDest(req, subid, xgContext));
			return null;
		}

		// With decryptuser set, a RADIUS id that cannot be decrypted is reported as an
		// authentication failure.
		if (conf().getBoolean("decryptuser", false)) {
			try {
				uid = CipherHelper.decryptWithPrefix("wapGate", uid, 0);
			} catch (GeneralSecurityException e) {
				xgContext.showErrorID(res, "RADIUS_AUTH_FAILED", getIndexDest(req, subid, xgContext));
				return null;
			}
		}

		// A single "radius_host" entry takes precedence; otherwise radius_host0 to radius_host4
		// are read and gaps are skipped. For example, setting only radius_host1 and radius_host3
		// gives two hosts, tried in that order.
		Vector _radiusHosts = new Vector();
		String text = conf().get("radius_host");
		if (Text.isEmpty(text)) {
			for (int n = 0; n < 5; n++) {
				text = conf().get(new StringBuffer("radius_host").append(n).toString());
				if (!Text.isEmpty(text))
					_radiusHosts.addElement(new RadiusHost(text.trim()));
			}
		} else {
			_radiusHosts.addElement(new RadiusHost(text.trim()));
		}
		if (_radiusHosts.size() == 0)
			throw new ServletException("radius host empty.");

		// The first host that accepts wins. An exception from one host is logged and the next host
		// is tried. The password sent is the PIN followed by the OTP: PIN "1234" and OTP "567890"
		// give "1234567890".
		for (int n = 0; n < _radiusHosts.size(); n++) {
			RadiusHost host = (RadiusHost) _radiusHosts.elementAt(n);
			if (conf().isDebug())
				Logger.trace(new StringBuffer().append(host).toString());
			try {
				if (Simple_radius_client.authenticate(host.getHostName(), host.getPort(), host.getPassword(), uid,
						new StringBuffer(String.valueOf(account.getRadiusPIN())).append(otpass).toString())) {
					req.setAttribute("otp_login", "yes");
					req.setAttribute("otp_keycode", key);
					String otp_subno = account.getCellularPhoneNumber();
					// Sign-on styles pass the subscriber id onward; the other styles pass the
					// cellular number.
					if (conf().isSignonLoginStyle() || isEasyLoginStyleSignon)
						otp_subno = subid;
					req.setAttribute("otp_subno", otp_subno);
					return "LOGIN";
				}
			} catch (Exception e) {
				Logger.warn(e);
			}
		}
		// Reached when every host rejected the user or failed; the message uses the account's
		// language and links back to the login page.
		new LogFormatter("[Radius] RADIUS_AUTH_FAILED", subid, 0, getCommand()).info();
		xgContext.showError(res, xgate().getResourceString(account.getLanguage(), "RADIUS_AUTH_FAILED"),
				xgate().getLoginPageURL(req, xgContext));
		return null;
	}

	/**
	 * Builds a link back to this request URI with cmd=SE and the subscriber id, adding palm=yes
	 * for PDA terminals.
	 */
	private String getIndexDest(HttpServletRequest req, String subid, XGateContext terminal) {
		URLString url = new URLString(req.getRequestURI()).add("cmd", "SE").add("subno", subid);
		if (terminal.isPDA())
			url.add("palm", "yes");
		return url.toString();
	}

	/**
	 * Casts the owning servlet, so this action must run under an XGate servlet.
	 */
	XGate xgate() {
		return (XGate) getServlet();
	}
}
