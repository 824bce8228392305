/*
 * Shows the confirmation page for deleting messages chosen in a list. "select" holds the chosen
 * encoded UIDs and "mails" the UIDs listed on the page, and both are compared index by index, so
 * they are expected in list order. If either is missing or empty, ST runs instead. The JSP
 * receives the UID to show at the top after deletion, the selected UIDs, the first listed UID
 * re-encoded, and the subject of each selected message.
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

/**
 * 選択されたメッセージの削除確認画面を表示する際のアクションです。
 */
public class DeleteSelectMessagesConfirmAction extends AuthenticateStateCommandAction {
  @Override
  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, CommandProcessException,
      MessageNotFoundException, IOException {
    XGateContext xgContext = XGateContext.getInstance(req);
    MailerContext context = xgContext.getMailerContext();

    String[] select = req.getParameterValues("select");
    String[] mails = req.getParameterValues("mails");
    if (select == null || select.length == 0 ||
        mails == null || mails.length == 0) {
      return "ST";
    }

    String uid = getPageTopMessageUid(mails, select, context);
    String subjects[] = getMailSubjects(select, context);
    // 選択された全メールの件名を確認画面に渡す
    Object[][] attrs = {
        { "uid", uid },
        { "uids", select },
        { "uid0", MessageUid.createFromEncodeString
            (mails[0]).toEncodeString() },
        { "subjects", subjects },
    };
    new JspDispatcher(xgate()).dispatch
        (req, res, "confirm_msg_delete_select", attrs);
    return null;
  }

  /**
   * The first position where the two arrays differ gives the listed message to keep at the top:
   * mails [a,b,c,d] with select [a,b,d] differ at index 2, giving c. If all selected values match
   * the start of the list, as with select [a,b], the message after the last selected one is used
   * (c, through getNextUid), or null when there is none.
   */
  private String getPageTopMessageUid(final String[] mails,
      final String[] select, MailerContext context) {
    for (int i = 0; i < select.length; i++) {
      if (!select[i].equals(mails[i]))
        return MessageUid.createFromEncodeString(mails[i]).toEncodeString();
    }

    // 選択されたものが最後だった場合、次のメールを持ってくる
    MessageUid del_uid =
        MessageUid.createFromEncodeString(select[select.length - 1]);
    MessageUid uid = context.getNextUid(del_uid);
    if (uid == null) {
      return null;
    } else {
      return uid.toEncodeString();
    }
  }

  /**
   * One envelope lookup per selected UID, so subjects[i] belongs to select[i]; a
   * MessageNotFoundException from a lookup stops the page.
   */
  private String[] getMailSubjects(final String[] select,
      MailerContext context) throws MessageNotFoundException, IOException {
    String[] subjects = new String[select.length];
    for (int i = 0; i < select.length; i++) {
      MessageUid uid = MessageUid.createFromEncodeString(select[i]);
      subjects[i] = context.getEnvelope(uid).getSubject();
    }

    return subjects;
  }

}
