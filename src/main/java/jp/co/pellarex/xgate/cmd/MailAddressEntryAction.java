/*
 * Chooses the next step for adding a To address from the numeric "disp" parameter. A value of 1
 * shows the edit form directly and 2 hands over to the address book. A value of 3 goes to the
 * address book list when LDAP is in use, and any other value returns to the address input choice.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.JspDispatcher;

/**
 * 宛先アドレス編集アクション
 */
public class MailAddressEntryAction extends AuthenticateStateCommandAction {
    /**
     * Ceiling on To recipients, checked before any disp value is handled.
     */
    public static final int MAX_SENDTO = 10;

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    	throws ServletException, IOException, CommandProcessException {

        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        SimpleMessage mail = getComposingMessage(session);

        // With ten or more To addresses, every disp choice is refused with SENDTO_OVERFLOW; Cc and
        // Bcc sizes are not counted here.
        if (mail.getToSize() >= MAX_SENDTO) {
            throw new CommandProcessException("SENDTO_OVERFLOW", "SMM");
        }

        int id = Text.parseInt(req.getParameter("id"), 0);

        switch (Text.parseInt(req.getParameter("disp"), 0)){
        case 1:
            String adr = (String)req.getParameter("adr");

            if (adr == null) {
                adr = "";
            }
            Object[][] attrs = {
                {"id", Integer.toString(id)},
                {"adr", xgContext.getWriter().escapeText(adr)}
            };
            (new JspDispatcher(xgate())).dispatch(req, res, "mail_address_edit", attrs);

            return null;

        case 2:
            // Carries the page parameter forward as a request attribute for SHOW_ADDRESSBOOK.
            req.setAttribute("page", req.getParameter("page"));
            return "SHOW_ADDRESSBOOK";

        case 3:
            if (xgate().isUseLdap()) {
                return "MAIL_ADDRESSBOOK_LIST";
            }

            // Without LDAP, disp 3 leaves the switch and the method returns null without writing a
            // page.
            break;

        default:
            return "SELECT_MAILADDRESS_INPUT";
        }

        return null;
    }

}
