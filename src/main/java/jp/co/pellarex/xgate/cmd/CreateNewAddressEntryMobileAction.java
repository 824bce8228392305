/*
 * Registers a private address book entry from a mobile input form, or shows that form. executeImpl
 * takes any half-edited entry left in the session under "editAddressItem", removes it so it is
 * used only once, and hands it to editAddressItem. When the "action" parameter is "commit", the
 * posted fields are built into an entry and saved through registAddressBookEntry. Invalid data
 * sends the user back to the form; on HDML terminals the entry is instead stored in the session
 * and an error page points at command CNA. Success either forwards to the SM command or returns
 * SHOW_ADDRESSLIST, and any other action just shows the form.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.addressbook.AddressBookEntry;
import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;
import jp.co.pellarex.xgate.page.helper.JspDispatcher;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.Utils;

/**
 * 携帯電話向けの入力フォームを使って
 * アドレスブックにエントリを登録する際に実行されるアクションです。
 */
public class CreateNewAddressEntryMobileAction extends PrivateAddressbookAction {
  @Override
  public String executeImpl(HttpServletRequest req,
      HttpServletResponse res) throws ServletException, IOException {
    HttpSession session = req.getSession();
    AddressBookEntry entry = (AddressBookEntry)
        session.getAttribute("editAddressItem");
    // Removing the attribute at once means a stored entry is restored for one request only, unless
    // the HDML error path below stores it again.
    session.removeAttribute("editAddressItem");
    return editAddressItem(req, res, entry);
  }
  /**
   * アドレスブックエントリの編集画面を表示、または送信された内容を登録します。
   * @param req　HTTPサーブレットリクエストリクエスト
   * @param res　HTTPサーブレットレスポンス
   * @param entry　編集途中のアドレスブックエントリです(なければ null)
   * @return 次に実行するコマンド、または null を返します。
   */
  protected String editAddressItem(HttpServletRequest req,
      HttpServletResponse res, AddressBookEntry entry)
      throws ServletException, IOException {
    String action = req.getParameter("action");
    // Local helper that decides which entry the form shows and dispatches to the "address_entry"
    // JSP; both the plain display and the invalid-input retry use it.
    class ShowEntry {
      void exec(HttpServletRequest req, HttpServletResponse res,
          AddressBookEntry entry, String errmsg)
          throws ServletException, IOException {
        HttpSession session = req.getSession();
        // リクエストパラメータを取得する
        String acmd = HtmlTool.getSafeParameter(req, "acmd");
        MessageUid uid = Utils.getUID(req);
        XGateContext xgContext = XGateContext.getInstance(req);

        // エントリ編集に使ったセッション属性を消す(念のため)
        session.removeAttribute("xgate.editAddressbookEntry");
        String nextACMD = "";
        String id = "";
        // Precedence is: the passed-in entry, then the entry found by "id" when acmd is EDIT, then
        // a new blank entry. nextACMD stays empty except in edit mode, so a continued entry
        // reaches the JSP with an empty acmd.
        if (entry != null) { // 編集途中からの継続の場合
          id = entry.getId();
        } else { // 新規の場合
          if (acmd != null && acmd.equals("EDIT")) { // 編集モード
            id = req.getParameter("id");
            AddressBook addressBook = xgContext.getAddressBook();
            entry = addressBook.getEntryFromId(id);
            nextACMD = "EDIT";
          } else { // 新規モード
            entry = new AddressBookEntry();
            String address = req.getParameter("mailaddress");
            // A missing or empty mailaddress leaves the new entry's address unset.
            if (!Text.isEmpty(address))
              entry.setMailAddress(address);
          }
        }

        // JSPパラメータを生成
        Object[][] attrs = {
            { "entry", entry },
            { "acmd", nextACMD },
            { "id", id },
            { "xuid", uid != null ? uid.toString() : "" },
            { "errmsg", errmsg }
        };
        new JspDispatcher(xgate()).dispatch
            (req, res, "address_entry", attrs);
      }
    }

    if ("commit".equals(action)) {
      HttpSession session = req.getSession();
      XGateContext xgContext = XGateContext.getInstance(req);
      MessageUid uid = Utils.getUID(req);
      try {
        // All six fields come straight from the request; only nickname is trimmed.
        entry = new AddressBookEntry(
            req.getParameter("id"),
            req.getParameter("nickname").trim(),
            req.getParameter("mailaddress"),
            req.getParameter("address"),
            req.getParameter("phone"),
            req.getParameter("kana"));
        try {
          registAddressBookEntry(req, res, entry);
        } catch (InvalidEntryDataException e) {
          // 送信された内容に問題があれば、もう一度入力を促す
          if (xgContext.isHDML()) {
            // HDML terminals get an error page instead of the form, so the entry is kept in the
            // session for executeImpl to restore when CNA runs next.
            session.setAttribute("editAddressItem", entry);
            xgContext.showError(res, e.getMessage(), new XGateCommand("CNA"));
            return null;
          }
          
          new ShowEntry().exec(req, res, entry, e.getMessage());
          return null;
        } catch (CreateEntryFailException e) {
          // A failure to save, as opposed to bad input, shows the destination from
          // getRegistErrorDest together with the exception's own code.
          xgContext.showError(res, e.getMessage(), getRegistErrorDest(xgContext, uid), e.getCode());
          return null;
        }

        // With a non-empty message UID, the request is forwarded within the same request to the
        // servlet's SM command with that UID as juid, and null is returned because the response
        // has already been written.
        if (uid != null && uid.toString().length() > 0) { // 子メールモード
          String url = new StringBuffer()
              .append(req.getServletPath())
              .append("?cmd=SM&juid=")
              .append(uid)
              .toString();
          RequestDispatcher dispatcher =
              xgate().getServletContext().getRequestDispatcher(url);
          dispatcher.forward(req, res);
          return null;
        } else { // PIMモード
          // Without a UID, leftover editing attributes are cleared and SHOW_ADDRESSLIST runs next.
          session.removeAttribute("xgate.editAddressbookEntry");
          session.removeAttribute("acmd");
          return "SHOW_ADDRESSLIST";
        }
      } catch (XGateException xe) {
        xgContext.showError(res,
            getResourceString(xgContext, "ADR_FAILED_SAVING"), xe.getCode());
        return null;
      }
    } else { // 編集画面表示モード
      new ShowEntry().exec(req, res, entry, "");
      return null;
    }
  }
}
