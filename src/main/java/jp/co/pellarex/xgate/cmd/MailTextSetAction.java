/*
 * Stores the body text from the text parameter on the message being composed and, if it passes the
 * checks, shows the compose form again. A failed character check throws ILLEGAL_CHAR. A body over
 * the configured send size shows an error page that leads back to the MTE body editor for the same
 * message uid.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;
import jp.co.pellarex.xgate.util.Utils;

/**
 * メール本文設定アクション
 * 
 * 
 */
public class MailTextSetAction extends AuthenticateStateCommandAction {

    /** @see jp.co.pellarex.xgate.cmd.CommandAction#executeImpl(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws CommandProcessException, IOException {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        GateWriter writer = xgContext.getWriter();
        MessageUid uid = Utils.getUID(req);
        SimpleMessage mail = getComposingMessage(session);
        String text = req.getParameter("text");  //$1$NON-NLS-1$
        // The text is set before either check, so the message keeps the submitted body even when
        // an error follows.
        mail.setMessage(text);
        // Thrown when Text.containControlCode returns false, with MTE as the target so the user
        // lands back on the body editor.
        if (! Text.containControlCode(text)) {
            throw new CommandProcessException("ILLEGAL_CHAR",  //$1$NON-NLS-1$
                                              "MTE");  //$1$NON-NLS-1$
        }

        // The maximum from conf() is both the limit for validateMessageText and the number filled
        // into %%maxsend%% in the SENDTEXT_OVERFLOW message.
        if (!mail.validateMessageText(conf().getMaxSendMessageSize())) {
            String[][] tags = {
            	{ "%%maxsend%%", new Integer(conf().getMaxSendMessageSize()).toString()},              //$1$NON-NLS-1$ //$1$NON-NLS-2$
            };

            String error_msg = xgContext.replaceString(getResourceString(xgContext, "SENDTEXT_OVERFLOW"), tags); //$1$NON-NLS-1$ //$1$NON-NLS-2$
            
            // The error page links back to MTE with the uid read from the request.
            xgContext.showError(
            	res,
                error_msg,
                writer.getMessageDest("MTE", uid)); //$1$NON-NLS-1$
        } else {
            new ComposeMessageFormPage(xgate()).show(mail, req, res);
        }
        return null;
    }
}
