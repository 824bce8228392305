/*
 * Shows the public address-book search results kept in the session attribute
 * xgate.publicAddressBook.searchResult as a pick list whose items carry each person's mail
 * address, with the MAS command and the caller's id passed to the page. With no stored result the
 * search entry screen is shown instead. With more results than the configured limit, the stored
 * result is dropped and an error page offers a new search. Non-PC/PDA terminals get eight results
 * per page with top, previous and next lines, while PC and PDA terminals get the whole list on one
 * page, all built from templates into one buffer that fills the ldap_searchresult page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.addressbook.Person;
import jp.co.pellarex.xgate.cmd.helper.PublicAddressbookAction;

/**
 * メールアドレス検索アクション
 * 
 * 
 */
public class MailAddressbookListAction extends PublicAddressbookAction {

    static final int MAX_SEARCH = 35;

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.pellarex.xgate.cmd.CommandAction#executeImpl(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws IOException {
        showSendMailAddressBook(req, res);
        return null;
    }

    /**
     * 結果表示
     */
    public boolean showSendMailAddressBook(HttpServletRequest req,
        HttpServletResponse res) throws IOException {
        HttpSession session = req.getSession();
        XGateContext terminal = XGateContext.getInstance(session);
        GateWriter writer = terminal.getWriter();
        /* 検索制限を取得する。 */
        int search_limit = conf().getPublicAddressbookSearchLimit();

        int id = Text.parseInt(req.getParameter("id"), 0);
        int page = Text.parseInt(req.getParameter("page"), 0);
        // The array is only read here and stays in the session for later page requests, unless the
        // limit check below removes it.
        Person[] personArray = (Person[]) session
            .getAttribute("xgate.publicAddressBook.searchResult"); //$1$NON-NLS-1$

        if (personArray == null) {
            /* 検索結果が無ければ、検索入力画面へ飛ばす。 */
            showSearchEntry(req, res, "MAIL_ADDRESS_SEARCH", "SMM", id); //$1$NON-NLS-1$ //$1$NON-NLS-1$

            return false;
        }

        // With a limit of 30 and 31 results, the stored array is removed, so the next visit starts
        // again at the search entry screen, and TOMANY_HIT_ADDRESS is shown with a link to
        // MAIL_ADDRESS_SEARCH_ENTRY with id=0 and a return to SMM.
        if (personArray.length > search_limit) {
            session.removeAttribute("xgate.publicAddressBook.searchResult"); //$1$NON-NLS-1$

            writer
                .showError(res, getResourceString(terminal,
                    "TOMANY_HIT_ADDRESS"), //$1$NON-NLS-1$

                    writer
                        .getMessageDest(new StringBuffer(
                            "MAIL_ADDRESS_SEARCH_ENTRY") //$1$NON-NLS-1$

                            .append(writer.getAmp()).append("id=0").toString()), //$1$NON-NLS-1$

                    writer.getMessageDest("SMM", new MessageUid()), //$1$NON-NLS-1$

                    terminal.getLocale(), terminal.getOutputCharset());
            return false;
        }

        StringBuffer sb = new StringBuffer();
        // cnt numbers the items of the current page from 1, so the keys restart at 1 on every
        // page.
        int cnt = 1;
        /* ページの開始 */
        if (!terminal.isPCorPDA()) {
            // The first page begins with a non-link line labelled LABEL_TOP; later pages begin
            // with a * link back to page-1.
            if (page == 0) {
                String[][] tags = {
                    {"%%key%%", "*"},             //$1$NON-NLS-1$ //$1$NON-NLS-2$

                        {"%%keychar%%", "[*]"},   //$1$NON-NLS-1$ //$1$NON-NLS-2$

                        {"%%subject%%", getResourceString(terminal, "LABEL_TOP")}}; //$1$NON-NLS-1$

                sb.append(terminal.replaceStringFromTemplate("noop", tags)); //$1$NON-NLS-1$

            } else {
                String[][] tags = {
                    {"%%key%%", "*"},             //$1$NON-NLS-1$ //$1$NON-NLS-2$

                        {"%%keychar%%", "[*]"},   //$1$NON-NLS-1$ //$1$NON-NLS-2$

                        {"%%page%%", Integer.toString(page - 1)}, //$1$NON-NLS-1$

                        {"%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_PREV")}, //$1$NON-NLS-1$

                        {"%%text%%", getResourceString(terminal, "LABEL_ADDRESS_PREV")}}; //$1$NON-NLS-1$

                sb.append(terminal.replaceStringFromTemplate(
                    "ldap_searchresult_page", tags)); //$1$NON-NLS-1$

            }
        }

        /* 検索結果の表示 */

        int n = page * 8;
        int page_size = 8;
        // PC and PDA use the whole array length as the page size, so page 0 shows everything; n
        // still starts at page*8 on every terminal.
        if (terminal.isPCorPDA()) {
            page_size = personArray.length;
        }
        if (personArray != null) {
            // On a mobile terminal with 20 results, page 1 shows indexes 8 to 15 with keys 1 to 8,
            // and page 2 shows 16 to 19 with keys 1 to 4.
            while (n < personArray.length && n < (page + 1) * page_size) {
                Person p = personArray[n];
                // Email and full name go through writer.escapeText before entering the template;
                // the email becomes the item's value and the name its visible text.
                String[][] tags = {
                    {"%%key%%", Integer.toString(cnt)}, //$1$NON-NLS-1$

                        {"%%keychar%%", writer.getKeyCharacter(cnt)}, //$1$NON-NLS-1$

                        {"%%value%%", writer.escapeText(p.getEmail())}, //$1$NON-NLS-1$

                        {"%%text%%", writer.escapeText(p.getFullname())}}; //$1$NON-NLS-1$

                sb.append(terminal.replaceStringFromTemplate(
                    "ldap_searchresult_item", tags)); //$1$NON-NLS-1$

                n++;
                cnt++;
            }
            if (!terminal.isPCorPDA()) {
                // A # link to page+1 appears only while results remain past this page: with 20
                // results page 1 gets it (20 > 16), and page 2 gets the LABEL_BOTTOM line instead
                // (20 > 24 fails).
                if (personArray.length > (page + 1) * page_size) {
                    String[][] tags = {
                        {"%%key%%", "#"},         //$1$NON-NLS-1$ //$1$NON-NLS-2$

                            {"%%keychar%%", "[#]"}, //$1$NON-NLS-1$ //$1$NON-NLS-2$

                            {"%%page%%", Integer.toString(page + 1)}, //$1$NON-NLS-1$

                            {"%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_NEXT")}, //$1$NON-NLS-1$

                            {"%%text%%", getResourceString(terminal, "LABEL_ADDRESS_NEXT")}}; //$1$NON-NLS-1$

                    sb.append(terminal.replaceStringFromTemplate(
                        "ldap_searchresult_page", tags)); //$1$NON-NLS-1$

                } else {
                    String[][] tags = {
                        {"%%key%%", "#"},         //$1$NON-NLS-1$ //$1$NON-NLS-2$

                            {"%%keychar%%", "[#]"}, //$1$NON-NLS-1$ //$1$NON-NLS-2$

                            {"%%subject%%", getResourceString(terminal, "LABEL_BOTTOM")}}; //$1$NON-NLS-1$

                    sb.append(terminal.replaceStringFromTemplate("noop", tags)); //$1$NON-NLS-1$

                }
            }
            cnt++;
        }
        // result_num is the total hit count, not the number shown on this page.
        String[][] tags = {
            {"%%result_num%%", Integer.toString(personArray.length)}, //$1$NON-NLS-1$

                {"%%search_result%%", sb.toString()}, //$1$NON-NLS-1$

                {"%%cmd%%", "MAS"},             //$1$NON-NLS-1$ //$1$NON-NLS-2$

                {"%%id%%", Integer.toString(id)}}; //$1$NON-NLS-1$

        terminal.printPage(res, "ldap_searchresult", tags); //$1$NON-NLS-1$

        return true;
    }
}
