/*
 * Shows the public address search entry form, unless a public search result is still in the
 * session, in which case the address list page is shown again. The form is filled from the message
 * being composed, which ComposeMessage.getMailItem builds from the request. It also uses the
 * account's default BCC and reply-to addresses and an optional detail block, all passed as
 * template tags to "sendpubadr_entry".
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.AddressListPage;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.HtmlTool;

public class SendMessagePaddressEntryAction extends AuthenticateStateCommandAction {

    static final int MAX_SUBJECT = 100;

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        final HttpSession session = req.getSession();
        final XGateContext terminal = XGateContext.getInstance(session);

        final Object searchResult = session
                .getAttribute("xgate.publicAddressBook.searchResult");
        // This is the same session key that SendMessagePaddressAction reads and removes once the
        // hit limit is exceeded; any non-null value counts as a result.
        if (searchResult != null) {
            new AddressListPage(xgate()).show(req, res, true);
        } else {
            showPublicAddressSearchEntry(req, res, session, terminal);
        }

        return null;
    }

    // 公開アドレスブックの入力画面を表示
    private void showPublicAddressSearchEntry(HttpServletRequest req,
            HttpServletResponse res, final HttpSession session, final XGateContext terminal) throws IOException {
        GateWriter writer = terminal.getWriter();
        // The current To, Cc, Bcc, Reply-To and subject are taken from this request, so values
        // typed so far survive the trip to the search form.
        SimpleMessage mail = ComposeMessage.getMailItem(xgate(), req);

        // acmd=detailが設定されている場合はdetailエントリを表示する
        String acmd = HtmlTool.getSafeParameter(req, "acmd");
        // The match ignores case, so "detail" and "Detail" both open the full detail block.
        boolean bDetail = (!Text.isEmpty(acmd) && acmd
                .equalsIgnoreCase("DETAIL"));

        String mailboxName = HtmlTool.getSafeParameter(req, "open_mailbox");

        // detailエントリ
        String[][] detailTags = { { "%%bcc%%", mail.getBccString() },
                { "%%replyto%%", mail.getReplyTo() },
                { "%%caution_bcc%%", XGateContext.getInstance(req.getSession()).getIncludeTemplateString("caution_bcc")} };

        // This stays "" when the account has no reply address, so the template never gets null
        // here.
        String replyAddress = "";
        if ( !Text.isEmpty (terminal.getAccount().getReplyAddress())) {
        	replyAddress = terminal.getAccount().getReplyAddress();
        }

        String bccAddress = "";
        // The BCC default is filled only when the account has BCC sending on; it uses the saved
        // BCC address and otherwise the account mail address.
        if ( terminal.getAccount ().isSendBcc() ) {
        	// アカウント設定に保存してあるアドレス、なければメールアドレス
            bccAddress = terminal.getAccount().getBccAddress();
            if ( Text.isEmpty (bccAddress) ) {
                bccAddress = terminal.getAccount().getMailAddress();
            }
        }

        // bccのみのDetailエントリ
        String[][] bccTags = { { "%%bcc%%", mail.getBccString() },
                { "%%caution_bcc%%", terminal.getIncludeTemplateString("caution_bcc") } };

        // 基本エントリ
        String[][] tags = {
                { "%%to%%", mail.getToString() },
                { "%%cc%%", mail.getCcString() },
                { "%%sub%%", mail.getSubject() },
                { "%%detail%%", (bDetail ? terminal.replaceStringFromTemplate(
                        "sendmail_detail", detailTags) : (conf().isCustomerTBS() ? terminal.replaceStringFromTemplate(
		                        "sendmail_detail_bcc", bccTags) : "")) },
                { "%%acmd%%", (bDetail ? "DETAIL" : "") },
                { "%%table%%", "" },
                { "%%open_mailbox%%", mailboxName },
                { "%%mailbox_button%%", writer.getMailboxButton(terminal, xgate()) },
                { "%%default_bcc%%", bccAddress },
                { "%%default_replyto%%", replyAddress },
                { "%%org_list%%", AddressListPage.getOrganizationList (xgate(), null) },
                { "%%caution_cc%%", XGateContext.getInstance(req.getSession()).getIncludeTemplateString("caution_cc") }
                };

        // %%detail%% gets the "sendmail_detail" block when acmd is DETAIL. Otherwise it gets the
        // BCC-only "sendmail_detail_bcc" block when conf().isCustomerTBS() holds, and "" in all
        // other cases. %%acmd%% echoes DETAIL so that the next request keeps the same mode.
        terminal.printPage(res, "sendpubadr_entry", tags);
    }
}
