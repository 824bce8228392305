/*
 * Shows the destination-mailbox choice page for copying or moving one message on non-PC terminals.
 * The entry command stored in the xgate.command attribute picks the prompt and the command the
 * page submits: COPY_MESSAGE for COPY_MESSAGE_ENTRY, and MOVE_MESSAGE for anything else. A move
 * out of a read-only mailbox raises an error that points back to the top page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailboxAliasList;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.Utils;

public class CopyMessageEntryImplAction extends AuthenticateStateCommandAction  {
    @Override
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    throws CommandProcessException, IOException {
        XGateContext xgContext = XGateContext.getInstance(req);
        String command = (String)req.getAttribute("xgate.command");

        // Without the attribute the request did not come through an entry command, so nothing is
        // written.
        if (command == null) return null;

        if (xgContext.isPC()) return "SHOW_SELECT_MESSAGE";

        copyMessageEntryAction(req, res, command);

        return null;
    }

    protected void copyMessageEntryAction(HttpServletRequest req, HttpServletResponse res, String command)
    throws IOException, CommandProcessException{
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        MessageUid uid = Utils.getUID(req);

        GateAccount account = xgContext.getAccount();
        MailerContext context = xgContext.getMailerContext();
        checkMessageExistance(uid, xgContext);
        // Only moves are blocked in a read-only mailbox, because only a move deletes from it;
        // copying is still allowed.
        if (command.equals("MOVE_MESSAGE_ENTRY") && context.isMailboxReadOnly()){
            throw new CommandProcessException("MAILBOX_READONLY", getToppageCommandID());
        }

        String mailbox = context.getMailbox().getDisplayName();
        String trash = context.getTrashName();
        // Uses the same numbering as the mailbox-switch page: 1 for the inbox, n + 2 for alias
        // index n, and alias count + 2 for the trash.
        int init = 1;
        if( mailbox != null && !mailbox.equalsIgnoreCase("inbox")){
            if( trash != null && mailbox.equalsIgnoreCase(trash)){
        	init = account.getAliasSize() + 2;
            }
            else{
        	int size = account.getAliasSize();
        	for(int n = 0; n < size; n++){
        	    String key = account.getAliasName(n);
        	    if( key != null && key.equalsIgnoreCase(mailbox) ) init = n + 2;
        	}
            }
        }

        int page = Text.parseInt(req.getParameter("page"), 0);
        // The stored path would otherwise prefix the mailbox chosen on this page when the copy
        // command runs.
        session.removeAttribute("MailboxPath");

        String alias = new MailboxAliasList(xgate()).getDisplayPage(xgContext, uid, page);

        String[][] tags = {
    	    { "%%msg%%", command.equals("COPY_MESSAGE_ENTRY") ?
	    		    getResourceString(xgContext,"MAIL_CHOICE_COPY") :
			    getResourceString(xgContext,"MAIL_CHOICE_MOVE") },
		    { "%%show_alias%%", alias },
		    { "%%pagecmd%%", command },
		    { "%%cmd%%", command.equals("COPY_MESSAGE_ENTRY") ? "COPY_MESSAGE" : "MOVE_MESSAGE" },
		    { "%%uid%%", uid.toEncodeString() },
		    { "%%init%%", Integer.toString(init) }};

        xgContext.printPage(res, "alias", tags);
    }
}
