/*
 * Removes one entry from the personal address book and saves the book for the account. On
 * XGateException it shows an error page and returns null. On success it clears the session's
 * edited-entry attribute and forwards to SHOW_ADDRESSLIST.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;

/**
 * 個人アドレス帳からエントリ (パラメータ id) を削除し、アドレス帳を表示する.
 */
public class RemoveAddressentryAction extends PrivateAddressbookAction
{
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		XGateContext xgContext = XGateContext.getInstance(req);
		AddressBook book = getAddressBook(req, false);
		try {
			// String.valueOf turns a missing id parameter into the text "null" instead of passing
			// null.
			book.removeEntry(String.valueOf(req.getParameter("id")));
			getManager().save(xgContext.getAccount(), book);
		} catch (XGateException e) {
			xgContext.showErrorID(res, "ILLEGAL_OPARATION", "SHOW_ADDRESSLIST", e.getCode());
			return null;
		}
		// Cleared only after a successful save; on failure the attribute is left as it was.
		req.getSession().removeAttribute("xgate.editAddressbookEntry");
		return "SHOW_ADDRESSLIST";
	}
}
