/*
 * Shows the confirmation page that comes before emptying the trash. The trash name is only checked
 * for being non-empty. The page's %%trash%% placeholder is filled with the configured display
 * name, not the mailbox name, and null is returned once the page is printed.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;

/**
 * ゴミ箱を空にする確認画面を表示するコマンド.
 * 
 */

public class DeleteTrashEntryAction extends AuthenticateStateCommandAction {
    public DeleteTrashEntryAction() {
        super();
    }

    public String executeImpl(HttpServletRequest req,
            HttpServletResponse res) throws IOException, CommandProcessException {
        XGateContext xgContext = XGateContext.getInstance(req);
        MailerContext context =  xgContext.getMailerContext(); 

        // ゴミ箱の存在確認
        String trash = context.getTrashName();
        if (Text.isEmpty(trash)) {
            throw new CommandProcessException("NO_TRASH", getToppageCommandID());
        }

        String[][] tags = new String[][] {
                { "%%trash%%", conf().getTrashDisplayName()},
        };
        xgContext.printPage(res, "trash_delete", tags);

        return null;
    }
}
