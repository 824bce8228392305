/*
 * Shows the entry form for one-time-password login, or an INVALID_COMMAND error when that option
 * is disabled. PC terminals get the "radius_entry" template printed through GateWriter in the
 * system locale, and other terminals get request attributes and a forward to the radius_entry2.jsp
 * mobile page. Every path returns null, since the response is written or forwarded here.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.DecryptException;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.Utils;

/**
 * VLOtH[B
 */
public class SecureEntry2Action extends CommandAction {

	/**
	 * Command Impl
	 * 
	 * @param req
	 *            httpRequest
	 * @param res
	 *            httpResponse
	 * @return next command jsp name
	 * @throws ServletException
	 * @throws IOException
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		XGateContext terminal = getXGateContext(req, res);

		if (!xgate().getOptionService().isEnableOTPOption()) {
			terminal.showError(res, getResourceString("INVALID_COMMAND"), "");
			return null;
		}

		String subid = "";

		// Either kind of decryption failure gives the same INVALID_COMMAND error page.
		if (!terminal.isPC() && !Text.isEmpty(subid)) {
			try {
				subid = CipherHelper.decryptWithPrefix("wapGate", subid);
			} catch (DecryptException e) {
				terminal.showError(res, getResourceString("INVALID_COMMAND"), "");
				return null;
			} catch (GeneralSecurityException e) {
				terminal.showError(res, getResourceString("INVALID_COMMAND"), "");
				return null;
			}
		}

		if (terminal.isPC()) {

			// HDML̏ꍇ͂ق`iӖȂj
			String[][] tags = { { "%%servlet%%", req.getRequestURI() }, { "%%cmd%%", "SECURE_LOGIN" }, { "%%subno%%", subid },
					{ "%%keycode_b%%", getResourceString(conf().isKeycodeLessMode() ? "LABEL_PASSWORD_B" : "LABEL_KEYCODE_B") } };

			// The form posts the SECURE_LOGIN command to this request URI, and its label is
			// LABEL_PASSWORD_B in keycode-less mode, LABEL_KEYCODE_B otherwise.
			GateWriter writer = terminal.getWriter();
			writer.setBaseURL(Utils.getApplicationRootURL(req));
			writer.printPage(res, "radius_entry", tags, xgate().getUserLocale(Language.System), terminal.getOutputCharset());
		} else {
			XGateContext xgContext = getXGateContext(req, res);

			// encodeURL adds the session id to the form target when the container needs it, so
			// terminals without cookies keep their session.
			req.setAttribute("servlet", res.encodeURL(req.getRequestURI()));
			req.setAttribute("term", xgContext.getTypename());
			req.setAttribute("lang", xgContext.getLocale());
			req.setAttribute("productName", conf().getApplicationName());
			// isKeycode is the inverse of keycode-less mode; link_page and subno are handed on
			// unchanged from the request.
			req.setAttribute("isKeycode", new Boolean(!conf().isKeycodeLessMode()));
			req.setAttribute("link_page", req.getParameter("link_page"));
			req.setAttribute("subno", req.getParameter("subno"));
			// utn is "utn" when auth_by_deviceid is on for i-mode, and also for any i-mode
			// terminal in easy login style; otherwise it is empty.
			req.setAttribute("utn", conf().getBoolean("auth_by_deviceid", XGateConfig.IMODE, false) ? "utn" : "");
			if (xgContext.isImode() && conf().isEasyLoginStyle()) {
				req.setAttribute("utn", "utn");
			}
			RequestDispatcher dispatcher = getServletContext()
					.getRequestDispatcher("/WEB-INF/pages/mobile/radius_entry2.jsp");
			dispatcher.forward(req, res);
		}
		return null;
	}

	/**
	 * The owning servlet is cast to XGate, so the cast fails under any other servlet.
	 */
	XGate xgate() {

		return (XGate) getServlet();
	}
}
