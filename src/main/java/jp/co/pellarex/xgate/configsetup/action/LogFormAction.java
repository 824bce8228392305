/*
 * Shows and saves the text and HTML log settings kept in the log config file, whose path comes
 * from XGateResourceManager. A request passes only when the session's login attribute matches the
 * caller's remote address, and a cancel then forwards away. With cmd=commit, the four form values
 * are written over the loaded file, the main config and the log file are saved, and the config is
 * reloaded. Any other request loads the file and fills the form for display.
 */
package jp.co.pellarex.xgate.configsetup.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.LogConfig;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.configsetup.ReloadConfig;
import jp.co.pellarex.xgate.util.HtmlTool;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * ログ保存先設定フォームアクションクラス
 */
public class LogFormAction extends Action {

    /**
     * アクション実行
     * @param mapping マッピング
     * @param actionform フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return 転送先
     * @throws Exception 各種例外
     */
    public ActionForward execute( ActionMapping mapping,
                                  ActionForm actionform,
                                  HttpServletRequest request,
                                  HttpServletResponse response ) throws Exception {
        DynaActionForm form = (DynaActionForm)actionform;

        String login = (String) request.getSession().getAttribute("login");
        // The stored value is the address that logged in, so a session reused from another address
        // is sent to the login forward.
        if (login == null || !login.equals(request.getRemoteAddr())) {
            return mapping.findForward("configsetup.not_login");
        }

        if (isCancelled(request)) {
            return mapping.findForward("configsetup.cancel");
        }

        XGateConfig conf = XGateConfig.getInstanse(getServlet().getServletContext());
        XGateResourceManager    mgr = XGateResourceManager.getInstance(getServlet());
        LogConfig logconf = new LogConfig(mgr.getLogConfFilePath());

        String cmd = request.getParameter("cmd");
        cmd = HtmlTool.trimSpecialChar(cmd);
        if (cmd != null && "commit".equals(cmd)) {
            // Loading before the setters keeps whatever else the file holds. A missing or
            // unreadable file is ignored, so the four values are then applied to LogConfig's
            // starting state.
            try { logconf.load(); } catch (IOException ignored) { }
            logconf.setIsUseTextLog((Boolean)form.get("isUseTextLog"));
            logconf.setIsUseHtmlLog((Boolean)form.get("isUseHtmlLog"));
            logconf.setTextLogfilePath((String)form.get("textLogfilePath"));
            logconf.setHtmlLogfilePath((String)form.get("htmlLogfilePath"));

            conf.save( getServlet().getServletContext() );
            try {
                // An IOException here is not reported, and the flow still reloads and forwards to
                // the success page.
                logconf.save(conf.isDebug());
            } catch (IOException ignored) {
            }
            // The reload comes after both saves, so it runs on the values just written.
            new ReloadConfig(getServlet()).doReload(request);
            request.setAttribute("MSG", "設定の保存に成功しました。");
            return mapping.findForward("configsetup.save_success");
        }

        try {
            logconf.load();
        } catch (IOException ignore) {
        }
        // If the load failed, the form shows LogConfig's own starting values.
        form.set("isUseTextLog", new Boolean(logconf.isUseTextLog()));
        form.set("isUseHtmlLog", new Boolean(logconf.isUseHtmlLog()));
        form.set("textLogfilePath", logconf.getTextLogfilePath());
        form.set("htmlLogfilePath", logconf.getHtmlLogfilePath());

        return new ActionForward( mapping.getInput() );
    }
}
