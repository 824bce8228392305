/*
 * Shows one private address book entry chosen by the numeric "id" parameter by dispatching to the
 * "address_item_view" JSP with the entry, its id and an empty error message. A negative id or one
 * with no entry gets the "INVALID_ITEM" error page with "SAL".
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.addressbook.AddressBookEntry;
import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;
import jp.co.pellarex.xgate.page.helper.JspDispatcher;

public class ShowAddressbookViewAction extends PrivateAddressbookAction {
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);

		AddressBook book = getAddressBook (req, false);

		// プライベートアドレスブックのID指定
		int id = Text.parseInt (req.getParameter ("id"), -1);
		// A missing or unparsed id takes the -1 default, so it fails this check along with any
		// negative id.
		if ( id < 0 ) {
			terminal.showErrorID (res, "INVALID_ITEM", "SAL");
			return null;
		}

		// プライベートアドレスブックエントリの取得
		AddressBookEntry entry = book.getEntryFromId (Integer.toString(id));
		// The lookup uses the re-formatted number, so "007" is looked up as "7".
		if ( entry == null ) {
			terminal.showErrorID (res, "INVALID_ITEM", "SAL");
			return null;
		}

		// errmsg is always "" on this path, so the view shows no error text.
		Object[][] attrs = { {"entry", entry }, {"id", Integer.toString(id)}, {"errmsg", "" } };
		new JspDispatcher (xgate()).dispatch (req, res, "address_item_view", attrs);
		return null;
	}
}
