/*
 * Edits one entry of the user's private address book from a mobile terminal. executeImpl turns the
 * numeric "id" parameter into an entry and passes it to editAddressItem. That method either shows
 * the entry form through the inner ShowEntry class or, when action is "commit", builds an entry
 * from the form fields and registers it. After a successful save the user goes back to the message
 * named by the request UID if there is one, and to the address list otherwise.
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
 * アドレス帳編集コマンド
 */
public class EditAddressbookItemMobileAction extends PrivateAddressbookAction
{
	public EditAddressbookItemMobileAction()
	{
		super();
	}

    /**
     * アドレス帳の編集対象エントリを取得し、編集処理を行う.
     * 
     * @param req リクエスト
     * @param res レスポンス
     * @return 遷移先コマンド
     * @throws ServletException
     * @throws IOException
     */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		
		XGateContext xgContext = XGateContext.getInstance(req);

        AddressBook book = getAddressBook(req, false);

        // A missing or non-numeric id parses to -1, and any negative value is reported as an
        // invalid item.
        int id = Text.parseInt(req.getParameter("id"), -1);
        if (id < 0) {
            xgContext.showErrorID(res, "INVALID_ITEM", "SAL");
            return null;
        }
        AddressBookEntry entry = book.getEntryFromId(Integer.toString(id));
        if (entry == null) {
            xgContext.showErrorID(res, "INVALID_ITEM", "SAL");
            return null;
        }
		return editAddressItem(req, res, entry);
	}
	
	/**
	 * Renders the address_entry JSP after clearing the session's edit entry. It shows the entry
	 * passed in if there is one. If none is passed and acmd is "EDIT", it shows the entry named by
	 * "id" and passes "EDIT" on as acmd. Otherwise it shows a new blank entry, filled with the
	 * "mailaddress" parameter when present.
	 */
	class ShowEntry {
        void exec(HttpServletRequest req, HttpServletResponse res, AddressBookEntry entry, String errmsg) throws ServletException, IOException {
        	HttpSession session = req.getSession();
        	String acmd = HtmlTool.getSafeParameter(req, "acmd");
        	MessageUid uid = Utils.getUID(req);
        	XGateContext xgContext = XGateContext.getInstance(req);

            session.removeAttribute("xgate.editAddressbookEntry");
        	String nextACMD = "";
        	String id = "";
            if (entry != null) {
                id = entry.getId();
    		} else if (acmd != null && acmd.equals("EDIT")) {
    			id = req.getParameter("id");
    			AddressBook addressBook = xgContext.getAddressBook();
    			entry = addressBook.getEntryFromId(id);
    			nextACMD = "EDIT";
    		} else {
                entry = new AddressBookEntry();
                String address = req.getParameter("mailaddress");
                if (!Text.isEmpty(address)) {
                    entry.setMailAddress(address);
                }

    		}

            Object[][] attrs = new Object[][] {
            		{"entry", entry},
            		{"acmd", nextACMD},
            		{"id", id},
            		{"xuid", (uid != null ? uid.toString() : "")},
            		{"errmsg", errmsg}
            };
            new JspDispatcher(xgate()).dispatch(req, res, "address_entry", attrs);
        }
    }
	

    /**
     * アドレス帳登録ページを表示し、commit時はエントリを登録する.
     * 
     * @param req リクエスト
     * @param res レスポンス
     * @return 遷移先コマンド
     * @throws ServletException
     * @throws IOException
     */
    protected String editAddressItem(HttpServletRequest req,
        HttpServletResponse res, AddressBookEntry entry) throws ServletException, IOException {

        String action = req.getParameter("action");

    	if ("commit".equals(action))
    	{
        	HttpSession session = req.getSession();
            XGateContext xgContext = XGateContext.getInstance(req);
            MessageUid uid = Utils.getUID(req);

            try {
                // A fresh entry is built from the request and replaces the one passed in; only the
                // nickname is trimmed, and the other fields are used as sent.
                entry = new AddressBookEntry(req.getParameter("id"),
                        req.getParameter("nickname").trim(), req.getParameter("mailaddress"),
                        req.getParameter("address"), req.getParameter("phone"),
                        req.getParameter("kana"));

                try {
                    registAddressBookEntry(req, res, entry);
                } catch (InvalidEntryDataException e) {
                    // On HDML the rejected entry is kept in the session under "editAddressItem"
                    // and the error page leads on to the CNA command; other terminals see the form
                    // again with the entered values and the error text.
                    if (xgContext.isHDML()) {
                        session.setAttribute("editAddressItem", entry);
                        xgContext.showError(res, e.getMessage(), new XGateCommand("CNA"));
                        return null;
                    } else {
                        new ShowEntry().exec(req, res, entry, e.getMessage());
                        return null;
                    }
                } catch (CreateEntryFailException e) {
                    xgContext.showError(res, e.getMessage(), getRegistErrorDest(xgContext, uid), e.getCode());
                    return null;
                }

    			// With a UID from the request the user is forwarded on the server to the SM
    			// command for that message, so no next command is returned.
    			if (uid != null && uid.toString().length() > 0) {
    				// メッセージ表示画面へ戻る
    				String url = new StringBuffer().append(req.getServletPath()).append(
    				"?cmd=SM&juid=").append(uid).toString();
    				RequestDispatcher dispatcher = xgate().getServletContext().getRequestDispatcher(url);
    				dispatcher.forward(req, res);
    				return null;
                } else {
                    // Both edit attributes are removed before SHOW_ADDRESSLIST is returned as the
                    // next command.
                    session.removeAttribute("xgate.editAddressbookEntry");
                    session.removeAttribute("acmd");
                    return "SHOW_ADDRESSLIST";
                }
            } catch (XGateException xe) {
                xgContext.showError(res, getResourceString(xgContext,
                        "ADR_FAILED_SAVING"), xe.getCode());
                return null;
            }
        }
        // Any action other than "commit", including none, shows the form for the given entry with
        // no error text.
        new ShowEntry().exec(req, res, entry, "");
        return null;
    }

}
