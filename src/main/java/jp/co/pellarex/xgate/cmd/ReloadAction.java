/*
 * Handles the reload command. Only when ReloadConfig has this servlet registered as needing a
 * reload does it unregister the servlet, reset the XGate servlet and answer "OK". Otherwise it
 * falls back to the parent's handling.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.configsetup.ReloadConfig;
import jp.co.pellarex.xgate.util.Utils;

/**
 * 設定の再読み込み(RELOAD). 動作環境設定の保存後にReloadConfigから呼ばれる.
 * ReloadConfigが要求していない時は不正なコマンドとして扱う.
 */
public class ReloadAction extends NullCommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// The check uses both the servlet name and the servlet instance; an unrequested reload
		// goes to the superclass, which treats it as an invalid command.
		if (!ReloadConfig.needsReload(getServlet().getServletName(), getServlet()))
			return super.executeImpl(req, res);
		// The registration is removed before the reset, and null is returned because the "OK"
		// result is already written to the response.
		ReloadConfig.removeReloadServlet(getServlet().getServletName(), getServlet());
		((XGate)getServlet()).reset();
		Utils.sendResult(res, "OK");
		return null;
	}
}
