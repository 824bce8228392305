/*
 * Deletes the messages whose encoded uids arrive in the "uids" parameters, first copying each to
 * the trash unless the trash itself is selected or no trash name is set. The first error stops the
 * loop and shows MAIL_DEL_ERROR; otherwise the mailbox is reselected and the title list follows.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;

public class SelectedDeleteAction extends AuthenticateStateCommandAction {

  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
	  HttpSession session = req.getSession();
    XGateContext terminal = XGateContext.getInstance(session);
    MailerContext context = terminal.getMailerContext();
    boolean berror = false;

    String[] uids = req.getParameterValues("uids");
    if (uids == null || uids.length == 0) {
      terminal.showErrorID(res, "NO_SELECTED");
      return null;
    }
    String trash = context.getTrashName();
    // Stopping at the first error means messages after a failed one are left untouched.
    for (int i = 0; !berror && i < uids.length; i++) 
    {
      MessageUid deluid = MessageUid.createFromEncodeString(uids[i]);
      // Messages in the trash, or with no trash configured, are deleted directly without a copy.
      if (trash != null && !context.isTrashSelected())
      {
        // move to Trash
        berror = true; // assume error
        // The copy is tried at most twice. For example, if the trash folder does not exist, the
        // first copy fails, the folder is created and the second copy is tried.
        for (int n = 0; n < 2; n++)
        {
          if (context.copyMessage(deluid, trash))
          {
            berror = false; // no error found.
            break;
          }
          if (n == 0)
            context.createMailbox(trash);
        }
      }
      // A message is deleted only after its trash copy succeeded, so a failed copy keeps the
      // original.
      if (!berror && !context.deleteMessage(deluid))
        berror = true;
    }
    if (berror)
    {
      terminal.showErrorID(res, "MAIL_DEL_ERROR", "ST");
      return null;
    }
    if (context.isSelected())
      context.closeMailboxNoExpunge();
    context.select();
    return "SHOW_TITLE";
  }
}
