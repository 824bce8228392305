/*
 * Shows the folder selection page for copying or moving the messages ticked in a list. The
 * selected UIDs are stored in the session, and the mailbox tree is loaded with its open state set
 * from the request. The tree, a list of the selected messages and the chosen action are then
 * merged into the "msgselect" template.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateCommandTable;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.MailboxListPageHelper;
import jp.co.pellarex.xgate.page.helper.WebMessageListPageHelper;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.web.MailboxTree;
import jp.co.pellarex.xgate.web.MailboxTreeItem;

/**
 * メール移動・コピーリスト表示
 */
public class ShowSelectMessageAction extends AuthenticateStateCommandAction
{
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
			throws MessageNotFoundException, IOException
	{
		showSelectMessage(req, res);
		return null;
	}

	protected void showSelectMessage(HttpServletRequest req, HttpServletResponse res)
			throws MessageNotFoundException, IOException
	{
		// XGateコンテキストを初期化する
		HttpSession session = req.getSession();
		XGateContext xgContext = XGateContext.getInstance(session);
		GateWriter writer = xgContext.getWriter();

		// 選択メール (SELECTED_COPY_IMPL はセッションの UID を使う)
		String[] select = req.getParameterValues("select");
		// With no "select" parameter nothing was ticked, so an error page linking to "ST" is sent
		// and nothing is stored.
		if (select == null)
		{
			xgContext.showErrorID(res, "NO_SELECTED", "ST");
			return;
		}
		String[] uids = new String[select.length];
		for (int i = 0; i < select.length; i++)
		{
			// Each encoded value from the request is decoded and kept in its plain toString form,
			// and the array is stored under "SELECTED_UIDS".
			uids[i] = MessageUid.createFromEncodeString(select[i]).toString();
		}
		session.setAttribute("SELECTED_UIDS", uids);

		HttpSession listSession = session;
		MailboxTree treeParser = new MailboxListPageHelper(xgate()).getMailBoxList(listSession);
		MailboxTreeItem tree = treeParser == null ? null : treeParser.getRoot();

		// コピーか移動かを取得する。
		String cmd = XGateCommandTable.getCommand(req);
		// Copy is the default. MOVE_MESSAGE_ENTRY maps to MOVE_MESSAGE and SELECTED_MOVE_ENTRY to
		// SELECTED_MOVE. SELECTED_COPY_ENTRY maps to SELECTED_COPY and keeps the copy subtitle,
		// and any other command maps to COPY_MESSAGE.
		String acmd = "COPY_MESSAGE";
		String subtitle = xgContext.getIncludeTemplateString("msgselect_copy");
		if (cmd.equalsIgnoreCase("MOVE_MESSAGE_ENTRY"))
		{
			acmd = "MOVE_MESSAGE";
			subtitle = xgContext.getIncludeTemplateString("msgselect_move");
		}
		else if (cmd.equalsIgnoreCase("SELECTED_MOVE_ENTRY"))
		{
			acmd = "SELECTED_MOVE";
			subtitle = xgContext.getIncludeTemplateString("msgselect_move");
		}
		else if (cmd.equalsIgnoreCase("SELECTED_COPY_ENTRY"))
		{
			acmd = "SELECTED_COPY";
		}

		// An empty "root" parameter is treated as absent (null); otherwise it arrives encoded and
		// is decoded with MailboxTreeItem.decode.
		String root = req.getParameter("root");
		if (Text.isEmpty(root))
		{
			root = null;
		}
		else
		{
			root = MailboxTreeItem.decode(root);
		}
		String mailboxName = req.getParameter("open_mailbox");
		// Sets the tree's state from root, open_mailbox and the session's "Delim" attribute.
		treeParser.setMailboxStatus(xgContext, root, mailboxName, (String) session.getAttribute("Delim"));

		StringBuffer buffer = new StringBuffer();
		// acmd is passed in so the mailbox entries are built for the chosen copy or move action.
		if (tree != null)
			new MailboxListPageHelper(xgate()).appendMailboxList(session, buffer, tree, xgContext, false, false, acmd);

		String pageTop = req.getParameter("page_top");

		// The request-supplied page_top and open_mailbox are HTML-escaped before going into the
		// page. The message list is rebuilt from the raw encoded "select" values with the
		// "MAIL_DATE_WEB" date format.
		String[][] tags = new String[][] { { "%%comment%%", "" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "%%select_message%%", new WebMessageListPageHelper(xgate()).showSelectMessageList(xgContext, req.getParameterValues("select"), //$NON-NLS-1$
					getResourceString(xgContext, "MAIL_DATE_WEB")) },
			{ "%%mailbox%%", buffer.toString() }, { "%%cmd%%", cmd }, { "%%acmd%%", acmd }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "%%page_top%%", (pageTop == null ? null : Text.escapeHtmlText(pageTop)) }, { "%%open_mailbox%%", (Text.isEmpty(mailboxName) ? "" : Text.escapeHtmlText(mailboxName)) }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "%%mailbox_button%%", writer.getMailboxButton(xgContext, xgate()) }, { "%%subtitle%%", subtitle } };

		xgContext.printPage(res, "msgselect", tags); //$NON-NLS-1$
	}
}
