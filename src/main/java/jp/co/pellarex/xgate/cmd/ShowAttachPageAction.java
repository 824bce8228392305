/*
 * Shows the attachment screen for a message being composed. executeImpl takes the message from
 * ComposeMessage and hands it to newMessageAttachPage. That method lists every attached file name
 * through the "sendmail_attach" fragment and prints the "sendattach" template. Non-PC clients
 * under one customer-specific setting get a reduced page that carries only the file list. All
 * other clients get the full page, with recipients, subject, menu and an optional detail block.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.HtmlTool;

public class ShowAttachPageAction extends AuthenticateStateCommandAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
            throws IOException {

        SimpleMessage mail = ComposeMessage.getMailItem(xgate(), req);

        //画面表示
        newMessageAttachPage(mail, req, res);

        return null;
    }

    /**
     * 添付ファイルページを開く.
     *
     * @param msg 作成中のメッセージ
     * @param req リクエスト
     * @param res レスポンス
     * @throws IOException
     */
    protected void newMessageAttachPage(SimpleMessage msg, HttpServletRequest req, HttpServletResponse res) throws IOException {

        XGateContext xgContext = XGateContext.getInstance(req.getSession());

        String acmd = HtmlTool.getSafeParameter(req, "acmd");
        // Detail mode is on when acmd equals "detail" in any letter case; it selects the full
        // detail block and sets %%acmd%% to "DETAIL".
        boolean bDetail = (!Text.isEmpty(acmd) && acmd.equalsIgnoreCase("detail"));
        // A missing acmd becomes "" so the menu tag below never receives null.
        if ( Text.isEmpty(acmd) )
            acmd = "";

        // 顧客設定による改修
        // PC以外の場合、簡略な添付画面を表示する
        if (conf().isCustomerTokyoGas() && !(xgContext.isPC())) {

            StringBuffer attachFiles = new StringBuffer();
            Enumeration file = msg.getAttachFileNames();
            while ( file.hasMoreElements() ) {
                String name = (String)file.nextElement();
                // The name is used unchanged, so both %%filename%% and %%name%% get the same text.
                String EncodeName = name;
                String[][] tags = {
                        {"%%filename%%", EncodeName},
                        {"%%name%%", name},
                    };
                attachFiles.append(xgContext.replaceStringFromTemplate("sendmail_attach", tags));
            }

            String[][] tags = {
                {"%%attach_file%%", attachFiles.toString()},
            };

            xgContext.printPage(res, "sendattach", tags);
            return;
        }

        // Used only in detail mode; unlike the BCC-only tags below, it also carries the reply-to
        // address.
        String[][] detailTags = {
            {"%%bcc%%", msg.getBccString()},
            {"%%replyto%%", msg.getReplyTo()},
            {"%%caution_bcc%%", xgContext.getIncludeTemplateString("caution_bcc")}
        };
        String mailboxName = req.getParameter("open_mailbox");
        // The LDAP setting picks which menu fragment is loaded; its %%acmd%% is filled from the
        // normalised acmd.
        String menuTemplate = xgContext.getIncludeTemplateString(
            (xgate().isUseLdap())?"sendattach_menuldap":"sendattach_menu");
        String[][] menuTags = {
            {"%%acmd%%", acmd},
        };

        StringBuffer attachFiles = new StringBuffer();
        Enumeration file = msg.getAttachFileNames();
        while ( file.hasMoreElements() ) {
            String name = (String)file.nextElement();
            String EncodeName = name;
            String[][] tags = {
                    {"%%filename%%", EncodeName},
                    {"%%name%%", name},
                };

            attachFiles.append(xgContext.replaceStringFromTemplate("sendmail_attach", tags));
        }

        String[][] bccTags = {
            {"%%bcc%%", msg.getBccString()},
            {"%%caution_bcc%%", xgContext.getIncludeTemplateString("caution_bcc")}
        };
        // %%detail%% is the full detail block in detail mode; otherwise, under the
        // customer-specific setting, it is the BCC-only block, and else it is empty. The subject
        // and mailbox name are HTML-escaped, while To and Cc go in as returned and become "" when
        // empty.
        String[][] tags = {
            {"%%mailbox_button%%", xgContext.getWriter().getMailboxButton(xgContext, xgate())},
            {"%%to%%", Text.isEmpty(msg.getToString()) ? "" : msg.getToString() },
            {"%%cc%%", Text.isEmpty(msg.getCcString()) ? "" : msg.getCcString() },
            {"%%sub%%", Text.isEmpty(msg.getSubject()) ? "" : Text.escapeHtmlText(msg.getSubject()) },
            {"%%detail%%", bDetail ?
                xgContext.replaceStringFromTemplate("sendmail_detail", detailTags) : (conf().isCustomerTBS()) ?
                    xgContext.replaceStringFromTemplate("sendmail_detail_bcc", bccTags) : ""
            },
            {"%%acmd%%", bDetail ? "DETAIL" : ""},
            {"%%open_mailbox%%", Text.isEmpty(mailboxName) ? "" : Text.escapeHtmlText(mailboxName)},
            {"%%menu%%", xgContext.replaceString(menuTemplate, menuTags)},
            {"%%attach_file%%",attachFiles.toString()},
            {"%%caution_cc%%", xgContext.getIncludeTemplateString("caution_cc")}
        };

        xgContext.printPage(res, "sendattach", tags);
    }
}
