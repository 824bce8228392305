/*
 * Redisplays the private address book after changing the range of entries shown. The range comes
 * from the "list" request parameter, read through Text.parseInt with 13 as its second argument,
 * and the book is then shown with an empty message.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;
import jp.co.pellarex.xgate.util.MessageNotFoundException;

public class JumpAddressAction extends PrivateAddressbookAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws MessageNotFoundException, IOException {
        AddressBook book = getAddressBook(req, true);
        
        book.setShowEntryRange(Text.parseInt(req.getParameter("list"), 13));
    	showAddressBook(req, res, "");
    	return null;
	}
}
