/*
 * Deletes every message in the currently open mailbox. The "folder" request value must equal the
 * open box's name, ignoring case; otherwise CommandProcessException leads to the top page. The
 * UIDs are copied to trash in one call, unless no trash is configured or the trash box itself is
 * open, with one create-and-retry, and are then deleted in one call. An empty box skips all
 * mailbox operations, and SELECT_INBOX runs next.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;

/**
 * 選択中のメールボックスの全てのメールを削除する際に実行されるアクションです。
 */
public class DeleteMessageAllAction extends AuthenticateStateCommandAction {
  @Override
  public String executeImpl(HttpServletRequest req,
      HttpServletResponse res) throws CommandProcessException {
    XGateContext xgContext = XGateContext.getInstance(req);
    MailerContext context = xgContext.getMailerContext();

    String folder = getFolder(req);
    if (folder == null
        || !folder.equalsIgnoreCase(context.getMailbox().getName())) {
      throw new CommandProcessException
          ("DELETE_MAILBOX_ILLEGAL", getToppageCommandID());
    }

    checkCanDelete(xgContext);
    MessageUid[] uids = context.getMessageUids();
    String trash = context.getTrashName();

    if (uids != null && uids.length > 0) {
      if (trash != null && !context.isTrashSelected()) {
        // ゴミ箱指定あり
        boolean berror = true;
        // 失敗したらゴミ箱を作成して１回リトライする
        for (int n = 0; n < 2; n++) {
          if (context.copyMessage(uids, trash)) {
            berror = false;
            break;
          }
          if (n == 0) {
            context.createMailbox(trash);
          }
        }

        if (berror) {
          throw new CommandProcessException("MAIL_DEL_ERROR",
              getToppageCommandID());
        }
      }
      if (!context.deleteMessage(uids)){
        throw new CommandProcessException("MAIL_DEL_ERROR",
            getToppageCommandID());
      }
    }
    return "SELECT_INBOX";
  }
}
