/*
 * Renders the mailbox-selection page that non-PC terminals use to switch the open mailbox, with
 * the currently open mailbox preselected. PC terminals are sent on to SHOW_SELECT_MESSAGE instead.
 * The alias list shown is the page named by the page parameter, which defaults to 0.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.MailboxAliasList;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.Utils;

public class ChangeMailboxEntryAction extends AuthenticateStateCommandAction{

	@Override
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException{
	    HttpSession session = req.getSession();
		XGateContext xgContext = XGateContext.getInstance(req);
		MessageUid uid = Utils.getUID(req);
		
		if (xgContext.isPC()) return "SHOW_SELECT_MESSAGE";

        GateAccount account = xgContext.getAccount();
        MailerContext context = xgContext.getMailerContext();
		String mailbox = context.getMailbox().getDisplayName();
        String trash = context.getTrashName();
		// init is a 1-based position in the choice list: 1 for the inbox or an unmatched name, n +
		// 2 for the alias at index n, and alias count + 2 for the trash. With three aliases, the
		// trash gives 5 and the alias at index 1 gives 3.
		int init = 1;
		if( mailbox != null && !mailbox.equalsIgnoreCase("inbox")){
			if( trash != null && mailbox.equalsIgnoreCase(trash)){
				init = account.getAliasSize() + 2;
			}
			else{
				int size = account.getAliasSize();
				for(int n = 0; n < size; n++){
					String key = account.getAliasName(n);
					// There is no break, so when several aliases match case-insensitively the last
					// one wins.
					if( key != null && key.equalsIgnoreCase(mailbox) ) init = n + 2;
				}
			}
		}

        int page = Text.parseInt(req.getParameter("page"), 0);
        // The copy command prefixes this session path to a chosen mailbox, so it is dropped before
        // a fresh choice is offered.
        session.removeAttribute("MailboxPath");
		String alias = new MailboxAliasList(xgate()).getDisplayPage(xgContext, uid, page);

		String[][] tags = {
			{ "%%msg%%", getResourceString(xgContext,"MAIL_CHOICE_MAILBOX")},
			{ "%%show_alias%%", alias },
			{ "%%pagecmd%%", "CHANGE_MAILBOX_ENTRY" },
			{ "%%cmd%%", "CHANGE_MAILBOX" },
			{ "%%uid%%", "0" },
			{"%%init%%", Integer.toString(init) }};

		xgContext.printPage(res, "alias", tags);
		return null;
	}
}
