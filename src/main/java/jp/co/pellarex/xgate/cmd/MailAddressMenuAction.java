/*
 * Shows the "mail_addressmenu" page for one recipient. The list is taken from the session's cc_bcc
 * value and the 1-based id from the request, and the address is escaped before it fills %%adr%%.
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

/**
 * 宛先アドレスメニューアクション
 */
public class MailAddressMenuAction extends AuthenticateStateCommandAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException, CommandProcessException {

        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        // The session value is written back unchanged, so the chosen list stays selected for the
        // command reached from this menu.
        String cc_bcc = (String)req.getSession().getAttribute("cc_bcc");
        req.getSession().setAttribute("cc_bcc",cc_bcc);
        SimpleMessage mail = getComposingMessage(session);
        // id 1 maps to index 0 in getMailAddressString.
        int id = Text.parseInt(req.getParameter("id"), 0);

        String[][] tags = {
                {"%%id%%", Integer.toString(id)},
                {"%%adr%%", xgContext.getWriter().escapeText(getMailAddressString(mail, id, cc_bcc))}
        };
        xgContext.printPage(res, "mail_addressmenu", tags);

        return null;
    }

    /**
     * Reads the Cc or Bcc list when cc_bcc names it and the To list for any other value, including
     * null; id is 1-based, so the lookup uses id - 1.
     */
    private String getMailAddressString(SimpleMessage mail, int id, String cc_bcc) {
        if("cc".equals(cc_bcc)){
            return mail.getCcString(id - 1);
        } else if("bcc".equals(cc_bcc)){
            return mail.getBccString(id - 1);
        } else {
            return mail.getToString(id - 1);
        }
    }
}
