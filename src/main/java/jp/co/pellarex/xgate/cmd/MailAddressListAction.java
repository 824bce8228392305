/*
 * Builds the paged "mail_addresslist" page for the To, Cc or Bcc list of the message being
 * composed. executeImpl stores the request's cc_bcc value in the session and sends an empty list
 * to SELECT_MAILADDRESS_INPUT. Otherwise it calls showSendmailAddressList, which reads cc_bcc back
 * from the session. Each page starts with either a previous-page link or an add-address entry,
 * lists up to seven addresses keyed 2 through 8, and ends with a next-page link when more
 * addresses remain.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;

/**
 * <p>mai_addresslist表示プロセス</p>
 */
public class MailAddressListAction extends AuthenticateStateCommandAction {

    public MailAddressListAction() {
        super();
    }

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws IOException, CommandProcessException {

        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(req);
        SimpleMessage mail = getComposingMessage(session);
        String cc_bcc = (String)req.getParameter("cc_bcc");

        // The value is stored even when null, so the helper below and later address commands see
        // the list chosen here.
        req.getSession().setAttribute("cc_bcc",cc_bcc);

        // An empty chosen list skips the page and returns to address input; the To check applies
        // only when cc_bcc is neither "cc" nor "bcc".
        if("cc".equals(cc_bcc) && mail.getCcSize() == 0){
            return"SELECT_MAILADDRESS_INPUT";
            
        }else if("bcc".equals(cc_bcc) && mail.getBccSize() == 0){
            return "SELECT_MAILADDRESS_INPUT";
            
        }else if( (mail.getToSize()  == 0) && !("cc".equals(cc_bcc)) && !("bcc".equals(cc_bcc))){
            return "SELECT_MAILADDRESS_INPUT";
        }

        // page is 0-based, and a missing value gives the first page.
        int page = Text.parseInt(req.getParameter("page"),0);

        showSendmailAddressList(mail, req, res, xgContext ,page);

        return null;
    }


    private void showSendmailAddressList(SimpleMessage mail, HttpServletRequest req, HttpServletResponse res, XGateContext terminal , int page)
    throws IOException {
        // Default heading used for the To list; the Cc and Bcc branches below replace it.
        String adr_sort_string = getResourceString(terminal, "LABEL_ADDRESS_LIST");
        String cc_bcc = (String)req.getSession().getAttribute("cc_bcc");
        GateWriter writer = terminal.getWriter();

        StringBuffer sb = new StringBuffer();
        // The top slot holds a previous-page link on later pages and the add-address entry only
        // when page is not positive, so the add entry never shares a page with the back link.
        if (page > 0) {
            String[][] item_tags = {
                    {"%%cmd%%", "MAL"},
                    {"%%key%%", "*"},
                    {"%%keychar%%", "[*]"},
                    {"%%page%%", Integer.toString(page - 1)},
                    {"%%label%%", getResourceString(terminal, "BUTTON_PREVPAGE")},
                    {"%%text%%", getResourceString(terminal, "LABEL_PREVPAGE")}
            };
            sb.append(terminal.replaceStringFromTemplate("mail_addresslist_page", item_tags));
        } else if("cc".equals(cc_bcc)){
            String[][] item_tags = {
                {"%%text%%", getResourceString(terminal, "LABEL_ADDRESS_ADD_CC")}
            };
            sb.append(terminal.replaceStringFromTemplate("mail_addresslist_add", item_tags));
        } else if("bcc".equals(cc_bcc)){
            String[][] item_tags = {
                    {"%%text%%", getResourceString(terminal, "LABEL_ADDRESS_ADD_BCC")}
            };
            sb.append(terminal.replaceStringFromTemplate("mail_addresslist_add", item_tags));
        } else {
            String[][] item_tags = {
                    {"%%text%%", getResourceString(terminal, "LABEL_ADDRESS_ADD")}
            };
            sb.append(terminal.replaceStringFromTemplate("mail_addresslist_add", item_tags));
        }

        // cnt is the key number of the next item, starting at 2, and n is the index of the first
        // address on this page; page 2 starts at index 14.
        int cnt = 2;
        int n = page * 7;

        // The item template is loaded once and filled for every row in all three branches.
        String baseText = terminal.getIncludeTemplateString("mail_addresslist_item");

        boolean nextpage = false;
        if("cc".equals(cc_bcc)){
            adr_sort_string = getResourceString(terminal, "LABEL_ADDRESS_LIST_CC");
            // After each item cnt grows, and once it passes 8 (seven items shown) while at least
            // one address remains after n, nextpage is set and the loop stops. With 9 Cc
            // addresses, page 0 shows indices 0 to 6 on keys 2 to 8, and page 1 shows indices 7
            // and 8.
            for(;n < mail.getCcSize(); n++) {
                String[][] item_tags = {
                        {"%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_EDIT")},
                        {"%%value%%", Integer.toString(n + 1)},
                        {"%%text%%", writer.escapeText(mail.getCcString(n))},
                        {"%%key%%", Integer.toString(cnt)},
                        {"%%keychar%%", writer.getKeyCharacter(cnt)}
                };
                sb.append(terminal.replaceString(baseText, item_tags));
                if (++cnt > 8 && n < mail.getCcSize() - 1) {
                    nextpage = true;
                    break;
                }
            }
        } else if("bcc".equals(cc_bcc)){
            adr_sort_string =  getResourceString(terminal, "LABEL_ADDRESS_LIST_BCC");
            // Same paging as the Cc loop, over the Bcc list.
            for(;n < mail.getBccSize(); n++) {
                String[][] item_tags = {
                        {"%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_EDIT")},
                        {"%%value%%", Integer.toString(n + 1)},
                        {"%%text%%", writer.escapeText(mail.getBccString(n))},
                        {"%%key%%", Integer.toString(cnt)},
                        {"%%keychar%%", writer.getKeyCharacter(cnt)}
                };
                sb.append(terminal.replaceString(baseText, item_tags));
                if (++cnt > 8 && n < mail.getBccSize() - 1) {
                    nextpage = true;
                    break;
                }
            }
        } else {
            // Same paging again, over the To list, for any cc_bcc value other than "cc" or "bcc".
            for(;n < mail.getToSize(); n++) {
                String[][] item_tags = {
                        {"%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_EDIT")},
                        {"%%value%%", Integer.toString(n + 1)},
                        {"%%text%%", writer.escapeText(mail.getToString(n))},
                        {"%%key%%", Integer.toString(cnt)},
                        {"%%keychar%%", writer.getKeyCharacter(cnt)}
                };
                sb.append(terminal.replaceString(baseText, item_tags));
                // The n < size - 1 test keeps a next link off a page whose seventh item is the
                // last address: exactly 7 addresses give one page with no link.
                if (++cnt > 8 && n < mail.getToSize() - 1) {
                    nextpage = true;
                    break;
                }
            }
        }

        // The next link targets MAL with page + 1 under key #.
        if (nextpage) {
            String[][] item_tags = {
                    {"%%cmd%%", "MAL"},
                    {"%%key%%", "#"},
                    {"%%keychar%%", "[#]"},
                    {"%%page%%", Integer.toString(page + 1)},
                    {"%%label%%", getResourceString(terminal, "BUTTON_NEXTPAGE")},
                    {"%%text%%", getResourceString(terminal, "LABEL_NEXTPAGE")}
            };
            sb.append(terminal.replaceStringFromTemplate("mail_addresslist_page", item_tags));
        }

        // %%list%% carries every row built above, and %%adr_sort%% carries the heading chosen for
        // the list.
        String[][] tags = {
                {"%%list%%", sb.toString()},
                {"%%adr_sort%%" , adr_sort_string}
        };

        terminal.printPage(res, "mail_addresslist", tags);
    }
}
