/*
 * Renders the menu page for the message whose UID the request carries. The current mailbox's
 * display name picks one of three sub-menus (inbox, trash or any other folder), each in a POP or
 * non-POP variant. That fragment is merged into the "menu_message" template with the message's
 * UID, the next message's UID and a link back to the top page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.Utils;

/**
 * メール閲覧メニュー画面表示
 */
public class ShowMsgMenuAction extends AuthenticateStateCommandAction
{
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// コンテキストを初期化する
		XGateContext ctx = XGateContext.getInstance(req);
		GateWriter writer = ctx.getWriter();

		// uid 取得
		MessageUid uid = Utils.getUID(req);

		MailerContext context = ctx.getMailerContext();
		GateAccount account = ctx.getAccount();
		// A null display name becomes "", so the equalsIgnoreCase checks below cannot throw and
		// such a mailbox falls through to the folder menu.
		String menulist = context.getMailbox().getDisplayName();
		if (menulist == null)
			menulist = "";
		// 受信トレイ・トラッシュ・その他のフォルダでメニューを切り替える
		if (menulist.equalsIgnoreCase(conf().getInboxDisplayName()))
		{
			String template = GateWriter.getTemplateName("menu_inboxmsg", account.isUsePop());
			menulist = ctx.getIncludeTemplateString(template);
		}
		else if (menulist.equalsIgnoreCase(conf().getTrashDisplayName()))
		{
			String template = GateWriter.getTemplateName("menu_trashmsg", account.isUsePop());
			menulist = ctx.getIncludeTemplateString(template);
		}
		else {
			String template = GateWriter.getTemplateName("menu_foldermsg", account.isUsePop());
			menulist = ctx.getIncludeTemplateString(template);
		}

		String delete_msg = getResourceString(ctx, "MAIL_DELETE");
		String uid_bk = null;
		// uid_bk には次のメッセージのUIDを設定する
		MessageUid uid_bk_uip = context.getNextUid(uid);
		if (uid_bk_uip != null)
			uid_bk = uid_bk_uip.toEncodeString();
		String[][] tags = new String[][] { { "%%menulist%%", menulist }, { "%%menu_list%%", writer.getMessageDest(getToppageCommandID(), uid) },
			{ "%%delete_msg%%", delete_msg }, { "%%uid%%", uid.toEncodeString() }, { "%%uid_bk%%", uid_bk } };

		String template = GateWriter.getTemplateName("menu_message", account.isUsePop());
		ctx.printPage(res, template, tags);
		return null;
	}
}
