/*
 * Opens the PC compose form with a newly created message and fills To from select_adr when that
 * parameter is present. Unlike the entry command, it always passes true as the page's final
 * argument and never restores a saved draft.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.page.PCComposeMessageFormPage;
import jp.co.pellarex.xgate.util.ComposeMessage;

/**
 * メール送信のエントリー
 */
public class SendMessageEntryCreateAction extends AuthenticateStateCommandAction {
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        SimpleMessage mail = ComposeMessage.createMailItem(this.xgate(), req);
        String selectAddress = req.getParameter("select_adr");

        // An empty or missing select_adr leaves To as createMailItem built it.
        if (!Text.isEmpty(selectAddress)) {
            mail.addTo(selectAddress, false);
        }

        PCComposeMessageFormPage page = new PCComposeMessageFormPage(this.xgate());
        page.show(mail, req, res, true);
        return null;
    }

}
