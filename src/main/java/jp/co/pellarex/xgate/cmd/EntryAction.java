/*
 * Builds the login entry page for mobile terminals. It copies terminal and configuration settings
 * into request attributes, works out which sub ID to prefill, and forwards to entry.jsp. The "id"
 * parameter arrives encrypted. It is blanked when HDML or WML terminals use device-ID
 * authentication, then decrypted; a decryption failure leaves an empty ID instead of stopping the
 * page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateContext;

public class EntryAction extends CommandAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        XGateContext xgContext = getXGateContext(req, res);
        req.setAttribute("servlet", res.encodeURL(req.getRequestURI()));
        req.setAttribute("term", xgContext.getTypename());
        req.setAttribute("lang", xgContext.getLocale());
        req.setAttribute("productName", conf().getApplicationName());
        req.setAttribute("isKeycode", new Boolean(!conf().isKeycodeLessMode()));

        // "utn" becomes "utn" when device-ID authentication is configured for i-mode, or when an
        // i-mode terminal uses the easy login style. Otherwise it stays empty.
        req.setAttribute("utn", conf().getBoolean("auth_by_deviceid", XGateConfig.IMODE, false) ? "utn" : "");
        if (xgContext.isImode() && conf().isEasyLoginStyle()) {
            req.setAttribute("utn", "utn");
        }

        // get user name
        String id = req.getParameter("id");
        // i-mode only
        if (xgContext.isImode() && xgContext.isAuthenticateByDeviceID()) {
            if (id == null || id.length() == 0) {
                id = "";
            }
        }

        if ( xgContext.isHDML() ) {
        	if (xgContext.isAuthenticateByDeviceID()) {
            	id = "";
        	}
        }

        if ( xgContext.isWML() ) {
        	if (xgContext.isAuthenticateByDeviceID()) {
            	id = "";
        	}
        }
        
        // Only a missing parameter skips decryption. An empty string, including one set by the
        // branches above, still goes through decryptWithPrefix.
        if (id == null) {
        	id = "";
        }else {
        	// decrypt username.
        	try {
        	    id = CipherHelper.decryptWithPrefix("wapGate", id);
        	} catch (GeneralSecurityException e) {
        	    Logger.error(e);
        	    // The error is logged and the page still renders, just with no prefilled ID.
        	    id = "";
        	}
        }
       	req.setAttribute("subno",id);

        // forward with attributes
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/WEB-INF/pages/mobile/entry.jsp");
        dispatcher.forward(req, res);

        return null;
    }
}
