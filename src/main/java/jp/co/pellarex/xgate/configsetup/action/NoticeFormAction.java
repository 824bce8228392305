/*
 * Edits the notification settings kept in XGateConfig: the option_recentmail_use on/off flag and
 * the notification interval in minutes. Access requires the session login address to match the
 * caller, and a cancel forwards away. A commit writes both values, saves the config and reloads
 * it. Otherwise, the form is filled from the config together with the notice message file path.
 */
package jp.co.pellarex.xgate.configsetup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
 * 受信・送信通知情報設定フォームアクションクラス
 */
public class NoticeFormAction extends Action {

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
        if (login == null || !login.equals(request.getRemoteAddr())) {
            return mapping.findForward("configsetup.not_login");
        }

        if (isCancelled(request)) {
            return mapping.findForward("configsetup.cancel");
        }

        XGateConfig conf = XGateConfig.getInstanse(getServlet().getServletContext());

        String cmd = request.getParameter("cmd");
        cmd = HtmlTool.trimSpecialChar(cmd);
        if (cmd != null && "commit".equals(cmd)) {
            // The flag is stored as the text yes or no, which getBoolean reads back when the form
            // is filled.
            conf.put("option_recentmail_use", ((Boolean) form.get("isUse")).booleanValue()
                    ? "yes" : "no");
            Integer interval = (Integer) form.get("interval");
            conf.setNotificationIntervalMin(interval);

            // The save comes before the reload, so the reload runs on the new values.
            conf.save( getServlet().getServletContext() );
            new ReloadConfig(getServlet()).doReload(request);
            request.setAttribute("MSG", "設定の保存に成功しました。");
            return mapping.findForward("configsetup.save_success");
        }
        
        
        XGateResourceManager mgr = XGateResourceManager.getInstance(getServlet());
        // A missing key shows as off because of the false default.
        form.set("isUse", new Boolean(conf.getBoolean("option_recentmail_use", false)));
        // The file path is only displayed, and the commit branch never writes it back.
        form.set("filename", mgr.getNoticeMessageTextFilePath());
        form.set("interval", new Integer(conf.getNotificationIntervalMin()));

        return new ActionForward( mapping.getInput() );
    }
}
