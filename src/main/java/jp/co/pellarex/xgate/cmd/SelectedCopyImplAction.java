/*
 * Copies or moves the selected messages into a chosen mailbox. The uids come from the session
 * attribute SELECTED_UIDS and the target from the "mailbox" parameter. Afterwards the current
 * mailbox is reselected so the title list reflects the changes.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.web.MailboxTreeItem;

public class SelectedCopyImplAction extends AuthenticateStateCommandAction {

  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
	  HttpSession session = req.getSession();
    XGateContext terminal = XGateContext.getInstance(session);
    MailerContext context = terminal.getMailerContext();
    terminal.getWriter();
    // Runs only when a preceding action set "xgate.command"; reaching this directly returns null.
    String command = (String)req.getAttribute("xgate.command");
    if (command == null)
      return null;

    String[] uids = (String[])session.getAttribute("SELECTED_UIDS");
    String mailbox = MailboxTreeItem.decode(req.getParameter("mailbox"));
    if (uids == null || uids.length == 0) {
      terminal.showErrorID(res, "NO_SELECTED");
      return null;
    }
    if (Text.isEmpty(mailbox)) {
      terminal.showErrorID(res, "MAIL_ALIAS_ERROR");
      return null;
    }
    StringBuffer sb = new StringBuffer();
    // Only the commands MOVE_MESSAGE and SELECTED_MOVE delete the source; any other command
    // copies. A failure is recorded for that uid and the loop goes on to the next one.
    for (int i = 0; i < uids.length; i++) {
      MessageUid copyuid = new MessageUid(uids[i]);
      moveMessage(copyuid, mailbox, terminal,
          command.equals("MOVE_MESSAGE") || command.equals("SELECTED_MOVE"), sb);
    }
    // If any uid failed, the collected messages are shown together with a link to the ST command,
    // and the mailbox is not reselected.
    if (sb.length() > 0) {
      terminal.showError(res, sb.toString(), new XGateCommand("ST"));
      return null;
    }

    // Closing without expunging and then reselecting reloads the mailbox, so the listing reflects
    // the copies and moves.
    if (context.isSelected())
      context.closeMailboxNoExpunge();
    context.select();
    return "SHOW_TITLE";
  }

  /**
   * Appends an error only when the copy fails, in which case the original is left in place.
   */
  private void moveMessage(MessageUid uid, String folder, 
      XGateContext terminal, boolean isMove, StringBuffer sb)
  {
    if (!terminal.getMailerContext().copyMessage(uid, folder)) {
    	sb.append(new StringBuffer(String.valueOf(getResourceString(terminal, "PROCESS_ERROR")))
    			  .append("[uid=").append(uid.toString()).append(" folder=").append(folder).append("]").toString());
      return;
    }
    // The source is deleted only after a successful copy, so a failed move never loses the
    // message.
    if (isMove)
      terminal.getMailerContext().deleteMessage(uid);
  }
}
