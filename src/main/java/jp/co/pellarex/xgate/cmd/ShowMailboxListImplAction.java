/*
 * Builds the mailbox selection screen for the command marker left in the xgate.command request
 * attribute, and does nothing without it. For PC terminals it expunges on RELOAD_MAILBOX, closes
 * the selected mailbox and hands rendering to MailboxListPageHelper. For other terminals it
 * resolves the root folder, using the MailboxPath session attribute for SHOW_MAILBOX_LIST.
 * showMailboxList then renders one page of up to eight numbered child mailboxes with back,
 * previous and next links. showMailboxList also rewrites MailboxPath, so the next
 * SHOW_MAILBOX_LIST request works relative to the folder shown last.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.MailboxListPageHelper;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.MailboxTree;
import jp.co.pellarex.xgate.web.MailboxTreeItem;

/**
 * 
 * 
 * @model-comment
 *  メールボックス一覧画面 実処理Action
 */
public class ShowMailboxListImplAction extends AuthenticateStateCommandAction {


	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws CommandProcessException, IOException {
		
		final HttpSession session = req.getSession();
		final XGateContext xgContext = XGateContext.getInstance(session);
		final MessageUid uid = Utils.getUID(req);
		
		// A null marker returns null without writing any response.
		final String command = (String) req.getAttribute("xgate.command");
		
		if (command == null) {
			return null;
		}
		
		String acmd = HtmlTool.getSafeParameter(req, "acmd");
		if (xgContext.isPC()){
			// On PC, a missing acmd or the literal "undefined" defaults to CHANGE_MAILBOX.
			if(Text.isEmpty(acmd) || acmd.equalsIgnoreCase("undefined")){
				acmd = "CHANGE_MAILBOX";
			}
			
			MailerContext context = xgContext.getMailerContext();
			
			boolean isReload = false;
			
			// The expunge has to run while the mailbox is still selected, before closeMailbox
			// below, and isReload records that it happened for showMailboxList.
			if(context.isSelected() && command.equals("RELOAD_MAILBOX")){
				// 選択メールボックスでリロード⇒EXPUNGEさせる。
				context.expungeMessage();
				isReload = true;
			}
			if(context.isSelected()){
				context.closeMailbox();
			}
			int page = Text.parseInt(req.getParameter("page"), 0);

			String select = null;
			
			String mailboxName = MailboxTreeItem.encode(context.getMailbox().getName());

			if(req.getParameter("root") != null){
				select = MailboxTreeItem.decode(req.getParameter("root"));
			}

			MailboxListPageHelper mailboxListHelper = new MailboxListPageHelper(this.xgate());
			mailboxListHelper.showMailboxList(req, res, mailboxName, acmd, select, page, isReload);

		} else {
			// Non-PC terminals must send acmd; without it the error leads back to the top page
			// command.
			if (Text.isEmpty(acmd)) { // Can't be blank
				throw new CommandProcessException("IMVALID_COMMAND", this.getToppageCommandID());
			}
			// get current page(base 0)
			int page = Text.parseInt(req.getParameter("page"), 0);
			String path = (String) session.getAttribute("MailboxPath");
			String root = req.getParameter("root");
			if (Text.isEmpty(root)) {
				root = null;
			} else {
				root = MailboxTreeItem.decode(root);
			}
			// For SHOW_MAILBOX_LIST only, root is taken relative to the last shown folder: with
			// MailboxPath "INBOX/", a root of "sub" becomes "INBOX/sub", and an empty root drops
			// the trailing delimiter to give "INBOX" again.
			if (command.equals("SHOW_MAILBOX_LIST") && path != null) {
				if (root != null && root.length() > 0) {
					root = new StringBuffer(path).append(root).toString();
				} else {
					root = path.substring(0, path.length() - 1);
				}
			}
			this.showMailboxList(res, session, uid, xgContext, acmd, root, page);
		}
		
		return null;
	}
	
	
	/**
	 * Renders the aliasmb page for one page of root's children, choosing a template for each child
	 * and numbering entries with keys 1 to 8.
	 */
	private void showMailboxList(HttpServletResponse res, HttpSession session, MessageUid uid,
			XGateContext xgContext, String acmd, String root, int page) throws IOException {
		GateWriter writer = xgContext.getWriter();
		final String itemText = xgContext.getIncludeTemplateString("aliasmb_item");
        final String childText = xgContext.getIncludeTemplateString("aliasmb_child");
        final String dirText = xgContext.getIncludeTemplateString("aliasmb_dir");
		StringBuffer sb = new StringBuffer();
		Logger.debug(new StringBuffer("root : ").append(root).toString());
		//----- PATCH for Absolute MailAliasBox
		HttpSession sessionCopy = session;
		String inbox_text = null;
		String trash_text = null;
		String outbox_text = null;
		// These tags are filled in during the loop for the inbox, trash and outbox entries, and
		// their key and keychar values stay null.
		String[][] inbox_tags = {
				{ "%%key%%", null },
				{ "%%keychar%%", null},
				{ "%%value%%", null},
				{ "%%text%%", null}
			};
		String[][] trash_tags = {
				{ "%%key%%", null },
				{ "%%keychar%%", null},
				{ "%%value%%", null},
				{ "%%text%%", null}
			};
		String[][] outbox_tags = {
				{ "%%key%%", null },
				{ "%%keychar%%", null},
				{ "%%value%%", null},
				{ "%%text%%", null}
			};
		String[][] tags = null;
		final MailboxTree treeParser = new MailboxListPageHelper(this.xgate()).getMailBoxList(sessionCopy);
		// A null or empty root means the top of the tree, and a root that is not found also falls
		// back to the top.
		MailboxTreeItem tree = treeParser == null ? null : (root == null || root.length() == 0) ? treeParser.getRoot()
				: treeParser.getMailBox(root);
		if (tree == null) {
			Logger.trace(new StringBuffer("Treemailbox is null : ").append(root).toString());
			tree = treeParser.getRoot();
		}
		int cnt = 1;
		int pos = 0;
		// MailboxPath is cleared first and set again only when a root was given, as the full path
		// plus the delimiter, which executeImpl later prefixes onto relative roots.
		session.removeAttribute("MailboxPath");
		if ((root != null && root.length() > 0)) {
			session.setAttribute("MailboxPath", new StringBuffer(String.valueOf(tree.getFullPathName()))
					.append(tree.getDelimitter()).toString());
		}
		// The back link points to the parent through root=, or carries no root when the parent is
		// empty; it takes slot 1, so the children are numbered from 2.
		if ((root != null && root.length() > 0) && tree != null) {
			String parent = tree.getParent();
			tags = new String[][] {
					{"%%root%%", ((parent != null && parent.length() != 0) ? new StringBuffer(
							String.valueOf(writer.getAmp())).append("root=").append(MailboxTreeItem.encode(parent))
							.toString() : "")}, {"%%text%%", this.getResourceString(xgContext, "LABEL_BACK")}
			};
			sb.append(xgContext.replaceStringFromTemplate("aliasmb_parent", tags));
			cnt++;
			if (page > 0) {
				pos = page * 6 + 1;
			}
		} else {
			if (page > 0) {
				pos = page * 7 + 1;
			}
		}
		if (tree.hasMoreChildren() == true) {
			// The previous-page link uses key * and page - 1, and appears only after page 0.
			if (page > 0) {
				tags = new String[][] {
						{"%%key%%", "*"},
						{"%%keychar%%", "[*]"},
						{"%%text%%", this.getResourceString(xgContext, "LABEL_PREVPAGE")},
						{"%%root%%", ""},
						{"%%page%%", Integer.toString(page - 1)}
				};
				sb.append(xgContext.replaceStringFromTemplate("aliasmb_page", tags));
			}
			List childrenList = tree.getChildrenItems();
			if(childrenList!= null){
				// The list from getChildrenItems is sorted in place into the children's natural
				// order.
				Collections.sort(childrenList);
			}
			boolean nextpage = false;
			for (int n = 0; childrenList != null && n < childrenList.size(); n++) {
				MailboxTreeItem childBox = (MailboxTreeItem) childrenList.get(n);
				// Keys cycle from 1 to 8 based on cnt, so cnt 9 gives 1 and cnt 16 gives 8.
				tags = new String[][] {
						{"%%key%%", Integer.toString((cnt % 8 == 0 ? 8 : cnt % 8))},
						{"%%keychar%%", writer.getKeyCharacter((cnt % 8 == 0 ? 8 : cnt % 8))},
						{"%%value%%", MailboxTreeItem.encode(childBox.getFileName())},
						{"%%text%%", writer.escapeText(childBox.getDisplayName())}
				};
				String text = itemText;

				// Leaves use aliasmb_item; a child with its own children uses aliasmb_dir when its
				// value is null and aliasmb_child otherwise.
				if (childBox.hasMoreChildren()) {
					if (childBox.getValue() == null) {
						text = dirText;
					} else {
						text = childText;
					}
				}
				//----- PATCH Absolute MailAliasBox
				if (acmd.equals("CHANGE_MAILBOX") && childBox.getChildrenItems().size() == 0) {
					XGateContext terminal = XGateContext.getInstance(session);
					MailerContext context = terminal.getMailerContext();
					//find Inbox,Outbox,Trash Box
					if ("inbox".compareToIgnoreCase(childBox.getFileName()) == 0) {
						inbox_text = text;
						inbox_tags[2][1] = MailboxTreeItem.encode(childBox.getFileName());
						inbox_tags[3][1] = writer.escapeText(childBox.getDisplayName());
						continue;
					}
					if ((context.getTrashName()).compareTo(childBox.getFileName()) == 0) {
						trash_text = text;
						trash_tags[2][1] = MailboxTreeItem.encode(childBox.getFileName());
						trash_tags[3][1] = writer.escapeText(childBox.getDisplayName());
						continue;
					}
					if ((conf().getOutboxMailboxName()).compareTo(childBox.getFileName()) == 0) {
						outbox_text = text;
						outbox_tags[2][1] = MailboxTreeItem.encode(childBox.getFileName());
						outbox_tags[3][1] = writer.escapeText(childBox.getDisplayName());
						continue;
					}
				}
				// Page p shows entries whose cnt runs from 8p+1 to 8p+8, and the first cnt beyond
				// 8(p+1) sets nextpage; since cnt then stops growing, every later child sets it
				// too. With a back link, children take cnt 2 to 8 on page 0, so seven show there,
				// while page 1 shows cnt 9 to 16.
				if (cnt > (1 + page) * 8 && n < childrenList.size()) {
					nextpage = true;
				} else {
					if ((cnt - 1) / 8 == page) {
						sb.append(xgContext.replaceString(text, tags));
					}
					cnt++;
				}
			}
			// The list ends with a next link (key #, page + 1) when entries remain, and otherwise
			// with the aliasmb_noop bottom marker, which uses %%subject%% instead of %%text%%.
			if (nextpage) {
				tags = new String[][] {
						{"%%key%%", "#"},
						{"%%keychar%%", "[#]"},
						{"%%text%%", this.getResourceString(xgContext, "LABEL_NEXTPAGE")},
						{"%%root%%", ""},
						{"%%page%%", Integer.toString(page + 1)}
				};
				sb.append(xgContext.replaceStringFromTemplate("aliasmb_page", tags));
			} else {
				tags = new String[][] {
						{"%%key%%", "#"},
						{"%%keychar%%", "[#]"},
						{"%%subject%%", this.getResourceString(xgContext, "LABEL_BOTTOM")}
				};
				sb.append(xgContext.replaceStringFromTemplate("aliasmb_noop", tags));
			}
		}
		String msg = "";
		// Any other acmd leaves the prompt empty.
		if (acmd.equals("CHANGE_MAILBOX")) {
			msg = this.getResourceString(xgContext, "MAIL_CHOICE_MAILBOX");
		} else if (acmd.equals("COPY_MESSAGE")) {
			msg = this.getResourceString(xgContext, "MAIL_CHOICE_COPY");
		} else if (acmd.equals("MOVE_MESSAGE")) {
			msg = this.getResourceString(xgContext, "MAIL_CHOICE_MOVE");
		}
		StringBuffer ab = new StringBuffer();
		// The special mailboxes are written in inbox, trash, outbox order on every page,
		// independent of paging.
		if (acmd.equals("CHANGE_MAILBOX")) {
			if (inbox_text != null) {
				ab.append(xgContext.replaceString(inbox_text, inbox_tags));
			}
			if (trash_text != null) {
				ab.append(xgContext.replaceString(trash_text, trash_tags));
			}
			if (outbox_text != null) {
				ab.append(xgContext.replaceString(outbox_text, outbox_tags));
			}
		}
		tags = new String[][] {
				{ "%%msg%%", msg },
				{ "%%show_mailbox%%", sb.toString() },
				{ "%%anchor_inbox%%", ab.toString() },
				{ "%%cmd%%", acmd },
				{ "%%uid%%", (uid != null) ? uid.toEncodeString() : "0" }
		};
		xgContext.printPage(res, "aliasmb", tags);
	}


}
