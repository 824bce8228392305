/*
 * Logs an address into the configsetup screens. The caller must first be allowed by the access
 * control list under the "config" entry, and must then pass the system password check. On success,
 * the session stores the remote address under "login", and the other configsetup actions compare
 * that value with each request's address. Any failure saves a global error message and returns to
 * the input page.
 */
package jp.co.pellarex.xgate.configsetup.action;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.ACLBadFormatException;
import jp.co.pellarex.net.AccessControlList;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.configsetup.form.LoginForm;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * configsetupログイン
 */
public class LoginAction extends Action {

    /**
     * ログイン処理
     * IPとパスワードがあっていればログイン
     * @param mapping mapping
     * @param form form
     * @param request request
     * @param response response
     * @return ActionForward ログインできればしてる画面へ，できなければログイン画面ほやほや
     * @throws IOException IOエラー
     * @throws ACLBadFormatException ACLフォーマットが壊れてエラー
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ACLBadFormatException {

        LoginForm loginForm = (LoginForm) form;
        XGateConfig conf = XGateConfig.getInstanse(getServlet().getServletContext());
        XGateResourceManager mgr = XGateResourceManager.getInstance(getServlet());
        File file = new File(mgr.getACLFilePath());
        AccessControlList acl;
        // Without an ACL file, the list comes from the no-argument constructor, and that list's
        // own defaults decide the check below.
        if (file.exists()) {
            acl = new AccessControlList(mgr.getACLFilePath());
        } else {
            acl = new AccessControlList();
        }
        boolean isAllow = false;

        try {
            isAllow = acl.isAllow("config", request.getRemoteAddr());
        } catch (UnknownHostException e) {
            isAllow = false;
        }
        if (!isAllow) {
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionMessage("errors.access_denied"));
            saveErrors(request, errors);
            return new ActionForward(mapping.getInput());
        }

        // The password is tested only for addresses that passed the list check, and each failure
        // has its own message key.
        if (!conf.testSystemPassword(loginForm.getPassword())) {
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionMessage("errors.bad_passwd"));
            saveErrors(request, errors);
            return new ActionForward(mapping.getInput());
        }

        HttpSession session = request.getSession();
        session.setAttribute("login", request.getRemoteAddr());
        // 10 * 60 = 600 seconds, so the login lapses after ten minutes without a request.
        session.setMaxInactiveInterval(10 * 60);

        return mapping.findForward("OK");
    }
}
