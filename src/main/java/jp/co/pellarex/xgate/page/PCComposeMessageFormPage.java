/*
 * Builds and prints the PC "sendmail" compose form for a SimpleMessage. On the first display it
 * sets the message's Reply-To and, when the account sends BCC, adds a BCC address. It then
 * collects fragments for the detail section, menu, three signatures, attachment list and default
 * addresses, and fills the "sendmail" template with them. Request parameters are read through an
 * XGateMultipartRequest wrapper, and show is synchronized on the page instance.
 */
package jp.co.pellarex.xgate.page;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.UrlParser;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.cmd.ShowSignentryAction;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.XGateMultipartRequest;

public class PCComposeMessageFormPage {
    /** WEB版とPDA版の処理を保持します. */
    private XGate xgate = null;

    /**
     * コンストラクタ.
     * @param xgate WEB版とPDA版の処理を保持します.
     */
    public PCComposeMessageFormPage(XGate xgate) {
        this.xgate = xgate;
    }

    /**
     * 送信フォームを表示します.
     * @throws IOException ネットワーク障害が発生した場合.
     */
    public synchronized void show(SimpleMessage mail, HttpServletRequest request, HttpServletResponse res, boolean isFirst)
    throws IOException
    {
        XGateMultipartRequest req = new XGateMultipartRequest(xgate, request);
        final XGateContext xgContext = XGateContext.getInstance(req.getSession());
        final String mailboxName = req.getParameter("open_mailbox");
        // acmd is passed through HtmlTool.trimSpecialChar, and only "DETAIL", ignoring case, turns
        // on the full detail section.
        final String acmd = HtmlTool.trimSpecialChar(req.getParameter("acmd"));
        final boolean bDetail =
            !Text.isEmpty(acmd) && acmd.equalsIgnoreCase("DETAIL");

        String trans_message = "";
        // A message with an attached message gets the attach-template notice followed by the
        // localized text.
        if (mail.hasAttachMessage()) {
            trans_message = xgContext.getIncludeTemplateString("message_attach") +
                getResourceString(xgContext, "SEND_ATTACH_MESSAGE");
        }

        // Address seeding happens only when isFirst is true; later calls leave the message's
        // Reply-To and BCC as they are. An empty account BCC address falls back to the account's
        // own mail address.
        if (isFirst) {
            // Reply-To
            mail.setReplyTo(xgContext.getAccount().getReplyAddress());
            // BCC
            if (xgContext.getAccount().isSendBcc()) {
                String bcc = xgContext.getAccount().getBccAddress();
                if (Text.isEmpty(bcc)) {
                    bcc = xgContext.getAccount().getMailAddress();
                }
                mail.addBcc(bcc);
            }
        }

        // detailTags are read after the seeding above, so a first display shows the seeded BCC and
        // Reply-To.
        final String[][] detailTags = {
            {"%%bcc%%", mail.getBccString()},
            {"%%replyto%%", mail.getReplyTo()},
            {"%%caution_bcc%%", xgContext.getIncludeTemplateString("caution_bcc")}
        };

        String template = "sendmail_menu";
        // With LDAP in use the template name becomes "sendmail_menuldap".
        if (xgate.isUseLdap()) template += "ldap";

        String menuTemplate = xgContext.getIncludeTemplateString(template);
        final String[][] menuTags = {{"%%acmd%%", acmd}};

        GateAccount account = xgContext.getAccount();
        // Signature slots "0", "1" and "2" each pass through ShowSignentryAction.getSignature and
        // are then URL-escape-encoded for %%sign0%% to %%sign2%%.
        String sign0 = UrlParser.encodeEscapeString(ShowSignentryAction.getSignature(account.getSignature("0")));
        String sign1 = UrlParser.encodeEscapeString(ShowSignentryAction.getSignature(account.getSignature("1")));
        String sign2 = UrlParser.encodeEscapeString(ShowSignentryAction.getSignature(account.getSignature("2")));

        String replyAddress = "";
        if(!Text.isEmpty(xgContext.getAccount().getReplyAddress())){
            replyAddress = xgContext.getAccount().getReplyAddress();
        }
        // The default BCC comes from the account, not the message, using the same fallback to the
        // own address, and stays empty when the account does not send BCC.
        String bccAddress = "";
        if(xgContext.getAccount().isSendBcc()){
            bccAddress = xgContext.getAccount().getBccAddress();
            if( Text.isEmpty(bccAddress) ){
                bccAddress = xgContext.getAccount().getMailAddress();
            }
        }

        final StringBuffer attachFiles = new StringBuffer();
        final Enumeration file = mail.getAttachFileNames();
        final String templateFile = xgContext.getIncludeTemplateString("sendmail_attach");
        // Each attachment name fills one "sendmail_attach" fragment, raw in %%filename%% and
        // HTML-escaped in %%name%%.
        while( file.hasMoreElements() ) {
            final String name = (String)file.nextElement();
            final String tags[][] = {
                    {"%%filename%%", name},
                    {"%%name%%", Text.escapeHtmlText(name)}
            };
            attachFiles.append(xgContext.replaceString(templateFile, tags));
        }
        // With isCustomerTBS on and no attachments, the list shows the localized empty-attachment
        // text in red.
        if( xgate.conf().isCustomerTBS() ){
            if( attachFiles == null || attachFiles.length() == 0 ){
                attachFiles.append("<font color=\"red\">"
                        + getResourceString(xgContext, "EMPTY_ATTACH_MESSAGE") + "</font>");
            }
        }

        final String bccTags[][] = {{"%%bcc%%", mail.getBccString()},{"%%caution_bcc%%", xgContext.getIncludeTemplateString("caution_bcc")}};
        
        // %%detail%% is the full detail section for DETAIL, otherwise the BCC-only section under
        // isCustomerTBS, otherwise empty; %%open_mailbox%% is null when the request has no
        // open_mailbox parameter.
        final String[][] tags = {
                {"%%to%%", Text.escapeHtmlText(mail.getToString())},
                {"%%cc%%", Text.escapeHtmlText(mail.getCcString())},
                {"%%sub%%", Text.escapeHtmlText(mail.getSubject())},
                {"%%text%%", Text.escapeHtmlText(mail.getBodyText())},
                {"%%detail%%", bDetail ? xgContext.replaceStringFromTemplate("sendmail_detail", detailTags) :
                    xgate.conf().isCustomerTBS() ? xgContext.replaceStringFromTemplate("sendmail_detail_bcc", bccTags) : ""},
                {"%%acmd%%", acmd},
                {"%%sign0%%", sign0},
                {"%%sign1%%", sign1},
                {"%%sign2%%", sign2},
                {"%%top%%", ""},
                {"%%open_mailbox%%", mailboxName == null ? null : Text.escapeHtmlText(mailboxName)},
                {"%%mailbox_button%%", xgContext.getWriter().getMailboxButton(xgContext, xgate)},
                {"%%trans_message%%", trans_message},
                // default bcc
                {"%%default_bcc%%", bccAddress},
                // default replyto
                {"%%default_replyto%%", replyAddress},
                {"%%attach_files%%", attachFiles.toString()},
                {"%%menu%%", xgContext.replaceString(menuTemplate, menuTags)},
                {"%%caution_cc%%", xgContext.getIncludeTemplateString("caution_cc")}
        };
        // 送信フォームを表示します.
        xgContext.printPage(res, "sendmail", tags);
    }

    protected String getResourceString(XGateContext terminal, String key) {
        return xgate.getResourceString(terminal.getLanguage(), key);
    }
}
