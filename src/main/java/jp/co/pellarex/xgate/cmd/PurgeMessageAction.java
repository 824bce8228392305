/*
 * Deletes the single message identified by the request's UID after checking deletion rights, then
 * reselects the mailbox and returns to the title list.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.Utils;

/**
 * 選択したメッセージを削除（Expunge）する
 */
public class PurgeMessageAction extends AuthenticateStateCommandAction {
    
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException, CommandProcessException {
        
        XGateContext xgContext = XGateContext.getInstance(req);

        MessageUid uid = Utils.getUID(req);
        MailerContext context = xgContext.getMailerContext();
        // 自分が削除可能か再チェック
        checkCanDelete(uid, xgContext);
        // A failed delete raises MAIL_DEL_ERROR aimed at the top-page command. In that case the
        // mailbox is not reselected.
        if (! context.deleteMessage(uid)) {
            throw new CommandProcessException("MAIL_DEL_ERROR", getToppageCommandID());    
        }
        // If a mailbox is open it is closed without expunge before select() runs again, so the
        // title list is read from a fresh selection.
        if(context.isSelected()) {
            context.closeMailboxNoExpunge();            
        }
        context.select();
        return "SHOW_TITLE";            
    }
    
}
