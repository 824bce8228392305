/*
 * Takes "page" from the request attributes, not the parameters, and hands it to the inherited
 * showAddressBook to render the private address book.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;
import jp.co.pellarex.xgate.util.MessageNotFoundException;

public class ShowAddressbookAction extends PrivateAddressbookAction {
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws MessageNotFoundException, IOException {
		// The cast yields null when no earlier step set the attribute.
		String page = (String)req.getAttribute ("page");
		showAddressBook (req, res, page);
		return null;
	}
}
