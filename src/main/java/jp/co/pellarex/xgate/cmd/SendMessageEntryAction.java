/*
 * Opens the compose form and chooses the page and the message source by terminal type. PC
 * terminals either restore the session's saved draft when cancel=true is passed or rebuild the
 * message from the request, and then show the PC form page. PDA terminals get a newly created
 * message. Other terminals also get a new message, with the account's automatic Bcc and an
 * optional To address passed from the address book, before the ordinary form page is shown.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;
import jp.co.pellarex.xgate.page.PCComposeMessageFormPage;
import jp.co.pellarex.xgate.util.ComposeMessage;

/**
 * メール送信のエントリー
 */
public class SendMessageEntryAction extends AuthenticateStateCommandAction {
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        HttpSession session = req.getSession();
        XGateContext terminal = XGateContext.getInstance(session);
        if (terminal.isPC()) {
            SimpleMessage mail = null;
            String cancel = req.getParameter("cancel");
            // cancel must equal true, ignoring case. When no draft is stored, the MAIL_NODATA
            // error is shown and no form renders.
            if (!Text.isEmpty(cancel) && cancel.equalsIgnoreCase("true")) {
                // キャンセルボタン押下
                mail = ComposeMessage.getMailItem(session);
                if (mail == null) {
                    terminal.showErrorID(res, "MAIL_NODATA", "SEND_MESSAGE_ENTRY",
                        12);
                    return null;
                }
            } else {
                mail = ComposeMessage.getMailItem(this.xgate(), req);
            }

            PCComposeMessageFormPage page = new PCComposeMessageFormPage(this.xgate());
            // An entry parameter of new, in any letter case, sets the page's final argument to
            // true.
            page.show(mail, req, res, "new".equalsIgnoreCase(req.getParameter("entry")));
        } else if (terminal.isPDA()) {
            SimpleMessage mail = ComposeMessage.createMailItem(this.xgate(), req);
            ComposeMessageFormPage page = new ComposeMessageFormPage(this.xgate());
            page.show(mail, req, res);
        } else {
            SimpleMessage mail = ComposeMessage.createMailItem(this.xgate(), req);
            // *************************Bcc送信機能***********************************
            if (terminal.getAccount().isSendBcc()) {
                String bcc_address = terminal.getAccount().getBccAddress();

                // A blank or whitespace-only Bcc setting falls back to the account's own address;
                // for example, a Bcc setting of spaces sends the copy to the user.
                if (bcc_address != null && bcc_address.trim().length() != 0) {
                    mail.addBcc(bcc_address.trim());
                } else {
                    mail.addBcc(terminal.getAccount().getMailAddress());
                }
            }

            // アドレス帳から宛先をそのまま設定
            String toAddress = req.getParameter("toAddress");
            if (toAddress != null) {
                mail.addTo(toAddress);
            }

            ComposeMessageFormPage page = new ComposeMessageFormPage(this.xgate());
            page.show(mail, req, res);

        }

        return null;
    }

}
