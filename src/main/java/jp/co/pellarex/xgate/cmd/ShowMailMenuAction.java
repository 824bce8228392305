/*
 * Shows the compose form for the current draft. PC terminals get PCComposeMessageFormPage with a
 * draft rebuilt from the request, or with the draft kept in the session when cancel=true. Other
 * terminals get ComposeMessageFormPage with the session's composing message.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;
import jp.co.pellarex.xgate.page.PCComposeMessageFormPage;
import jp.co.pellarex.xgate.util.ComposeMessage;

/**
 * Class ShowMailMenuAction
 *
 * 本文の編集とか出来る画面の表示
 */
public class ShowMailMenuAction extends AuthenticateStateCommandAction
{

	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
			throws IOException, CommandProcessException {

		final HttpSession session = req.getSession();
		final XGateContext terminal = XGateContext.getInstance(session);
		SimpleMessage mail = null;
		
		if(terminal.isPC()){
			
			String cancel = req.getParameter("cancel");

			// The cancel value is compared ignoring case, so "TRUE" also restores the session
			// draft; a missing draft shows the MAIL_NODATA error linking to SEND_MESSAGE_ENTRY.
			if(Text.isEmpty(cancel) == false && cancel.equalsIgnoreCase("true") == true){
				mail = ComposeMessage.getMailItem(session);

				if(mail == null){
					terminal.showErrorID(res , "MAIL_NODATA" , "SEND_MESSAGE_ENTRY" , 12);
					return null;
				}
			}else{
				mail = ComposeMessage.getMailItem(xgate(), req);
			}
			// The last argument is true only when the entry parameter equals "new", ignoring case.
			new PCComposeMessageFormPage(this.xgate()).show(mail, req, res, "new".equalsIgnoreCase(req
				.getParameter("entry")));
		} else {
			mail = this.getComposingMessage(session);
			new ComposeMessageFormPage(this.xgate()).show(mail, req, res);
		}

		return null;
	}

}
