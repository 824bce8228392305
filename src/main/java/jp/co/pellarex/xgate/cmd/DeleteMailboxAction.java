/*
 * Deletes the IMAP mailbox named by the "select" parameter, then redraws the mailbox list. It
 * refuses with an error when the parameter is missing, when the box is not in the mailbox tree
 * from MailboxListPageHelper, or when it is the trash, the outbox or inbox (case-insensitive). The
 * target box is selected so its message count can be read. A box that has messages or child boxes
 * is kept, and the previously open box is selected again. After a delete the user returns to the
 * box that was open, or to inbox if the deleted box was the open one.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.MailboxListPageHelper;
import jp.co.pellarex.xgate.web.MailboxTree;
import jp.co.pellarex.xgate.web.MailboxTreeItem;

/**
 * メールボックスを削除する際に実行されるアクションです。
 */
public class DeleteMailboxAction extends AuthenticateStateCommandAction {
	@Override
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		HttpSession session = req.getSession();
		XGateContext xgContext = XGateContext.getInstance(req);
		MailerContext context = xgContext.getMailerContext();
		GateWriter writer = xgContext.getWriter();

		// Saved before any select call, because the checks below switch the context to the target
		// box.
		String openBox = context.getMailbox().getName();

		String selectedBox = req.getParameter("select");
		if (selectedBox == null) {
			xgContext.showErrorID(res, "INVALID_COMMAND", "SHOW_MAILBOX_LIST", 301);
			return null;
		}

		MailboxListPageHelper mh = new MailboxListPageHelper(xgate());
		HttpSession sessionCopy = session;
		MailboxTree treeParser = mh.getMailBoxList(sessionCopy);
		// A box missing from the tree, or a null tree, leads to error 302.
		MailboxTreeItem tree = treeParser == null ? null : treeParser.getMailBox(selectedBox);
		if (tree == null) {
			xgContext.showErrorID(res, "MAILBOX_NOTEXIST", "SHOW_MAILBOX_LIST", 302);
			return null;
		} else if (selectedBox.equals(context.getTrashName()) ||
				selectedBox.equals(context.getOutboxName()) ||
				selectedBox.equalsIgnoreCase("inbox")) {
			xgContext.showError(res, selectedBox +
					getResourceString(xgContext, "MAILBOX_TRASH_NOTDELETE"), writer.getMessageDest("SHOW_MAILBOX_LIST"), 309);
			return null;
		}

		// 削除対象のメールボックスを選択
		context.select(new Mailbox(selectedBox));
		// メール数が一件以上ある、または子メールボックスを持つ場合は削除しない。
		if ((context != null && context.getTotalCount() > 0) || tree.hasMoreChildren()) {
			xgContext.showErrorID(res, "MAILBOX_NOEMPTY", "SHOW_MAILBOX_LIST", 303);
			context.select(new Mailbox(openBox));
			return null;
		}

		// The box is closed before deletion so the context no longer holds it selected.
		context.closeMailbox();
		if (context.deleteMailbox(selectedBox) == false) {
			xgContext.showErrorID(res, "INVALID_COMMAND", "SHOW_MAILBOX_LIST", 304);
			return null;
		}

		String openMailboxName = req.getParameter("open_mailbox");
		// The deleted box cannot be reopened, so inbox is selected and an empty open-mailbox name
		// is passed to the list.
		if (selectedBox.equals(openBox)) {
			changeMailbox("inbox", xgContext.getMailerContext());
			openMailboxName = "";
		} else {
			changeMailbox(openBox, xgContext.getMailerContext());
		}
		session.removeAttribute("MailBox");

		new MailboxListPageHelper(xgate()).showMailboxList(req, res, openMailboxName, "CHANGE_MAILBOX", null, 0, true);
		return null;
	}
}
