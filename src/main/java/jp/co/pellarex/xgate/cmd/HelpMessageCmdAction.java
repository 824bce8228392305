/*
 * Prints the command menu for a single message. The "next" entry appears only when a further
 * message exists in the current list order, and "delete" is hidden while the mailbox shown is the
 * trash. POP sessions use the POP version of the template.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.Utils;

public class HelpMessageCmdAction extends AuthenticateStateCommandAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        XGateContext xgContext = XGateContext.getInstance(req);
        MessageUid uid = Utils.getUID(req);
        String mailbox = xgContext.getMailerContext().getMailbox().getDisplayName();
        // A missing display name becomes empty, so the trash comparison below always has a string
        // to compare.
        if (mailbox == null) {
            mailbox = "";
        }

        MessageUid next_uid = null;
        // When the list shows newer messages first, the next message in display order is the
        // previous UID in the mailbox.
        if (xgContext.getAccount().isShowMessageListNewer()) {
            next_uid = xgContext.getMailerContext().getPrevUid(uid);
        }
        else {
            next_uid = xgContext.getMailerContext().getNextUid(uid);
        }

        // %%next_uid%% takes the raw "next" request parameter. The computed next_uid only decides
        // whether the next menu item appears.
        String[][] tags = {{"%%menu_next%%", next_uid == null ? "" : xgContext.getIncludeTemplateString("message_cmd_next")},
            {"%%menu_delete%%", mailbox.equalsIgnoreCase(conf().getTrashDisplayName()) ? "" : xgContext.getIncludeTemplateString("message_cmd_delete")}, {"%%uid%%", uid.toEncodeString()}, {"%%next_uid%%", req.getParameter("next")}};

        String template = xgContext.isUsePop() ? GateWriter.getPopTemplatename("message_cmd") : "message_cmd";
        xgContext.printPage(res, template, tags);

        return null;
    }
}
