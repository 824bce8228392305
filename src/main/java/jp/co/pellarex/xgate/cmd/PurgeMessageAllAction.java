/*
 * Deletes every message in the current mailbox once the requested folder matches it and deletion
 * is permitted, then goes to SELECT_INBOX.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;

/**
 * フォルダの全メッセージを削除する
 */
public class PurgeMessageAllAction extends AuthenticateStateCommandAction {

    static int _maxSendSubjectLength = 100;
    
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws CommandProcessException, IOException {
        XGateContext xgContext = XGateContext.getInstance(req);
        MailerContext context = xgContext.getMailerContext();
        String folder = getFolder(req);
        // A missing folder, or one whose name differs from the open mailbox ignoring case, is
        // refused before any deletion check.
        if(folder==null || !folder.equalsIgnoreCase(context.getMailbox().getName())) {
            throw new CommandProcessException("DELETE_MAILBOX_ILLEGAL", getToppageCommandID());    
        }
        checkCanDelete(xgContext);
        // A failed bulk delete raises MAIL_DEL_ERROR pointing back to the top-page command.
        if(! context.deleteAllMessage()) {
            throw new CommandProcessException("MAIL_DEL_ERROR", getToppageCommandID());                
        }
        return "SELECT_INBOX";
    }

}
