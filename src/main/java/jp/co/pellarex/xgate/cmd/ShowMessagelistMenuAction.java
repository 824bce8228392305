/*
 * Builds the menu page shown over the message list. It works out where "top" and "bottom" of the
 * list point given the account's sort order, and chooses the inbox, trash or folder sub-menu by
 * mailbox display name. That sub-menu is included only when a trash mailbox name is set. It then
 * prints the "menu_msglist" template with tags and optional phonebook and easy-login symbols.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.Utils;

public class ShowMessagelistMenuAction extends AuthenticateStateCommandAction {
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {

        HttpSession session = req.getSession();
        XGateContext terminal = XGateContext.getInstance(session);

        GateWriter writer = terminal.getWriter();

        MessageUid uid = Utils.getUID(req);

        MailerContext context = terminal.getMailerContext();
        GateAccount account = terminal.getAccount();

        // A missing uid becomes an empty MessageUid. If its encoded form is empty, the "0"
        // fallback below is used in the %%uid%% tag.
        if (uid == null) uid = new MessageUid();


        // In newest-first order the top of the list is message number totalCount and the bottom is
        // 0; otherwise the two are reversed. For example, with 30 messages in newest-first order,
        // top uses 30 and bottom uses 0. Math.max keeps a negative count at 0.
        MessageUid top_uid = context.getUidFromMessageNumber(
                account.isShowMessageListNewer()
                    ? Math.max(context.getTotalCount(), 0)
                    : 0);
        String menu_top;
        // When no uid maps to that number, the top link goes to the list command without a uid.
        if (top_uid == null) {
            menu_top = writer.getMessageDest(getToppageCommandID());
        } else {
            menu_top = writer.getMessageDest(getToppageCommandID(), top_uid);
        }

        MessageUid bottom_uid = context.getUidFromMessageNumber(
                account.isShowMessageListNewer() ? 0 : Math.max(context.getTotalCount(), 0));
        String menu_bottom = writer.getMessageDest(getToppageCommandID(), bottom_uid);
        
        
        String mailbox = context.getMailbox().getDisplayName();
        if(mailbox == null) {
            mailbox = "";
        }
        
        
        String template;
        if(mailbox.equalsIgnoreCase(conf().getInboxDisplayName())) {
            template = "menu_inboxlist";
        } else if(mailbox.equalsIgnoreCase(conf().getTrashDisplayName())) {
            template = "menu_trashlist";
        } else {
            template = "menu_folderlist";
        }

        String menulist = "";
        // The folder-specific sub-menu is left empty when the context has no trash mailbox name.
        if (!Text.isEmpty(context.getTrashName())) {
            menulist = terminal.getIncludeTemplateString(GateWriter.getTemplateName(template,  account.isUsePop()));
        }
        
        String delete_msg = getResourceString(terminal, "MAIL_DELETE");
        
        String menu_search = context.isSearchMode()
            ? getResourceString(terminal, "MENU_SEARCH_OFF")
            : getResourceString(terminal, "MENU_SEARCH");

            String uidstring = uid.toEncodeString();
            if(Text.isEmpty(uidstring)) {
                uidstring = "0";
            }

        // The next uid after the current one; when there is none, the %%uid_bk%% tag value is
        // null.
        MessageUid uid_bk = context.getNextUid(uid);
        String[][] tags = {
            { "%%menulist%%", menulist },
            { "%%menu%%", writer.getMessageDest("SHOW_POTAL") },
            { "%%menu_top%%", menu_top },
            { "%%menu_last%%", menu_bottom },
            { "%%delete_msg%%", delete_msg },
            { "%%uid%%", uidstring },
            { "%%uid_bk%%", uid_bk == null ? null : uid_bk.toEncodeString() },
            { "%%trash%%", conf().getTrashDisplayName() },
            { "%%inbox%%", conf().getInboxDisplayName() },
            { "%%folder%%", getAliasIndex(context) },
            { "%%menu_search%%", menu_search }
        };


        template = GateWriter.getTemplateName("menu_msglist", terminal.isUsePop());

        // Each slot is filled only when its feature is enabled, and otherwise stays null in the
        // array passed to printPage.
        String[] symbols = new String[2];
        if (xgate().isUsePhonebook()) {
            symbols[0] = "USE_PHONEBOOK";
        }
        if (xgate().conf().isEasyLoginStyle()) {
            symbols[1] = "USE_EASYLOGIN";
        }
        terminal.printPage(res, template, tags, symbols);
         return null;
    }
}
