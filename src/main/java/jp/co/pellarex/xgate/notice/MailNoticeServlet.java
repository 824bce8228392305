/*
 * Servlet whose init builds the resource manager and launches the incoming-mail notice service; it
 * handles no requests itself.
 */
package jp.co.pellarex.xgate.notice;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.servlet.GateServlet;

/**
 * 着信通知サービス起動用サーブレット
 *
 */
 public class MailNoticeServlet extends GateServlet {

    /* (non-Javadoc)
     * @see javax.servlet.Servlet#init()
     */
    public void init() throws ServletException {
        super.init();
        XGateResourceManager mailNotice = new XGateResourceManager();
        mailNotice.init(getServletContext());
        mailNotice.getNoticeConfPath();
        // For 着信通知サービス
        new MailNotice().exec(this, mailNotice);
    }

    public MailNoticeServlet() {
    }

    /* (non-Javadoc)
     * @see jp.co.pellarex.xgate.servlet.GateServlet#serviceImpl(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void serviceImpl (HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        // Every request is answered with HTTP 500, because the servlet exists only for its init.
        res.sendError(500);

    }
}
