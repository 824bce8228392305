/*
 * Removes one recipient from the message being composed and shows the compose form again.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;

public class MailAddressDeleteAction extends AuthenticateStateCommandAction {
	static int _maxSendSubjectLength = 100;
	
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
			throws CommandProcessException, IOException {
		HttpSession	session = req.getSession();
		SimpleMessage mail = getComposingMessage(session);
		
		// The id parameter is 1-based, so id=2 removes list index 1; values of 0 or less remove
		// nothing. The cc_bcc session attribute picks the Cc or Bcc list, and any other value
		// means To.
		int id = Text.parseInt(req.getParameter("id"), 0);
		if(id > 0) {
			String cc_bcc = (String)req.getSession().getAttribute("cc_bcc");
			if("cc".equals(cc_bcc)) {
				mail.removeCc(id - 1);
			}else if("bcc".equals(cc_bcc)) {
				mail.removeBcc(id - 1);
			}else {
				mail.removeTo(id - 1);
			}
		}

		new ComposeMessageFormPage(xgate()).show(mail, req, res); 
		return null;
	}	
}
