/*
 * Shows the session-timeout notice: it gets the XGateContext through XGate for this request and
 * response, then hands showInformation the SESSION_TIMEOUT message and the login page URL.
 */
package jp.co.pellarex.xgate.page;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.Language;

public class TimeoutErrorPage
{
    /** WEB版とPDA版の処理を保持します. */
    private XGate xgate;

    public TimeoutErrorPage(XGate xgate) {
        this.xgate = xgate;
    }

    public void show(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException
    {
        XGateContext ctx = xgate.getXGateContext(req, res);
        ctx.showInformation(res, getResourceString("SESSION_TIMEOUT"), xgate.getLoginPageURL(req, ctx));
    }

    /**
     * The message is looked up in Language.System instead of a terminal's language, so it does not
     * vary with the user's language setting.
     */
    public String getResourceString(final String key) {
        return xgate.getResource().getString(Language.System, key);
    }
}
