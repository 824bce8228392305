/*
 * Renders the "mail_addressdelete" confirmation page for one recipient of the message being
 * composed. The recipient is picked by the 1-based "id" request parameter and by the session's
 * "cc_bcc" value, which selects the Cc, Bcc or To list. The address is escaped by the context
 * writer before it fills the %%adr%% tag, and the page is written here.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;

/**
 * 宛先アドレス削除確認アクション
 */
public class MailAddressDeleteConfirmAction extends AuthenticateStateCommandAction {
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws CommandProcessException, IOException {

        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        SimpleMessage mail = getComposingMessage(session);
        // The id is 1-based and each list is read at id - 1, so id 3 selects the third address of
        // the chosen list.
        int id = Text.parseInt(req.getParameter("id"), 0);

        // A zero or negative id, including the default 0 for a missing parameter, is rejected with
        // INVALID_ITEM and SMM before any list is read.
        if (0 >= id) {
            throw new CommandProcessException("INVALID_ITEM", "SMM");
        }

        // The value read from the session is written straight back, so the list chosen earlier
        // stays selected for the next command.
        String cc_bcc = (String)req.getSession().getAttribute("cc_bcc");
        req.getSession().setAttribute("cc_bcc",cc_bcc);

        // Any cc_bcc value other than "cc" or "bcc", including null, falls through to the To list.
        if("cc".equals(cc_bcc)){

            String[][] tags = {
                    {"%%id%%", Integer.toString(id)},
                    {"%%adr%%", xgContext.getWriter().escapeText(mail.getCcString(id - 1))}};
            xgContext.printPage(res, "mail_addressdelete", tags);
            
        }else if("bcc".equals(cc_bcc)){
            
            String[][] tags = {
                    {"%%id%%", Integer.toString(id)},
                    {"%%adr%%", xgContext.getWriter().escapeText(mail.getBccString(id - 1))}};
            xgContext.printPage(res, "mail_addressdelete", tags);
            
        }else{
  
            String[][] tags = {
                    {"%%id%%", Integer.toString(id)},
                    {"%%adr%%", xgContext.getWriter().escapeText(mail.getToString(id - 1))}};
            xgContext.printPage(res, "mail_addressdelete", tags);
        }
            
            
        // The page is already written to the response, so no next command name is returned.
        return null;
    }
}
