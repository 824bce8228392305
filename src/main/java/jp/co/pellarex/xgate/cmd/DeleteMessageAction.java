/*
 * Deletes one message, with one flow for PC terminals and another for all other terminals. Unless
 * the account uses POP (and, on non-PC terminals, unless it deletes immediately), the message is
 * first copied to the trash box when one is configured and is not the box being viewed. A failed
 * copy creates the trash box and retries once. After deleteMessage the mailbox is closed and
 * selected again, and SHOW_TITLE runs next. PC errors show a page with code 103; other terminals
 * throw CommandProcessException that leads to the top page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.Utils;

/**
 * メールを削除する際に実行されるアクションです。
 */
public class DeleteMessageAction extends AuthenticateStateCommandAction {
  @Override
  public String executeImpl(HttpServletRequest req,
      HttpServletResponse res) throws IOException, CommandProcessException {
    XGateContext xgContext = XGateContext.getInstance(req);
    MailerContext context = xgContext.getMailerContext();
    GateAccount account = xgContext.getAccount();

    if (xgContext.isPC()) {
      MessageUid uid = Utils.getUID(req);
      checkCanDelete(uid, xgContext);

      if (!account.isUsePop()) {
        String trash = context.getTrashName();
        // ゴミ箱指定削除
        if (trash != null && !context.isTrashSelected()) {
          // 失敗したらゴミ箱を作成して１回リトライする
          boolean berror = true;
          // At most two passes: n=0 copies and, on failure, creates the trash box; n=1 copies
          // again. If both copies fail, berror stays true and nothing is deleted.
          for (int n = 0; n < 2; n++) {
            if (context.copyMessage(uid, trash)) {
              berror = false;
              break;
            }
            if (n == 0) {
              context.createMailbox(trash);
            }
          }

          if (berror) {
            xgContext.showError(res, getResourceString(xgContext, "MAIL_DEL_ERROR"), 103);
            return null;
          }
        }
      }

      if (!context.deleteMessage(uid)) {
        xgContext.showError(res, getResourceString(xgContext, "MAIL_DEL_ERROR"), 103);
        return null;
      }

      // Closing and then selecting again refreshes the context's view of the box after the
      // deletion.
      if (context.isSelected()) {
        context.closeMailbox();
      }
      context.select();
    } else {
      // Non-PC terminals pass the UID in "del" or "jdel" rather than in the usual UID parameter.
      MessageUid uid = getUidDel(req);
      checkCanDelete(uid, xgContext);

      if (!account.isUsePop() && !account.isDeleteMessageImmediately()) {
        String trash = context.getTrashName();
        // ゴミ箱指定削除
        if (trash != null && !context.isTrashSelected()) {
          // 失敗したらゴミ箱を作成して１回リトライする
          boolean isOK = false;
          for (int n = 0; n < 2; n++) {
            if (context.copyMessage(uid, trash)) {
              isOK = true;
              break;
            }
            if (n == 0) {
              context.createMailbox(trash);
            }
          }

          if (!isOK) {
            throw new CommandProcessException("MAIL_DEL_ERROR", getToppageCommandID());
          }
        }
      }

      if (!context.deleteMessage(uid)) {
        throw new CommandProcessException
            ("MAIL_DEL_ERROR", getToppageCommandID());
      }

      if (context.isSelected()) {
        // Unlike the PC branch, the box is closed here without expunge.
        context.closeMailboxNoExpunge();
      }
      // POP and APOP accounts call reselect instead of select.
      if (!account.isUseApop() && !account.isUsePop()) {
        context.select();
      } else {
        context.reselect();
      }
    }
    return "SHOW_TITLE";
  }

  /*
   * del または jdel パラメータから削除対象のUIDを取得する
   */
  private MessageUid getUidDel(HttpServletRequest req) {
    // "jdel" is read only when "del" is null or empty. Each '<' and '>' is dropped before the UID
    // is built, so "<123>" becomes "123". The result is null when neither parameter is present.
    String uid_param = req.getParameter("del");

    if (Text.isEmpty(uid_param))
      uid_param = req.getParameter("jdel");

    MessageUid uid = null;
    if (uid_param != null) {
      StringBuffer sb = new StringBuffer();
      for (int n = 0; n < uid_param.length(); n++) {
        if (uid_param.charAt(n) != '<' && uid_param.charAt(n) != '>') {
          sb.append(uid_param.charAt(n));
        }
      }
      uid_param = sb.toString();
      uid = new MessageUid(uid_param, true);
    }
    return uid;
  }

}
