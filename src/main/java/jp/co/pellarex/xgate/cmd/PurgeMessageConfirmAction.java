/*
 * Renders the purge_confirm page for the message named by the request's UID and returns null
 * because the page is already written.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.Utils;

/**
 * 選択したメッセージの削除確認ページ
 */
public class PurgeMessageConfirmAction extends AuthenticateStateCommandAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        XGateContext xgContext = XGateContext.getInstance(req);
        MessageUid uid = Utils.getUID(req);

        // The UID is put back into the page in encoded form so the confirmation can submit it
        // again.
        String[][] tags = {
            {"%%uid%%", uid.toEncodeString()},
        };
        xgContext.printPage(res,"purge_confirm",tags);
        return null;
    }
}
