/*
 * Shows the confirmation page for purging one message, identified by the uid in the request.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;

public class SelectPurgeMessageAction extends AuthenticateStateCommandAction {
  static int _maxSendSubjectLength = 100;

  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, CommandProcessException, MessageNotFoundException, IOException
  {
	  HttpSession session = req.getSession();
    XGateContext terminal = XGateContext.getInstance(session);
    MessageUid uid = Utils.getUID(req);
    // Checking deletion rights here means a message that cannot be deleted never gets a
    // confirmation page.
    checkCanDelete(uid, terminal);

    // The trash display name and the encoded uid are filled into the purge_select template.
    String[][] tags ={
          {"%%trash%%", conf().getTrashDisplayName()},
          {"%%uid%%", uid.toEncodeString()}};
    terminal.printPage(res, "purge_select", tags);
    return null;
  }
}
