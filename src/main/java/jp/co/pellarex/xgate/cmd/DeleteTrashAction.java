/*
 * Empties the trash of the signed-in mail account by deleting the trash mailbox and creating it
 * again under the same name. PC terminals then get the mailbox list drawn again, with the mailbox
 * that was open before selected again. Other terminals get an information page that leads to the
 * top page. An empty trash name stops the command before anything is deleted: PC terminals see an
 * error page, and other terminals get a thrown CommandProcessException.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.MailboxListPageHelper;

/**
 * ゴミ箱を空にするコマンド.
 * 
 */

public class DeleteTrashAction extends AuthenticateStateCommandAction {
    public DeleteTrashAction() {
        super();
    }

    public String executeImpl(HttpServletRequest req,
            HttpServletResponse res) throws IOException, CommandProcessException {
        XGateContext xgContext = XGateContext.getInstance(req);
        MailerContext context =  xgContext.getMailerContext(); 

        if (xgContext.isPC()) {
            // Read before the delete so that changeMailbox can reopen the same mailbox afterwards.
            String openBox = context.getMailbox().getName();
            
            // ゴミ箱の削除
            String trash = context.getTrashName();
            if (Text.isEmpty(trash)) {
                xgContext.showErrorID(res, "NO_TRASH", "SHOW_MAILBOX_LIST", 310);
                return null;
            }
    
            // The trash is recreated only when the delete reports success; if the delete fails, no
            // mailbox is created.
            if (context.deleteMailbox(trash)) {
                context.createMailbox(trash);
            }
  
            changeMailbox(openBox, xgContext.getMailerContext());
            // メールボックス表示
            new MailboxListPageHelper(xgate()).showMailboxList(req, res, req.getParameter("open_mailbox"), "CHANGE_MAILBOX", null, 0, true);

        } else {
            // ゴミ箱の削除
            String trash = context.getTrashName();
            if (Text.isEmpty(trash)) {
                throw new CommandProcessException("NO_TRASH", getToppageCommandID());
            }
    
            if (context.deleteMailbox(trash)) {
                context.createMailbox(trash);
            }
    
            // ゴミ箱を空にしました。
            xgContext.showInformationID(res, "DELETE_MAILBOX", getToppageCommandID());
        }
        return null;
    }
}
