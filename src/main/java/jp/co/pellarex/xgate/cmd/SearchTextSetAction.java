package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SearchCondition;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.SearchMenuPage;

/**
 * ʃtH[ɂāǍʃ[Uɓlorgԁi{̌voÂ\B
 */
public class SearchTextSetAction extends AuthenticateStateCommandAction {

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

        // This takes the condition kept in the session, so the other fields keep their earlier
        // values.
        SearchCondition item = getSearchCondition(session);

        // Only the body text is replaced before the menu is shown again.
        item.setBody(req.getParameter("text"));

        // The page is written here, so null is returned.
        new SearchMenuPage(xgate()).show(item, res, terminal);
        return null;
    }
}
