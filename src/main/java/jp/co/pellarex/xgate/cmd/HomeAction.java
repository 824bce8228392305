/*
 * Returns the user to the home screen. The mailbox is reselected as at login, and then, depending
 * on the portal setting, either the portal page is shown or the browser is redirected to the login
 * page URL.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.JspDispatcher;

public class HomeAction extends AuthenticateStateCommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// reselect the mailbox, as done at login
        XGateContext terminal = XGateContext.getInstance(req);
		MailerContext context = terminal.getMailerContext();
		
        // A selected mailbox is closed without expunge before being selected again, so the unseen
        // count the portal reads comes from the fresh selection.
        if (context.isSelected()){
			context.closeMailboxNoExpunge();
		}
		context.select();

		if (conf().isShowPotal()) {
			showPortal(req, res, terminal);
			return null;
		}
		res.sendRedirect(xgate().getLoginPageURL(req, terminal));
		return null;
	}

	private void showPortal(HttpServletRequest req, HttpServletResponse res, XGateContext terminal) throws ServletException, IOException {
        //show potal.
        int unseen = terminal.getMailerContext().getUnseenCount();
        
        // The portal JSP receives the unseen count as a string, the inbox display name and the sub
        // ID.
        Object[][] attrs = {
    	    {"unseen", Integer.toString(unseen)},
    	    {"inboxname", conf().getInboxDisplayName()},
    	    {"subno", terminal.getSubID()},
        };
        (new JspDispatcher(xgate())).dispatch(req, res, "potal", attrs);
	}
}
