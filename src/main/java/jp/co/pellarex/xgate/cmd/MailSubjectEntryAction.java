/*
 * Shows the subject entry form for the message being composed in the session. The current subject
 * is passed through Text.escapeHtmlText into %%sub%%, and the form method comes from the terminal
 * context, before the mail_subject template is printed to the response.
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
 * メール件名編集アクション
 * 
 * 
 */
public class MailSubjectEntryAction extends AuthenticateStateCommandAction {

    /**
     * @see jp.co.pellarex.xgate.cmd.CommandAction#executeImpl(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws CommandProcessException, IOException {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        SimpleMessage mail = getComposingMessage(session);
        String[][] tags = {
            {"%%sub%%", Text.escapeHtmlText(mail.getSubject())},              //$1$NON-NLS-1$ //$1$NON-NLS-2$

                {"%%method%%", xgContext.getHttpFormMethod()}
        };

        xgContext.printPage(res, "mail_subject", tags);

        return null;
    }

}
