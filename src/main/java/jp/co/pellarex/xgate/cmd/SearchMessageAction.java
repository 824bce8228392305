/*
 * Runs a mail search from either the submitted form fields or the condition kept in the session,
 * then sends control to the title list. The condition's command bytes go to
 * MailerContext.searchMessage together with its unread flag.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.SearchCondition;
import jp.co.pellarex.xgate.XGateContext;

/**
 * [łሌ̘ǍsB
 */
public class SearchMessageAction extends AuthenticateStateCommandAction {

    /**
     * Command Impl
     * 
     * @param req httpRequest
     * @param res httpResponse
     * @return next command jsp name
     * @throws CommandProcessException
     * @throws IOException
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException, CommandProcessException {

        HttpSession session = req.getSession();
        XGateContext terminal = XGateContext.getInstance(session);
        MailerContext context = terminal.getMailerContext();

        boolean isHeader = conf().getBoolean("search_header", true);
        SearchCondition item = null;
        // A setdata above 0 means the form was posted, so a new condition is built from its
        // fields; otherwise the session's "SearchItem" is used.
        boolean setdata = Text.parseInt(req.getParameter("setdata"), 0) > 0;
        if (setdata) {
            item = new SearchCondition();

            item.setHeader(isHeader);
            item.setFrom(req.getParameter("from"));
            item.setTo(req.getParameter("to"));
            item.setSubject(req.getParameter("subject"));
            item.setBody(req.getParameter("text"));

            String value = req.getParameter("unread");
            item.setUnread(false);
            // A ticked checkbox sends "on", so only "on", in any letter case, turns the unread
            // filter on.
            if ((!Text.isEmpty(value)) && (value.equalsIgnoreCase("on"))) {
                item.setUnread(true);
            }

        } else {

            item = (SearchCondition) session.getAttribute("SearchItem");
        }

        // With no form data and no stored condition the command fails with SEARCH_NODATA, pointing
        // to the top page command.
        if (item == null) {
            throw new CommandProcessException("SEARCH_NODATA", getToppageCommandID());
        }

        byte[] search_cmd = item.getCommand();
        // An empty condition yields no command bytes, and "ALL" is sent instead so every message
        // matches.
        if ((search_cmd == null) || (search_cmd.length == 0)) {
            // ALL
            search_cmd = "ALL".getBytes();
        }

        context.searchMessage(search_cmd, item.getUnread());
        return "SHOW_TITLE";
    }
}
