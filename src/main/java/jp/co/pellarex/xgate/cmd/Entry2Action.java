/*
 * Prepares the mobile login top page and forwards to entry2.jsp. It sets request attributes for
 * the servlet URL, terminal type, locale, product name, key-code mode and the "utn" flag. It then
 * works out the prefilled account id: HDML or WML terminals using device-ID authentication never
 * get one. Any id that is left is decrypted before being passed on as "subno".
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

/**
 * トップ画面を出力する.
 */
public class Entry2Action extends CommandAction
{
	public Entry2Action()
	{
		super();
	}

	/**
	 * 画面用の属性をセットして entry2.jsp に遷移する
	 *
	 * @param req
	 * @param res
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		XGateContext xgContext = getXGateContext(req, res);
		
		req.setAttribute("servlet", res.encodeURL(req.getRequestURI()));
		req.setAttribute("term", xgContext.getTypename());
		req.setAttribute("lang", xgContext.getLocale());
		req.setAttribute("productName", conf().getApplicationName());
		// isKeycode is the inverse of key-code-less mode.
		req.setAttribute("isKeycode", Boolean.valueOf(conf().isKeycodeLessMode() ? false : true));
		req.setAttribute("utn", (conf().getBoolean("auth_by_deviceid", XGateConfig.IMODE, false) ? "utn" : ""));
		// i-mode terminals in easy-login style always get "utn", whatever the auth_by_deviceid
		// setting says.
		if (xgContext.isImode() && conf().isEasyLoginStyle()) {
		    req.setAttribute("utn", "utn");
		}
		String id = (String) req.getParameter("id");
		if (xgContext.isImode()) {
			if (xgContext.isAuthenticateByDeviceID()) {
			    // デバイスID認証の場合、idが無ければ空にする
			    if (id == null || id.length() == 0) {
			        id = "";
			    }
			}
		}
        if (xgContext.isHDML()) {
            if (xgContext.isAuthenticateByDeviceID()) {
                // デバイスID認証の場合はidを使わない
                id = "";
            }
        }
        if (xgContext.isWML()) {
            if (xgContext.isAuthenticateByDeviceID()) {
                id = "";
            }
        }
			
		// Only a null id skips decryption; an empty id set above still goes to decryptWithPrefix,
		// and a decryption failure falls back to an empty id.
		if (id == null) {
		    id = "";
		} else {
	        try {
				id = CipherHelper.decryptWithPrefix("wapGate", id);
			} catch (GeneralSecurityException e) {
				// 復号に失敗した場合は空のidで入力画面を表示する
			    Logger.error(e);
			    id = "";
			}
		}
		req.setAttribute("subno", id);
		
		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/WEB-INF/pages/mobile/entry2.jsp");
		dispatcher.forward(req, res);
		return null;
	}
    
    
}
