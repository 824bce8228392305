/*
 * Searches the public address book for the "adr" text and lists the hits on the
 * "ldap_searchresult" page. executeImpl rejects empty input and hands set/ok requests to
 * MAIL_ADDRESS_SET; otherwise it runs PublicAddressbookHelper.search. When the search returns
 * true, it calls showSendMailAddressBook, which reads the results from the session attribute
 * xgate.publicAddressBook.searchResult. Without stored results that method shows the search entry
 * form, and above the configured limit it drops them and shows an error. Otherwise it sorts them
 * when a sort attribute is configured, then renders seven per page, or every result at once on PC
 * or PDA terminals.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.addressbook.Person;
import jp.co.pellarex.xgate.addressbook.PublicAddressbookHelper;
import jp.co.pellarex.xgate.cmd.helper.PublicAddressbookAction;

/**
 * <p>ldap_search表示プロセス</p>
 */
public class MailAddressSearchAction extends PublicAddressbookAction {
    public MailAddressSearchAction() {
        super();
    }

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        
        XGateContext xgContext = XGateContext.getInstance(req);
        String adr = (String)req.getParameter("adr");
        
        // Empty input shows INVALID_INPUT with a new MessageUid and SMM, and stops before any
        // search.
        if(Text.isEmpty(adr)){
            xgContext.showErrorID(res, "INVALID_INPUT", new MessageUid(),"SMM");
            return null;
        }
        
        // Any exception while checking act, such as a null act with set=on, is ignored, and the
        // search below runs.
        try {
            String act = req.getParameter("act");
            String set = req.getParameter("set");
            // Unless set is "on" in any case, act is forced to "Find", so the hand-over below
            // needs set=on.
            if (set == null || !set.equalsIgnoreCase("on")){
                act = "Find";
            }
            
            // With set=on, an act of "set" or "ok" in any case, or exactly 登録, goes to
            // MAIL_ADDRESS_SET instead of searching.
            if(
                    act.equalsIgnoreCase("set") ||
                    act.equalsIgnoreCase("ok") ||
                    act.equals("登録")){
                return "MAIL_ADDRESS_SET";
            }
        } catch (Exception e) {
        }
        
        PublicAddressbookHelper helper = new PublicAddressbookHelper(xgate());
        
        // The search text is read from the request again, and the list is shown only when search
        // returns true; otherwise nothing is written here.
        if (helper.search(req, req.getParameter("adr"), false)) {
            showSendMailAddressBook(req, res);
        }
        
        return null;
    }

    /**
     * ldap_searchresulのページを出力する.
     * @param req サーブレットリクエスト
     * @param res サーブレットレスポンス
     * @return true/false=リストを表示したかどうか
     * @throws IOException 書き込み失敗
     */
    public boolean showSendMailAddressBook(HttpServletRequest req, HttpServletResponse res)
        throws IOException {
        
        HttpSession session = req.getSession();
        XGateContext terminal = XGateContext.getInstance(session);
        GateWriter writer = terminal.getWriter();
        int id = Text.parseInt(req.getParameter("id"), 0);
        int page = Text.parseInt(req.getParameter("page"), 0);
        // Results left in the session by the search; a missing attribute sends the user back to
        // the entry form with the current id.
        Person[] personArray = (Person[]) session.getAttribute("xgate.publicAddressBook.searchResult");

        if (personArray == null) {
            showSearchEntry(req, res, "MAIL_ADDRESS_SEARCH","SMM",id);
            return false;
        }
        
        
        // Over the configured limit the stored results are removed, so later pages cannot reuse
        // them. The error links back to MAIL_ADDRESS_SEARCH_ENTRY with id=0 and to SMM.
        if (personArray.length > conf().getPublicAddressbookSearchLimit()) {
            session.removeAttribute("xgate.publicAddressBook.searchResult");
            writer.showError(res,
                    getResourceString(terminal, "TOMANY_HIT_ADDRESS"),
                    writer.getMessageDest(new StringBuffer( "MAIL_ADDRESS_SEARCH_ENTRY").append(writer.getAmp()).
                                append("id=0").toString()),
                    writer.getMessageDest("SMM", new MessageUid()),
                    terminal.getLocale(),
                    terminal.getOutputCharset());
            return false;

        }
        
        StringBuffer sb = new StringBuffer();
        // On terminals other than PC or PDA, page 0 gets a "top" label under key * and later pages
        // a previous-page link with page - 1.
        if (!terminal.isPCorPDA()) {
            if (page == 0) {
                String[][] tags = {
                        {"%%key%%", "*"},
                        {"%%keychar%%", "[*]"},
                        {"%%subject%%", getResourceString(terminal, "LABEL_TOP")}
                };
                sb.append(terminal.replaceStringFromTemplate("noop", tags));
            } else {
                String[][] tags = {
                        {"%%key%%", "*"},
                        {"%%keychar%%", "[*]"},
                        {"%%page%%", Integer.toString(page - 1)},
                        {"%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_PREV")},
                        {"%%text%%", getResourceString(terminal, "LABEL_ADDRESS_PREV")}
                };
                sb.append(terminal.replaceStringFromTemplate("ldap_searchresult_page", tags));
            }
        }
        
        // cnt is the key number of the next row, starting at 2, and n is the first index on this
        // page; page 1 starts at index 7.
        int cnt = 2;
        int n = page * 7;
        int page_size = 7;
        // On PC or PDA the page size is the whole result count while n still starts at page * 7,
        // so page 0 shows every result.
        if (terminal.isPCorPDA()) page_size = personArray.length;
        
        if (personArray != null) {
            String sortAttr = conf().getPublicAddressBookSearchSortAttr();
            if (sortAttr != null && sortAttr.length() != 0) {
                // Sorting runs on each call before paging, so every page sees the same order.
                personArray = sort(personArray);
            }
            
            for(; n < personArray.length; n++){
                // Stops at the end of the current page: with page 1 and a page size of 7, indices
                // 7 to 13 are shown.
                if (n >= (page + 1) * page_size ){
                    break;
                }
                
                Person p = personArray[n];
                String[][] tags = {
                        {"%%key%%", Integer.toString(cnt)},
                        {"%%keychar%%", writer.getKeyCharacter(cnt)},
                        {"%%value%%", writer.escapeText(p.getEmail())}, 
                        {"%%text%%", writer.escapeText(p.getFullname())},
                };
                sb.append(terminal.replaceStringFromTemplate("ldap_searchresult_item", tags));
                
                cnt++;
            }
            
            if (!terminal.isPCorPDA()) {
                // A next link appears only when results remain beyond this page. With 15 results,
                // page 1 links to page 2, and page 2 shows index 14 and then a "bottom" label
                // under key #.
                if (personArray.length > (page + 1) * page_size ) {
                    String[][] tags = {
                            {"%%key%%", "#"},
                            {"%%keychar%%", "[#]"},
                            {"%%page%%", Integer.toString(page + 1)},
                            {"%%label%%", getResourceString(terminal, "BUTTON_ADDRESS_NEXT")},
                            {"%%text%%", getResourceString(terminal, "LABEL_ADDRESS_NEXT")}
                    };
                    sb.append(terminal.replaceStringFromTemplate("ldap_searchresult_page", tags));
                } else {
                    String[][] tags = {
                            {"%%key%%", "#"},
                            {"%%keychar%%", "[#]"},
                            {"%%subject%%", getResourceString(terminal, "LABEL_BOTTOM")}
                    };
                    sb.append(terminal.replaceStringFromTemplate("noop", tags));
                }
            }
            cnt++;
        }
        
        // %%result_num%% is the full hit count, not the rows on this page, and %%cmd%% names MAS
        // for the page's form.
        String[][] tags = {
                {"%%result_num%%", Integer.toString(personArray.length)},
                {"%%search_result%%", sb.toString()},
                {"%%cmd%%", "MAS"},
                {"%%id%%", Integer.toString(id)}
        };
        
        terminal.printPage(res, "ldap_searchresult", tags);
        
        return true;
    }
    
    /**
     * @param ps ソートするPerson配列
     * @return ソート済みのPerson配列
     * このメソッドはPersonの配列をAddressComparatorの順にソートします
     */
    private Person[] sort(Person[] ps) {
        // Arrays.asList wraps the given array, so Collections.sort reorders it in place; toArray
        // then copies the sorted order into a new array.
        List personList = Arrays.asList(ps);
        Collections.sort(personList, new AddressComparator());
        return (Person[]) personList.toArray(new Person[personList.size()]);
    }
    
    
    /**
     * Orders people by kana full name and falls back to the full name when both kana names are
     * empty or equal ignoring case. A person with a kana name sorts before one without.
     */
    private class AddressComparator implements Comparator {
        
        public int compare(Object o1, Object o2) {
            Person entry1 = (Person) o1;
            Person entry2 = (Person) o2;

            String name1 = entry1.getFullnameKana();
            String name2 = entry2.getFullnameKana();
            
            if (Text.isEmpty(name2) && !Text.isEmpty(name1)) return -1;
            if (Text.isEmpty(name1) && !Text.isEmpty(name2)) return 1;
            
            if ((Text.isEmpty(name1) && Text.isEmpty(name2)) || name1.equalsIgnoreCase(name2)) {
                name1 = entry1.getFullname();
                name2 = entry2.getFullname();
            }
            
            if (!Text.isEmpty(name1))
                name1 = name1.toLowerCase();
            if (!Text.isEmpty(name2))
                name2 = name2.toLowerCase();
            
            // len is the shorter length, so only the common prefix is compared character by
            // character.
            int len;
            if (name1.length() > name2.length()) {
                len = name2.length();
            } else {
                len = name1.length();
            }
            for (int i = 0; i < len; i++) {
                int type1 = Character.getType(name1.charAt(i));
                int type2 = Character.getType(name2.charAt(i));
                
                Character char1 = new Character(name1.charAt(i));
                Character char2 = new Character(name2.charAt(i));
                // Characters of the same Unicode type compare by code value. At the first type
                // mismatch, any type not in the listed order sorts last; for example, "a" against
                // "-" returns -1 because cased letters rank above dashes.
                if(type1  == type2) {
                    if(char1.compareTo(char2) != 0)
                        return (char1.compareTo(char2));
                } else {
                    // 文字種が異なる場合の優先順: その他の文字, 修飾文字, 英字, ダッシュ
                    if (type1 == Character.OTHER_LETTER) return -1;
                    else if (type2 == Character.OTHER_LETTER) return 1;
                    
                    if (type1 == Character.MODIFIER_LETTER) return -1;
                    else if (type2 == Character.MODIFIER_LETTER) return 1;
                    
                    if (type1 == Character.LOWERCASE_LETTER || type1 == Character.UPPERCASE_LETTER) return -1;
                    else if (type2 == Character.LOWERCASE_LETTER || type2 == Character.UPPERCASE_LETTER) return 1;
                    
                    if (type1 == Character.DASH_PUNCTUATION) return -1;
                    else if (type2 == Character.DASH_PUNCTUATION) return 1;
                }
            }
            
            // When the common prefix is equal, the shorter name sorts first, so "abc" comes before
            // "abcd", and names of equal length compare as 0.
            if (name1.length() > name2.length()) {
                return 1;
            } else if (name1.length() < name2.length()) {
                return -1;
            }
            return 0;
        }
        
    }
}
