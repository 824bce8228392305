/*
 * Sets the unread-only flag of the current search condition from the "value" request parameter and
 * shows the search menu again with the result.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SearchCondition;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.SearchMenuPage;

/**
 * ʃtH[ɂāǍʃ[Uɓlǂ̐ݒs
 */
public class SearchUnreadAction extends AuthenticateStateCommandAction {

    /**
     * maximum length of a sent subject.
     */
    static int _maxSendSubjectLength = 100;

    /**
     * Command Impl
     * 
     * @param req httpRequest
     * @param res httpResponse
     * @return next command jsp name
     * @throws CommandProcessException 
     * @throws IOException 
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws CommandProcessException, java.io.IOException {

        HttpSession session = req.getSession();
        XGateContext terminal = XGateContext.getInstance(session);

        SearchCondition item = getSearchCondition(session);

        String value = req.getParameter("value");
        // The flag is cleared first so that only "yes", in any letter case, turns it on; a missing
        // value, "no" or anything else leaves unread-only searching off.
        item.setUnread(false);
        if (!Text.isEmpty(value) && value.equalsIgnoreCase("yes")) {
            item.setUnread(true);
        }

        // Null is returned because the menu page is written directly to the response.
        new SearchMenuPage(xgate()).show(item, res, terminal);
        return null;
    }
}
