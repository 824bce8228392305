/*
 * Renders the address list page for composing a message; executeImpl writes the page straight to
 * the response and returns null, so no other command runs after it.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.page.AddressListPage;

public class SendMessageAddressAction
	extends AuthenticateStateCommandAction {

	static final int MAX_SUBJECT = 100;

	public SendMessageAddressAction() {
	}

	public String executeImpl(
		HttpServletRequest req,
		HttpServletResponse res)
		throws IOException {
		//-- アドレスのリストページを出す
		//-- とりあえず全領域じゃなくてアドレス帳のとこだけ割り出す

		AddressListPage page = new AddressListPage(this.xgate());
		page.show(req, res, false);

		return null;
	}

}
