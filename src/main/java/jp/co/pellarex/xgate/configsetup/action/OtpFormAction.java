/*
 * Edits the one-time-password settings: up to five RADIUS hosts, each with a host name, port and
 * secret, plus an on/off flag, the OTP length and an access flag. After the session login-address
 * check and the cancel check, a commit validates every host slot and the length, and returns to
 * the input page with the errors if any check failed. Valid input replaces all five radius_host
 * keys with the filled slots, packed from index zero, stores the other values as text, then saves
 * and reloads the config. Any other request parses each stored host string into the form slots.
 */
package jp.co.pellarex.xgate.configsetup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.configsetup.ReloadConfig;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.RadiusHost;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

/**
 * ワンタイムパスワード利用設定フォームアクションクラス
 */
public class OtpFormAction extends Action {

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

        // ログインIPチェック
        HttpSession session = request.getSession();
        String login = (String)session.getAttribute("login");
        if (login == null || !login.equals(request.getRemoteAddr())) {
            return mapping.findForward("configsetup.not_login");
        }
        XGateConfig conf = XGateConfig.getInstanse(getServlet().getServletContext());

        // Cancelチェック
        if (isCancelled(request)) {
            return mapping.findForward("configsetup.cancel");
        }

        // サブミットチェック(確認して保存)
        String cmd = request.getParameter("cmd");
        cmd = HtmlTool.trimSpecialChar(cmd);
        if (cmd != null && "commit".equals(cmd)) {
            ActionErrors    errors = new ActionErrors();
            int n;
            // エントリチェック
            for (n = 0; n < 5; ++n) {
                this.validateHost(n, form, errors);
            }
            // OTP長の確認
            try {
                Integer i = (Integer) form.get("otpLength");
                // Zero counts as invalid. This includes the 0 that the load branch puts in the
                // form when otplength is absent or not a number, so such a form cannot be
                // committed unchanged.
                if (i == null || i.intValue() == 0) {
                    errors.add("otpLength", new ActionMessage("errors.bad_field.number",
                            "OTPの長さ"));
                }
            } catch (Exception e) {
                // A form value of another type fails the cast and is reported with the same
                // message.
                errors.add("otpLength", new ActionMessage("errors.bad_field.number",
                        "OTPの長さ"));
            }
            // エラーチェック
            if (errors.size() > 0) {
                saveErrors(request, errors);
                return new ActionForward(mapping.getInput());
            }
            
            // データの保存
            conf.remove("radius_host0");
            conf.remove("radius_host1");
            conf.remove("radius_host2");
            conf.remove("radius_host3");
            conf.remove("radius_host4");
            int hostNo = 0;
            for (n = 0; n < 5; ++n) {
                String hostname = form.get(new StringBuffer("host").append(n).toString()).toString();
                // Blank slots are skipped, and hostNo advances only for filled ones. For example,
                // hosts in slots 0 and 3 are stored as radius_host0 and radius_host1.
                if (hostname.length() > 0) {
                    // Validation has already rejected a filled host with a null port, so the
                    // unboxing below has a value.
                    Integer port = (Integer)form.get(new StringBuffer("port").append(n).toString());
                    String password = form.get(new StringBuffer("password").append(n).toString()).toString();
                    RadiusHost host = new RadiusHost(hostname, port.intValue(), password);
                    // This text form of RadiusHost is what the load branch parses back with the
                    // one-argument constructor.
                    conf.put(
                             new StringBuffer("radius_host").append(hostNo++).toString(), 
                             null, 
                             host.toString()
                             );
                }
            }
            conf.put("option_radius_use", null,((Boolean)form.get("isUse")).booleanValue() ? "yes" : "no");
            conf.put("otplength", null, ((Integer)form.get("otpLength")).toString());
            
            // The form field allowNoOtpAccess is stored under the key access_only_otp, and the
            // load branch reads that same key back into the field.
            conf.put("access_only_otp", null, ((Boolean)form.get("allowNoOtpAccess")).booleanValue() ? "yes" : "no");
            
            conf.save( getServlet().getServletContext() );
            new ReloadConfig(getServlet()).doReload(request);
            request.setAttribute("MSG", "設定の保存に成功しました。");
            return mapping.findForward("configsetup.save_success");
        }
        
        // 設定の読み込み
        for (int n = 0; n < 5; ++n) {
            String text = conf.get(new StringBuffer("radius_host").append(n).toString());
            // An absent key becomes an empty string before parsing, so unused slots show whatever
            // RadiusHost yields for empty text.
            if (text == null) text = "";
            RadiusHost host = new RadiusHost(text);
            form.set(new StringBuffer("host").append(n).toString(), host.getHostName());
            form.set(new StringBuffer("port").append(n).toString(), new Integer(host.getPort()));
            form.set(new StringBuffer("password").append(n).toString(), host.getPassword());
        }
        form.set("isUse", new Boolean(conf.getBoolean("option_radius_use", false)));
        int len = 0;
        try {
            // Parse failure or a missing value falls back to 0, which the commit branch rejects as
            // a length.
            len = Integer.parseInt(conf.get("otplength"));
        } catch (Exception e) {
            len = 0;
        }
        form.set("otpLength", new Integer(len));
        
        form.set("allowNoOtpAccess", new Boolean(conf.getBoolean("access_only_otp", false)));

        return new ActionForward( mapping.getInput() );
    }
    
    /**
     * Checks one slot, using field names with the index as suffix, and adds any problems to the
     * shared error list. A slot with a blank host, a blank secret and a null or zero port counts
     * as unused and passes.
     */
    void validateHost(int index, DynaActionForm form, ActionErrors errors) {
        try {
            String host = form.get(new StringBuffer("host").append(index).toString()).toString();
            Integer port = (Integer) form.get(new StringBuffer("port").append(index).toString());
            String password = form.get(new StringBuffer("password").append(index).toString()).toString();
            
            if (Text.isEmpty(host) && Text.isEmpty(password) && ((port == null) || (port.intValue() == 0))) {
                return;
            }
            
            if (Text.isEmpty(host)) {
                // Messages number slots from one, so index 0 is reported as サーバー名1.
                errors.add(new StringBuffer("host").append(index).toString(),
                        new ActionMessage("errors.required", 
                                new StringBuffer("サーバー名").append(index + 1).toString()));
            }
            if (Text.isEmpty(password)) {
                errors.add(new StringBuffer("password").append(index).toString(),
                        new ActionMessage("errors.required", 
                                new StringBuffer("秘密鍵").append(index + 1).toString()));
            }
            if (port == null) {
                errors.add(new StringBuffer("port").append(index).toString(),
                        new ActionMessage("errors.required", 
                                new StringBuffer("ポート番号").append(index + 1).toString()));
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException raised while reading the slot is reported as a bad port
            // number.
            errors.add(new StringBuffer("port").append(index).toString(),
                    new ActionMessage("errors.bad_field.number", 
                            new StringBuffer("ポート番号").append(index + 1).toString()));
        }
    }

}
