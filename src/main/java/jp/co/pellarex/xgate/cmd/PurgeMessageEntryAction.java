/*
 * Shows the confirmation page for deleting all messages in a folder. It first requires that the
 * requested folder matches the open mailbox.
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
import jp.co.pellarex.xgate.web.MailboxTreeItem;

/**
 * フォルダの全メッセージ削除の確認ページを表示する
 */
public class PurgeMessageEntryAction extends AuthenticateStateCommandAction {
    
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException, CommandProcessException {
        
        XGateContext xgContext = XGateContext.getInstance(req);
        MailerContext context = xgContext.getMailerContext();
        MessageUid uid = Utils.getUID(req);
        String folder = getFolder(req);

        // The same folder check as the bulk delete itself, so a mismatched folder never reaches
        // the confirmation page.
        if(folder==null || !folder.equalsIgnoreCase(context.getMailbox().getName())) {
            throw new CommandProcessException("DELETE_MAILBOX_ILLEGAL", getToppageCommandID());    
        }
      
        // The folder tag carries getAliasIndex(context) rather than the folder name.
        String[][] tags = {
            {"%%uid%%", uid.toEncodeString()},
            {"%%folder%%",getAliasIndex(context)},
        };
        xgContext.printPage(res,"purge_allconfirm",tags);
        return null;
    }
}
