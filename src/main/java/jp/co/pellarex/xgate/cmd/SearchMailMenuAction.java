/*
 * Toggles mail search: when a search is active it leaves search mode and reopens the mailbox, and
 * otherwise it starts a new search condition and renders the search form. The new SearchCondition
 * is stored in the session as "SearchItem", the key SearchMessageAction reads when a search runs
 * without form data. PC terminals get the "find" template filled by showSearchMenu, and other
 * terminals get SearchMenuPage.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.SearchCondition;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.SearchMenuPage;

/**
 * ủ˺݂s
 */
public class SearchMailMenuAction extends AuthenticateStateCommandAction {

    /**
     * Command Impl
     * 
     * @param req httpRequest
     * @param res httpResponse
     * @return next command jsp name
     * @throws IOException
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {

        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        MailerContext context = xgContext.getMailerContext();
        // In search mode this request is the way back: the mailbox is closed only if one is
        // selected, select() then runs in both cases, and the title list follows.
        if (context.isSearchMode()) {
            context.leaveSearchMode();
            if (context.isSelected()) {
                context.closeMailboxNoExpunge();
            }
            // ĊJ}u~łƂ󃁁b[{bNXƖ߂B
            context.select();
            return "SHOW_TITLE";
        } else {

            // HDML̏ꍇ͂ق`iӖȂj
            if (xgContext.isPC()) {
                // The header flag comes from the "search_header" setting, true when unset; both
                // branches build the same fresh condition and replace any earlier one in the
                // session, so each visit to the menu starts a new search.
                boolean isHeader = conf().getBoolean("search_header", true);
                SearchCondition item = new SearchCondition();
                item.setHeader(isHeader);
                session.setAttribute("SearchItem", item);

                showSearchMenu(item, res, xgContext, req.getParameter("open_mailbox"));
            } else {
                boolean isHeader = conf().getBoolean("search_header", true);
                SearchCondition item = new SearchCondition();
                item.setHeader(isHeader);
                session.setAttribute("SearchItem", item);

                new SearchMenuPage(xgate()).show(item, res, xgContext);
            }
            // Null is returned in both branches because the page has already been written to the
            // response.
            return null;
        }
    }

    /**
     * ủ˺ݒ胁j[IʂvgĕԂ
     * @param item SearchItem
     * @param res HttpServletResponse
     * @param xgContext XGateTerminal
     * @param mailboxName ݕ\[`̃[oX
     * @throws IOException
     */
    private void showSearchMenu(SearchCondition item, HttpServletResponse res, XGateContext xgContext, String mailboxName)
            throws java.io.IOException {

        // [J[
        String unread = item.getUnread() ? getResourceString(xgContext, "YES") : getResourceString(xgContext, "NO");
        GateWriter writer = xgContext.getWriter();

        // Each pair maps a placeholder in the "find" template to its value; only the mailbox name
        // goes through escapeHtml, and %%checked%% is "checked" or empty to set the unread
        // checkbox.
        String[][] tags = { {"%%from%%", item.getFrom()}, {"%%to%%", item.getTo()}, {"%%subject%%", item.getSubject()},
                {"%%text%%", item.getBody()}, {"%%unread%%", unread}, {"%%open_mailbox%%", escapeHtml(mailboxName)},
                {"%%checked%%", item.getUnread() ? "checked" : ""}, {"%%mailbox_button%%", writer.getMailboxButton(xgContext, xgate())}};

        xgContext.printPage(res, "find", tags);
    }

    /**
     * Converts the HTML special characters of a plain text value to character references.
     */
    private static String escapeHtml(String value) {
        // An absent open_mailbox parameter arrives as null and is passed on as null.
        if (value == null) {
            return null;
        }
        // Each of & < > " ' becomes a character reference and every other character is copied, so
        // a<b&"c becomes a&lt;b&amp;&quot;c.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                buf.append("&amp;");
                break;
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '"':
                buf.append("&quot;");
                break;
            case '\'':
                buf.append("&#39;");
                break;
            default:
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
