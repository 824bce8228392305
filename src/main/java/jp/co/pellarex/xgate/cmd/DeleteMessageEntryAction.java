/*
 * Shows the confirmation page for deleting all messages in the open mailbox. Like the delete-all
 * action, it rejects a "folder" value that differs from the open box's name (ignoring case) and
 * calls checkCanDelete before showing anything. The page text is MAIL_ALLERASE when the trash box
 * is the one open, because delete-all skips the trash copy there, and MAIL_ALLDELETE otherwise.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;

/**
 * 選択中のメールボックスの全てのメールを削除する確認画面を表示する際に
 * 実行されるアクションです。
 */
public class DeleteMessageEntryAction extends AuthenticateStateCommandAction {

  @Override
  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException, CommandProcessException {
    XGateContext xgContext = XGateContext.getInstance(req);
    MailerContext context = xgContext.getMailerContext();

    String folder = getFolder(req);
    if (folder == null
        || !folder.equalsIgnoreCase(context.getMailbox().getName())) {
      throw new CommandProcessException
          ("DELETE_MAILBOX_ILLEGAL", getToppageCommandID());
    }

    checkCanDelete(xgContext);
    showAllDelete(req, res);
    return null;
  }
  /**
   * メッセージ一括削除確認ページを表示する際に使用されます。
   * @param req　HTTPサーブレットリクエストリクエスト
   * @param res　HTTPサーブレットレスポンス
   * @throws ServletException
   * @throws IOException
   */
  private void showAllDelete(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    HttpSession session = req.getSession();

    XGateContext terminal = XGateContext.getInstance(session);
    String msg = getResourceString(terminal, "MAIL_ALLDELETE");
    if (terminal.getMailerContext().isTrashSelected())
      msg = getResourceString(terminal, "MAIL_ALLERASE");

    // Placeholder pairs replaced in the msg_deleteall template: the message text, the trash box
    // display name from configuration, and the folder alias of the open box.
    String[][] tags = {
        {"%%msg%%", msg},
        {"%%trash%%", conf().getTrashDisplayName()},
        {"%%folder%%",
          getAliasIndex(terminal.getMailerContext())}
    };
    terminal.printPage(res, "msg_deleteall", tags);
  }
}
