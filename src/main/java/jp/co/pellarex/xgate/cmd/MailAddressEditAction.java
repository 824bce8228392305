/*
 * Shows the "mail_address_edit" JSP for one address by passing the request's id and adr values to
 * JspDispatcher as attributes, without reading the composing message.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.JspDispatcher;

/**
 * 宛先アドレス編集アクション
 */
public class MailAddressEditAction extends AuthenticateStateCommandAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    	throws ServletException, IOException {

        XGateContext xgContext = XGateContext.getInstance(req);
        // A missing id becomes 0 and is passed on as text without a range check.
        int id = Text.parseInt(req.getParameter("id"), 0);
        String adr = (String)req.getParameter("adr");

        // A missing adr becomes an empty string, so escapeText gets a value and the form starts
        // empty.
        if (adr == null) {
            adr = "";
        }
        Object[][] attrs = {
            {"id", Integer.toString(id)},
            {"adr", xgContext.getWriter().escapeText(adr)}
        };
        (new JspDispatcher(xgate())).dispatch(req, res, "mail_address_edit", attrs);

        return null;
    }

}
