/*
 * Switches the open mailbox. PC terminals name the target directly, and an empty name means inbox.
 * Other terminals send either an alias resolved through MailboxAliasList or a mailbox name
 * appended to the session's MailboxPath prefix. After a successful switch the spam filter runs
 * unless the new mailbox is the spam mailbox, and control continues to SHOW_TITLE. On failure the
 * previous mailbox is selected again and an alias error is reported.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailboxAliasList;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.spam.SpamAction;
import jp.co.pellarex.xgate.web.MailboxTreeItem;

public class ChangeMailboxAction extends AuthenticateStateCommandAction {
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException, CommandProcessException {
		HttpSession session = req.getSession();
		XGateContext xgContext = XGateContext.getInstance(req);
		MailerContext context = xgContext.getMailerContext();
		// Kept so a failed switch can select again the mailbox that changeMailbox has already
		// closed.
		Mailbox mailbox = context.getMailbox();
		if (xgContext.isPC()) {
			String openMailbox = req.getParameter("mailbox");
			String mbox = Text.isEmpty(openMailbox) ? "inbox" : MailboxTreeItem.decode(openMailbox);
			if (changeMailbox(mbox, xgContext.getMailerContext())) {
				//スパムフィルタ・・・
				String info = "";
				if (SpamAction.isAvailableSpamFilter(xgate())) {
					if (!mbox.equals(conf().getSpamMailboxName())) {
						Envelope[] spams = SpamAction.doSpamFilter(xgate(), xgContext);
						info = SpamAction.getInformationMessage(spams, conf());
					}
				}
				else if (conf().isUseSpamFilter()) {
					info = "迷惑メールフィルタが有効ではありません（学習未達）";
				}
				if (Text.isEmpty((String) session.getAttribute("Delim"))) {
					session.setAttribute("Delim", "");
				}
				return "SHOW_TITLE";
			}
			else {
				context.select(mailbox);
				// PC failures write the error page themselves and return null. The non-PC branch
				// throws a CommandProcessException instead.
				xgContext.showErrorID(
					res,
					"MAIL_ALIAS_ERROR",
					"SHOW_MAILBOX_LIST",
					302);
				return null;
			}
		}
		else {
			boolean isComp = false;
			String alias = req.getParameter("alias");
			String mboxName = "";
			if (!Text.isEmpty(alias)) {
				Mailbox mbox = (new MailboxAliasList(xgate())).getMailboxFromAlias(alias, context);
				if (mbox == null) {
					throw new CommandProcessException("MAIL_ALIAS_ERROR", getToppageCommandID());
				}
				mboxName = mbox.toString();
				isComp = changeMailbox(mboxName, xgContext.getMailerContext());
			} else {
				alias = MailboxTreeItem.decode(req.getParameter("mailbox"));
				// An empty decoded mailbox leaves isComp false, so the request ends in
				// MAIL_ALIAS_ERROR.
				if (alias != null && alias.length() > 0) {
					String path = (String) session.getAttribute("MailboxPath");
					if (!Text.isEmpty(path)) {
						alias = new StringBuffer().append(path).append(alias).toString();
					}
					isComp = changeMailbox(alias, xgContext.getMailerContext());
					mboxName = alias;
				}
			}
			// The path prefix is removed whether or not the switch succeeded, so it applies to a
			// single request only.
			session.removeAttribute("MailboxPath");
			if (isComp) {
				String info = "";
				if (SpamAction.isAvailableSpamFilter(xgate())) {
					if (!mboxName.equals(conf().getSpamMailboxName())) {
						Envelope[] spams = SpamAction.doSpamFilter(xgate(), xgContext);
						info = SpamAction.getInformationMessage(spams, conf());
					}
				}
				else {
					info = "迷惑メールフィルタが有効ではありません（学習未達）";
				}
				return "SHOW_TITLE";
			}
			else {
				context.select(mailbox);
				throw new CommandProcessException("MAIL_ALIAS_ERROR", getToppageCommandID());
			}
		}
	}
}
