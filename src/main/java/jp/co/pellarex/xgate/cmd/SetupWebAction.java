/*
 * Renders the "setup_web" settings page from the account's reply quote string, its three
 * signatures, its PC message list page size and the open mailbox. A null quote string shows as ">
 * ", and an empty page size shows PAGE_SIZE.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.HtmlTool;

public class SetupWebAction extends AuthenticateStateCommandAction {
    /**
     * This is only the displayed fallback when the account's PC page size is empty, giving "20";
     * it is public, static and not final.
     */
    public static int PAGE_SIZE = 20;

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        XGateContext xgContext = XGateContext.getInstance(req);
        GateAccount account = xgContext.getAccount ();

        String indent = account.getReplyQuoteString ();
        String mailboxName = HtmlTool.getSafeParameter(req, "open_mailbox");

        // Signature keys "0", "1" and "2" map to the tags %%signature_1%% through %%signature_3%%.
        String[][] tags = {
                {"%%indent%%", indent != null ? indent : "> " },
                {"%%signature_1%%", account.getSignature ("0") },
                {"%%signature_2%%", account.getSignature ("1") },
                {"%%signature_3%%", account.getSignature ("2") },
                {"%%title_max%%", Text.isEmpty (account.getMessageListPageSizePC()) ? 
						             String.valueOf(PAGE_SIZE) :
												 account.getMessageListPageSizePC()},
                {"%%open_mailbox%%", Text.isEmpty (mailboxName) ? "" : mailboxName },
                {"%%mailbox_button%%", xgContext.getWriter().getMailboxButton(xgContext, xgate())}
        };
        xgContext.printPage (res, "setup_web", tags);
        return null;
    }
}
