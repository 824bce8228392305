/*
 * Creates a mailbox named by m_name, optionally under an existing parent given by select, and then
 * shows the mailbox list again. The name is rejected if it is empty or invalid, and creation is
 * refused when the mailbox tree already holds the full name. A top-level name that the server will
 * not create is retried under inbox.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.MailboxListPageHelper;
import jp.co.pellarex.xgate.web.MailboxTree;
import jp.co.pellarex.xgate.web.MailboxTreeItem;
import jp.co.pellarex.xgate.web.WebInputChecker;

public class CreateMailboxAction extends AuthenticateStateCommandAction{

    @Override
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
	HttpSession session = req.getSession();
	XGateContext xgContext = XGateContext.getInstance(req);
	MailerContext context = xgContext.getMailerContext();

	String openMailboxName = req.getParameter("open_mailbox");
	if(Text.isEmpty(openMailboxName)) openMailboxName = "";

	String mailboxName = req.getParameter("m_name");
	// Because the test is indexOf > 0, a delimiter at position 0 passes this check. With delimiter
	// /, a/b is rejected while /b goes on to the input checker.
	if( Text.isEmpty(mailboxName) ||
		    mailboxName.indexOf((String)session.getAttribute("Delim")) > 0 ||
		    WebInputChecker.isInvalidMailbox(mailboxName)){
	    xgContext.showErrorID(res, "MAILBOX_INVALID_NAME","SHOW_MAILBOX_LIST", 305);
	    return null;
	}
	MailboxListPageHelper tpage = new MailboxListPageHelper(xgate());
	MailboxTree treeParser = tpage.getMailBoxList(session);
	String parentPath = req.getParameter("select");
	if( !Text.isEmpty(parentPath) ){
	    // For an unknown parent the error page is written, and then the mailbox that was open is
	    // selected again.
	    if(treeParser == null || treeParser.getMailBox(parentPath) == null){
		xgContext.showErrorID(res, "MAILBOX_NOTEXIST","SHOW_MAILBOX_LIST", 302);
		changeMailbox(MailboxTreeItem.decode(openMailboxName), xgContext.getMailerContext());
		return null;
	    }
	    // The full name is parent, delimiter, then name: parent work, delimiter / and name a give
	    // work/a.
	    mailboxName = new StringBuffer(parentPath)
			    .append(session.getAttribute("Delim"))
			    .append(mailboxName)
			    .toString();
	}
	if(treeParser.getMailBox(mailboxName) != null){
	    xgContext.showErrorID(res, "MAILBOX_EXIST","SHOW_MAILBOX_LIST", 306);
	    return null;
	}
	boolean bCreate = true;
	if( !context.createMailbox(mailboxName) ){
	    // The inbox fallback applies only to top-level names. With delimiter /, a failed a is
	    // retried as inbox/a.
	    if( Text.isEmpty(parentPath) ){
		bCreate = context.createMailbox(
			    new StringBuffer("inbox")
				.append(session.getAttribute("Delim"))
				.append(mailboxName)
				.toString());
	    }
	    else bCreate = false;
	}
	if( !bCreate ){
	    xgContext.showErrorID(res, "MAILBOX_CREATE_ERR","SHOW_MAILBOX_LIST", 307);
	    return null;
	}

	// This session entry is cleared only after a successful create; every error path above leaves
	// it in place.
	session.removeAttribute("MailBox");

	tpage = new MailboxListPageHelper(xgate());
	tpage.showMailboxList(req,res,req.getParameter("open_mailbox"),"CHANGE_MAILBOX",parentPath,0,true);
	return null;
    }
}
