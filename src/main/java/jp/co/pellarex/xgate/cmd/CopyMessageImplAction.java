/*
 * Copies or moves messages to another mailbox, moving when xgate.command is MOVE_MESSAGE and
 * copying otherwise. A move is a copy followed by deleting the source, and the delete happens only
 * after the copy succeeds. PC terminals send encoded uids under select plus one encoded mailbox
 * name, and afterwards the mailbox that was open is reopened. Other terminals handle a single
 * message, with the destination given either as an alias resolved through the alias list or as a
 * mailbox name prefixed by the session path. Each outcome is reported through an error or
 * information page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailboxAliasList;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.MailboxTreeItem;

public class CopyMessageImplAction extends AuthenticateStateCommandAction  {
    @Override
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    throws CommandProcessException, IOException {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        MessageUid uid = Utils.getUID(req);
        
        MailerContext context = xgContext.getMailerContext();
        GateWriter writer = xgContext.getWriter();
        String command = (String)req.getAttribute("xgate.command");

        if (command == null) return null;

        if (xgContext.isPC()){
            // A move deletes from the source, so it is refused when the open mailbox is read-only.
            if(command.equals("MOVE_MESSAGE") && context.isMailboxReadOnly()){
                xgContext.showError(res, getResourceString(xgContext, "MAILBOX_READONLY"),
                    writer.getMessageDest("SHOW_TITLE"), 300);
                return null;
            }

            // The open mailbox is remembered before copying so it can be reopened once the batch
            // is done.
            String openMailbox = context.getMailbox().getName();
            String[] uids = req.getParameterValues("select");
            // With no selection the loop does nothing and no message is touched.
            if (uids == null) uids = new String[0];
            String alias = MailboxTreeItem.decode(req.getParameter("mailbox"));

            StringBuffer sb = new StringBuffer();
            for (int i = 0;i < uids.length; i++) {
                MessageUid selectUid = MessageUid.createFromEncodeString(uids[i]);

                Integer flags = context.getMessageFlags(selectUid);
                // A missing flag value or the lowest bit set stops the batch with MAIL_NOBODY.
                // Messages earlier in the list have already been copied or moved by then.
                if(flags == null || (flags.intValue() & 1) > 0){
                    xgContext.showError(res,
                	    getResourceString(xgContext, "MAIL_NOBODY"),
                	    writer.getMessageDest("SHOW_TITLE"), 100);
                    return null;
                }

                // The destination is checked inside the loop, so an empty one is reported only
                // when at least one message is selected.
                if( Text.isEmpty(alias) ){
                    xgContext.showError(res, getResourceString(xgContext, "MAIL_ALIAS_ERROR"),
                        writer.getMessageDest("SHOW_TITLE"), 302);
                    return null;
                }

                moveMessagePC(res, selectUid, alias, xgContext,
                    command.equals("MOVE_MESSAGE"), writer, sb);
            }
            // The title list is shown only when reopening the original mailbox succeeds, and an
            // empty Delim attribute is dropped first.
            if(changeMailbox(openMailbox, xgContext.getMailerContext())){
                if (Text.isEmpty((String)session.getAttribute("Delim"))){
                    session.removeAttribute("Delim");
                }
                return "SHOW_TITLE";
            }
            return null;
        }

        checkUid(uid);

        if(command.equals("MOVE_MESSAGE") && context.isMailboxReadOnly()){
            xgContext.showError(res, getResourceString(xgContext, "MAILBOX_READONLY"),
                new XGateCommand("ST"));
            return null;
        }

        // This is the same flag test as the PC branch, but it reports through an information page
        // linked back to the message.
        Integer flags = context.getMessageFlags(uid);
        if(flags == null || (flags.intValue() & 1) > 0){
            xgContext.showInformation(res, getResourceString(xgContext, "MAIL_NOBODY"),
        	writer.getMessageDest("ST", uid));
            return null;
        }

        String trash = context.getTrashName();
        String alias=req.getParameter("alias");
        if(! Text.isEmpty(alias)){
            // Inbox and trash are passed on as names directly. Other aliases are resolved to a
            // Mailbox, and an unknown alias ends the request with no page written.
            if(alias.equalsIgnoreCase("inbox") || alias.equalsIgnoreCase(trash)){
        	moveMessage(res, uid, alias, xgContext, command.equals("MOVE_MESSAGE"), writer);
        	return null;
            }

            Mailbox mbox = new MailboxAliasList(xgate()).getMailboxFromAlias(alias, context);
            if(mbox == null) return null;

            moveMessage(res, uid, mbox.toString(), xgContext, command.equals("MOVE_MESSAGE"), writer);
        }
        else{
            String mailbox = MailboxTreeItem.decode(req.getParameter("mailbox"));
            // The path is read once and removed, so it prefixes only this selection. With path
            // parent/ and mailbox child, the target is parent/child.
            String path = (String)session.getAttribute("MailboxPath");
            session.removeAttribute("MailboxPath");
            if(mailbox != null && mailbox.length() > 0){
                if (!Text.isEmpty(path)){
                    mailbox = new StringBuffer(path).append(mailbox).toString();
                }
                moveMessage(res, uid, mailbox, xgContext, command.equals("MOVE_MESSAGE"), writer);
            }
            else{
                xgContext.showError(res, getResourceString(xgContext, "MAIL_COPY_ERROR"), new XGateCommand("ST"));
            }
        }
        return null;
    }

    /**
     * Used for PC batches: a failed copy appends a note to sb instead of writing a page, so the
     * remaining messages are still processed.
     */
    private void moveMessagePC(HttpServletResponse res, MessageUid uid, String folder,
    XGateContext xgContext, boolean isMove, GateWriter writer, StringBuffer sb) {
        if(! xgContext.getMailerContext().copyMessage(uid, folder) ){
            sb.append(new StringBuffer(String.valueOf(getResourceString(xgContext, "PROCESS_ERROR")))
            	.append("[uid=")
            	.append( uid.toString() )
            	.append(" folder=")
            	.append(folder)
            	.append("]")
            	.toString());
            return;
        }
        if( isMove ) xgContext.getMailerContext().deleteMessage(uid);
    }

    /**
     * Used for a single message: exactly one information page is written, linked to ST, reporting
     * the failure, a finished copy or a finished move. Returns whether the copy worked.
     */
    private boolean moveMessage(HttpServletResponse res, MessageUid uid, String folder,
    XGateContext terminal, boolean bmove, GateWriter writer) throws IOException {
        String dest = writer.getMessageDest("ST");
        if(! terminal.getMailerContext().copyMessage(uid, folder) ){
            terminal.showInformation(res,
        	    new StringBuffer(String.valueOf(getResourceString(terminal,"PROCESS_ERROR")))
        	    .append("[uid=")
        	    .append(uid.toString())
        	    .append(" folder=")
        	    .append(folder)
        	    .append("]")
        	    .toString(),dest);
            return false;
        }
        if( !bmove ){
            terminal.showInformation(res, getResourceString(terminal, "MAIL_COPY_FINISH"), dest);
        }else{
            terminal.getMailerContext().deleteMessage(uid);
            terminal.showInformation(res, getResourceString(terminal, "MAIL_MOVE_FINISH"), dest);
        }

        return true;
    }
}
