/*
 * Shows the confirmation page for deleting a single message. It reads the UID to delete, checks
 * that it can be deleted, and passes three values to the "confirm_msg_delete" JSP: the encoded
 * UID, the encoded UID of the following message (null when there is none), and the subject from
 * the message envelope.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.JspDispatcher;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;

/**
 * メッセージ削除確認画面を表示する際に実行されるアクションです。
 */
public class DeleteMessageConfirmAction extends AuthenticateStateCommandAction {
  @Override
  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, CommandProcessException,
      MessageNotFoundException, IOException {
    XGateContext xgContext = XGateContext.getInstance(req);
    MessageUid del = Utils.getUID(req);
    MailerContext context = xgContext.getMailerContext();
    // The next UID is looked up from the message to be deleted; a null result is passed on to the
    // page as null.
    MessageUid uid = context.getNextUid(del);

    checkCanDelete(del, xgContext);

    Object[][] attrs = {
      { "del", del.toEncodeString() },
      { "uid", uid == null ? null : uid.toEncodeString() },
      { "subject", context.getEnvelope(del).getSubject() }
    };
    new JspDispatcher(xgate()).dispatch
        (req, res, "confirm_msg_delete", attrs);
    return null;
  }

}
