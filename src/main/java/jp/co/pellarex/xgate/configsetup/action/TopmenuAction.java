/*
 * Gate for the configsetup top menu. A session whose login address matches the caller goes to the
 * menu page, and any other session goes to the login forward. The cancel button acts as logout: it
 * drops the login attribute and invalidates the session.
 */
package jp.co.pellarex.xgate.configsetup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * configsetup トップメニュー
 * これがメインと言える．
 * ログインするとここくるし，セッションがあるとき→メインへ行くし
 */
public class TopmenuAction extends Action {

    /**
     * トップメニュー
     * @param mapping mapping
     * @param actionform actionform
     * @param request request
     * @param response response
     * @return ActionForward ログイン終わってたらそのままトップメニューへ，ダメならログイン画面へ
     */
    public ActionForward execute(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession();

        // ログインIPチェック
        String login = (String) session.getAttribute("login");
        // A missing attribute and a different address are handled the same way, so a session
        // copied to another address is not let in.
        if (login == null || !login.equals(request.getRemoteAddr())) {
            return mapping.findForward("configsetup.not_login");
        }

        // ログアウトチェック
        if (this.isCancelled(request)) {
            // Logout is reached only after the login check has passed. After it, the next request
            // finds no login and is sent to the login page.
            session.removeAttribute("login");
            session.invalidate();
            return mapping.findForward("configsetup.not_login");
        }

        // ログイン済みなら通す
        return new ActionForward(mapping.getInput());
    }
}
