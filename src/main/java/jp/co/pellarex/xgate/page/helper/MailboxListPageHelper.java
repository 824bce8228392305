/*
 * Renders the mailbox selection page. showMailboxList takes the folder tree cached in the session
 * by getMailBoxList, passes it the root, open mailbox and stored delimiter, and has
 * appendMailboxList render it with the aliasmb templates before printing the aliasmb page.
 * appendMailboxList walks the tree recursively and descends only into selected items. It caches
 * per-mailbox message counts in the session under MailboxStatus, so later views skip fetching them
 * unless bLoad is set.
 */
package jp.co.pellarex.xgate.page.helper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.MailboxAttribute;
import jp.co.pellarex.net.imap.MailboxStatus;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.MailboxTree;
import jp.co.pellarex.xgate.web.MailboxTreeItem;

public class MailboxListPageHelper {

	/** ゲートウェイ */
	private XGate xgate;
	
	/**
	 * コンストラクタ
	 * @param xgate
	 */
	public MailboxListPageHelper(XGate xgate) {
		this.xgate = xgate;
	}
	
	/**
	 * メールボックスのリストを表示します
	 * @param req
	 * @param res
	 * @param mailboxName
	 * @param acmd
	 * @param root
	 * @param page
	 * @param bLoad
	 * @throws IOException
	 */
	public void showMailboxList(HttpServletRequest req, HttpServletResponse res,
		String mailboxName, String acmd, String root, int page, boolean bLoad
	) throws IOException {
		HttpSession session = req.getSession();
		XGateContext xgContext = XGateContext.getInstance(session);
		GateWriter writer = xgContext.getWriter();
		MessageUid uid = Utils.getUID(req);
		StringBuffer sb = new StringBuffer();
		MailboxTree parser;
		
		// メールボックスを一覧表示

		parser = getMailBoxList(session);
		// A null tree means no mailboxes were returned, and the list placeholder is then left
		// empty.
		if (parser != null) {
			parser.setMailboxStatus(xgContext, root, mailboxName,
				(String)session.getAttribute("Delim"));
			// The top level always renders with status details.
			appendMailboxList(session, sb, parser.getRoot(), xgContext, bLoad,
				true, acmd);
		}
		
		String msg = "";
		
		// acmd must not be null, and any value other than these three leaves the prompt empty.
		if(acmd.equals("CHANGE_MAILBOX")) {
			msg = getResourceString(xgContext, "MAIL_CHOICE_MAILBOX");
		} else if(acmd.equals("COPY_MESSAGE")) {
			msg = getResourceString(xgContext, "MAIL_CHOICE_COPY");
		} else if(acmd.equals("MOVE_MESSAGE")) {
			msg = getResourceString(xgContext, "MAIL_CHOICE_MOVE");
		}
		// Each %%name%% placeholder in the aliasmb template is replaced by its value. A missing
		// uid becomes "0", and the open mailbox name is HTML-escaped.
		String[][] tags = {
			{"%%msg%%", msg},
			{"%%show_mailbox%%", sb.toString()},
			{"%%acmd%%", acmd},
			{"%%uid%%", (uid != null) ? uid.toEncodeString() : "0"},
			{"%%open_mailbox%%", (Text.isEmpty(mailboxName)) ? "" : Text.escapeHtmlText(mailboxName)},
			{"%%inbox%%", xgate.conf().getInboxDisplayName()},
			{"%%trash%%", xgate.conf().getTrashDisplayName()},
			{"%%mailbox_button%%", writer.getMailboxButton(xgContext, xgate)}
		};
		
		// 削除メニューの表示決定
		
		Vector v = new Vector();
		// The SHOW_DELETE_MENU symbol is passed to printPage only when the mailer context has a
		// non-empty trash mailbox name.
		if(!Text.isEmpty(xgContext.getMailerContext().getTrashName())) {
			v.addElement("SHOW_DELETE_MENU");
		}
		Object[] symbols = v.toArray();
		
		// 表示ページの出力

		xgContext.printPage(res, "aliasmb",tags, symbols);
	}
	
	/**
	 * メールボックスのツリーを取得します
	 * @param session
	 * @return
	 */
	public MailboxTree getMailBoxList(HttpSession session) {
		XGateContext xgContext = XGateContext.getInstance(session);
		// The tree is built once per session and reused. showMailboxList reads Delim only after
		// this call has stored it.
		MailboxTree treeParser = (MailboxTree) session.getAttribute("MailBox");

		if (treeParser == null) {
			// メールボックスのリストを取得
			MailboxAttribute[] mbl = xgContext.getMailerContext().getMailboxList();
			// An empty or missing list is not cached, so the next call asks the mailer context
			// again.
			if (mbl == null || mbl.length == 0) return null;

			// メールボックスを解析
			treeParser = new MailboxTree();
			treeParser.parse(mbl);
			session.setAttribute("MailBox", treeParser);
			// The delimiter is taken from the first mailbox only.
			session.setAttribute("Delim", mbl[0].getDelimitter());
		}

		return treeParser;
	}
	
	/**
	 * メールボックス・ツリーを構築します
	 * @param session
	 * @param buffer
	 * @param tree
	 * @param terminal
	 * @param bLoad
	 * @param isShowDetail
	 * @param acmd
	 * @throws IOException
	 */
	public void appendMailboxList(HttpSession session, StringBuffer buffer, 
		MailboxTreeItem tree, 
		XGateContext terminal, boolean bLoad, boolean isShowDetail, String acmd
	) throws IOException {
		GateWriter writer = terminal.getWriter();
		String itemText = terminal.getIncludeTemplateString("aliasmb_item");
		String childText = terminal.getIncludeTemplateString("aliasmb_child");
		String dirText = terminal.getIncludeTemplateString("aliasmb_dir");
		// Children are sorted in place before rendering, so the output follows the tree's sort
		// order.
		tree.sortChildren();
		LinkedList list = tree.getChildrenItems();
		MailboxStatus status = null;
		String image;

		Hashtable statusTable = (Hashtable)session.getAttribute("MailboxStatus");
		// bLoad discards the cached counts, so every status is fetched again. When no table is
		// stored yet, or bLoad is set, each recursion level starts its own table and the outermost
		// level stores its table last. Otherwise all levels share the stored table object.
		if (bLoad || statusTable == null) statusTable = new Hashtable();
		
		// ツリーを巡回

		for (int i = 0; i < list.size(); i++) {
			String text = itemText;
			MailboxTreeItem child = (MailboxTreeItem)list.get(i);
			// This is the default image, which unopened leaf mailboxes keep.
			image = new StringBuffer().append("mailbox_close2").
				append(terminal.getImageExt()).toString();
			
			// Items without a value use the dir template with a cabinet image, cabinet2 when
			// selected or when a leaf. A mailbox with children uses the item template with the "2"
			// images when selected and the child template with plain images otherwise. Example: an
			// unselected open mailbox with children gets childText and mailbox_open plus the image
			// extension.
			if (child.hasMoreChildren()) {
				// 子供のメールボックスを含む場合の処理

				if (child.getValue() == null) {
					text = dirText;
					if (child.isSelect()) {
						image = new StringBuffer().append("cabinet2").
							append(terminal.getImageExt()).toString();
					} else {
						image = new StringBuffer().append("cabinet").
							append(terminal.getImageExt()).toString();
					}
				} else {
					if (child.isSelect()) {
						if (child.isOpen()) {
							image = new StringBuffer().append("mailbox_open2").
								append(terminal.getImageExt()).toString();
						} else {
							image = new StringBuffer().append("mailbox_close2").
								append(terminal.getImageExt()).toString();
						}
					} else {
						text = childText;
						if (child.isOpen()) {
							image = new StringBuffer().append("mailbox_open").
								append(terminal.getImageExt()).toString();
						} else {
							image = new StringBuffer().append("mailbox_close").
								append(terminal.getImageExt()).toString();
						}
					}
				}
			} else {
				if (child.getValue() == null) {
					text = dirText;
					image = new StringBuffer().append("cabinet2").
						append(terminal.getImageExt()).toString();
				} else {
					if (child.isOpen()) {
						image = new StringBuffer().append("mailbox_open2").
							append(terminal.getImageExt()).toString();
					} else {
						if (child.getValue() == null) {
							image = new StringBuffer().append("cabinet2").
								append(terminal.getImageExt()).toString();
						}
					}
				}
			}
			
			// メールボックスの状態を取得

			if (isShowDetail) {
				// Counts are fetched only for mailboxes missing from the table, keyed by full path
				// name.
				if (!statusTable.containsKey(child.getFullPathName())) {
					status = new MailboxStatus();
					terminal.getMailerContext().
						getMailboxStatus(child.getFullPathName(), status);
					statusTable.put(child.getFullPathName(), status);
				} else {
					status = (MailboxStatus)statusTable.get(child.getFullPathName());
				}
			}
			// With details off, status stays null and the count tags are empty, while the detail
			// block is wrapped in an HTML comment. Open mailboxes are wrapped in bold tags.
			String[][] tags = {
				{"%%space%%", getSpace(terminal, child.getLevel())},
				{"%%value%%", MailboxTreeItem.encode(child.getFullPathName())},
				{"%%text%%", writer.escapeText(child.getDisplayName())},
				{"%%total%%", isShowDetail ? String.valueOf(status.getTotalCount()) : ""},
				{"%%unseen%%", isShowDetail ? String.valueOf(status.getUnseenCount()) : ""},
				{"%%childsize%%", isShowDetail ? String.valueOf(child.getChildrenItems().size()) : ""},
				{"%%image%%", image},
				{"%%fullname%%", child.getFullPathName()},
				{"<!-- bold text start -->", child.isOpen() ? "<B>" : ""},
				{"<!-- bold text end -->", child.isOpen() ? "</B>" : ""},
				{"<!-- detail view start -->", isShowDetail ? "" : "<!--"},
				{"<!-- detail view end -->", isShowDetail ? "" : "-->"},
				{"%%acmd%%", acmd}
			};

			buffer.append(terminal.replaceString(text, tags));
			// Only selected items are expanded, and their children are appended right after them,
			// one level deeper.
			if (child.isSelect()) {
				appendMailboxList(session, buffer, child, terminal, bLoad, isShowDetail, acmd);
			}
		}
		// The table is stored back after the walk, so later renders reuse the counts.
		session.removeAttribute("MailboxStatus");
		session.setAttribute("MailboxStatus", statusTable);
	}

	/**
	 * Builds the indent for a tree level by repeating the aliasmb_space fragment level times,
	 * giving an empty string for level 0.
	 */
	protected String getSpace(XGateContext terminal, int level) {
		StringBuffer space = new StringBuffer();
		for(int i = 0; i < level; i ++)
			space.append(terminal.getIncludeTemplateString("aliasmb_space"));
		return space.toString();
	}
	
	/**
	 * Looks up a resource string in the context's language.
	 */
	public String getResourceString(XGateContext terminal, String key) {
		return xgate.getResourceString(terminal.getLanguage(), key);
	}
	
}
