/*
 * Shows the confirmation page for purging all messages in a folder, after checking that the
 * request targets the folder currently selected.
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

public class SelectPurgeAllmessageAction extends AuthenticateStateCommandAction {
  static int _maxSendSubjectLength = 100;

  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
  throws CommandProcessException, IOException
  {
    XGateContext xgContext = XGateContext.getInstance(req);
    MessageUid uid = Utils.getUID(req);
    MailerContext context = xgContext.getMailerContext();
    String folder = getFolder(req);
    // A null folder, or one whose name differs (ignoring case) from the selected mailbox, raises
    // DELETE_MAILBOX_ILLEGAL with the top page as the way back.
    if(!(folder !=null && folder.equalsIgnoreCase(context.getMailbox().getName())))
      throw new CommandProcessException("DELETE_MAILBOX_ILLEGAL", getToppageCommandID());
    // Deletion rights are checked before the page is shown, so a refused purge never reaches the
    // confirmation page.
    checkCanDelete(uid, xgContext);

    // The uid is re-encoded into the page so that the confirming request can pass it back.
    String[][] tags ={
            {"%%trash%%",conf().getTrashDisplayName()},
            {"%%uid%%",uid.toEncodeString()},
            {"%%folder%%", getAliasIndex(context)}};
    xgContext.printPage(res, "purge_allselect", tags);
    return null;
  }
}
