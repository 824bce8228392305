/*
 * Builds request attributes for the RADIUS authentication entry page and forwards to a JSP that
 * renders it. It extends CommandAction rather than the authenticated base class.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGateContext;

/**
 * <P>RADIUS認証の入力ページを表示するアクション。</P>
 */
public class RadiusEntryHdmlAction extends CommandAction {
    
    public RadiusEntryHdmlAction(){
        super();
    }
        
    /**
     * 処理の実行
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        
        XGateContext xgContext = getXGateContext(req,res);
        // The servlet URI goes through encodeURL so a session ID can be carried in the URL when
        // needed.
        req.setAttribute("servlet",res.encodeURL(req.getRequestURI()));
        req.setAttribute("term",xgContext.getTypename());
        req.setAttribute("lang",xgContext.getLocale());
        req.setAttribute("productName",conf().getApplicationName());
        // isKeycode is the negation of keycode-less mode.
        req.setAttribute("isKeycode",new Boolean(! conf().isKeycodeLessMode()));
        req.setAttribute("link_page", req.getParameter("link_page"));
        req.setAttribute("subno",req.getParameter("subno"));

        RequestDispatcher dispatcher =
            getServletContext().getRequestDispatcher("/WEB-INF/pages/mobile/radius_entry_hdml.jsp");
        // The forward writes the response, so null is returned and no further command runs.
        dispatcher.forward(req, res);
        return null;
    }
}
