/*
 * Searches the public LDAP address book for entries whose name or mail contains the entered text
 * and keeps their phone details in the session for the phone list page. executeImpl checks the
 * input and maps failures to error pages; searchPhone sets up the address book for the user's
 * group, builds the filter and runs a subtree search with the configured time and count limits;
 * getPhoneResults turns each hit into a PhoneSearchResult using the attributes from
 * initPhoneAttribute. A failure while reading results comes back as a NamingException, which
 * executeImpl reports as too many hits.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.ldap.LdapConnection;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.SimpleLogger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GroupItem;
import jp.co.pellarex.xgate.account.GroupManager;
import jp.co.pellarex.xgate.addressbook.PhoneAttribute;
import jp.co.pellarex.xgate.addressbook.PhoneSearchResult;
import jp.co.pellarex.xgate.addressbook.PublicAddressbook;
import jp.co.pellarex.xgate.addressbook.TelephoneNumber;
import jp.co.pellarex.xgate.cmd.helper.PublicAddressbookAction;

public class SearchPhoneAction extends PublicAddressbookAction {

    /**
     * Command Impl
     * 
     * @param req httpRequest
     * @param res httpResponse
     * @return next command jsp name
     * @throws ServletException
     * @throws IOException
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        HttpSession session = req.getSession();
        XGateContext terminal = XGateContext.getInstance(session);

        // The old result is removed first, so a failed search or a missing group leaves no earlier
        // list for SHOW_PHONELIST.
        session.removeAttribute("xgate.searchTelephoneResult");

        String adr = req.getParameter("adr");
        if (Text.isEmpty(adr)) {
            terminal.showErrorID(res, "INVALID_INPUT", "SPHE");
            return null;
        }

        PhoneSearchResult[] result = null;
        try {
            result = searchPhone(terminal, adr);
        } catch (NamingException e) {
            SimpleLogger.error(e);
            terminal.showErrorID(res, "TOMANY_HIT_ADDRESS", "SPHE");
            return null;
        }
        // searchPhone returns null when the user's group is not found; the phone list page is
        // still shown, with no stored result.
        if (result != null) {
            session.setAttribute("xgate.searchTelephoneResult", result);
        }
        return "SHOW_PHONELIST";
    }

    /**
     * @param xgContext
     * @param adr
     * @return
     * @throws IOException
     * @throws ServletException
     * @throws NamingException
     */
    private PhoneSearchResult[] searchPhone(XGateContext xgContext, String adr) throws IOException, ServletException, NamingException {

        // With a group manager the account's group must exist; the address book is set up for that
        // group, and its flag decides whether hits are limited to the same group number.
        boolean isCheckGroup = false;
        PublicAddressbook pubBook = new PublicAddressbook(xgate());
        GroupManager groupManager = xgate().getGroupManager();
        if (groupManager != null) {
            GroupItem group = groupManager.getGroup(xgContext.getAccount().getGroupNo());
            if (group == null) {
                return null;
            }
            isCheckGroup = group.isCheckGroupNo();
            pubBook.init(conf(), group);
        } else {
            pubBook.init(conf());
        }

        // The input is escaped before it is placed between wildcards, so characters such as * or (
        // match literally instead of changing the filter's structure.
        String escapedAdr = escapeFilterValue(adr);
        StringBuffer line = new StringBuffer();
        // For group 5, attribute names cn and mail and input tan the filter is
        // (&(orangeGroupNo=5)(|(cn=*tan*)(cn;lang-ja=*tan*)(mail=*tan*))); without group checking
        // the (& wrapper and its closing parenthesis are both left off.
        if (isCheckGroup) {
            line.append(new StringBuffer("(&(orangeGroupNo=").append(xgContext.getAccount().getGroupNo()).append(")").toString());
        }
        line.append(new StringBuffer("(|(").append(pubBook.getCommonNameAttributeName()).append("=*").append(escapedAdr).append("*)").toString());
        line.append(new StringBuffer("(").append(pubBook.getCommonNameAttributeName()).append(";lang-ja=*").append(escapedAdr).append("*)").toString());
        line.append(new StringBuffer("(").append(pubBook.getMailAttributeName()).append("=*").append(escapedAdr).append("*)").toString());
        line.append(")");
        if (isCheckGroup) {
            line.append(")");
        }

        Logger.trace(new StringBuffer("search filter : ").append(line.toString()).toString());

        int search_limit = conf().getPublicAddressbookSearchLimit();
        // LDAP T[\
        LdapConnection ldap = new LdapConnection(pubBook.getLdapURL(), null, null);
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        constraints.setTimeLimit(conf().getPublicAddressbookSearchTimer());
        // When more entries match than this count limit, JNDI throws SizeLimitExceededException
        // while results are read, which getPhoneResults turns into a null result.
        constraints.setCountLimit(search_limit);

        // ERY
        javax.naming.NamingEnumeration enumeration = ldap.search(pubBook.getSearchBase(), line.toString(), constraints);

        // Null means reading failed part way; it is rethrown as NamingException so executeImpl
        // shows the too-many-hits error.
        PhoneSearchResult[] result = getPhoneResults(enumeration, pubBook.getCommonNameAttributeName());
        if (result == null) {
            throw new NamingException("search result iteration failed");
        }
        return result;
    }

    /**
     * Escapes the LDAP filter special characters of a user supplied value.
     */
    private static String escapeFilterValue(String value) {
        // Each filter special character becomes a backslash and two hex digits, so a*(b becomes
        // a\2a\28b; other characters are kept.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                buf.append("\\5c");
                break;
            case '*':
                buf.append("\\2a");
                break;
            case '(':
                buf.append("\\28");
                break;
            case ')':
                buf.append("\\29");
                break;
            case '\0':
                buf.append("\\00");
                break;
            default:
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * @param enumeration
     * @param search_cn
     * @return
     */
    private PhoneSearchResult[] getPhoneResults(NamingEnumeration enumeration, String search_cn) {

        Vector result = new Vector();
        PhoneAttribute[] phoneAttributes = initPhoneAttribute();
        try {
            while (enumeration.hasMore()) {
                SearchResult sr = (SearchResult) enumeration.next();
                Attributes attrs = sr.getAttributes();

                // The name is taken from the ";lang-ja" variant first and the plain attribute when
                // that is empty; entries with no name are skipped.
                String cn = PublicAddressbook.getAttribute(attrs, new StringBuffer(String.valueOf(search_cn)).append(";lang-ja").toString());
                if (Text.isEmpty(cn)) {
                    cn = PublicAddressbook.getAttribute(attrs, search_cn);
                }
                if (Text.isEmpty(cn)) {
                    continue;
                }
                PhoneSearchResult item = new PhoneSearchResult(cn);
                for (int i = 0; i < phoneAttributes.length; i++) {
                    PhoneAttribute pa = phoneAttributes[i];
                    // Each configured attribute follows the same ";lang-ja" first rule; telephone
                    // attributes are wrapped in TelephoneNumber, others added as text, and empty
                    // ones left out.
                    String value = PublicAddressbook.getAttribute(attrs, new StringBuffer(String.valueOf(pa.getName())).append(";lang-ja").toString());
                    if (Text.isEmpty(value)) value = PublicAddressbook.getAttribute(attrs, pa.getName());
                    if (Text.isEmpty(value)) continue;
                    if (pa.isTelephone()) {
                        item.addValue(new TelephoneNumber(value));
                    } else {
                        item.addValue(value);
                    }
                }
                result.addElement(item);
            }
            PhoneSearchResult[] ary = new PhoneSearchResult[result.size()];
            result.toArray(ary);
            return ary;
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Splits the "phone_item" setting on spaces and commas, so "telephoneNumber, mobile" gives two
     * attributes in that order; an error is logged and the attributes parsed so far are returned.
     */
    PhoneAttribute[] initPhoneAttribute() {

        Vector attrs = new Vector();

        try {
            StringTokenizer tokens = new StringTokenizer(conf().get("phone_item"), " ,");
            while (tokens.hasMoreTokens()) {
                attrs.addElement(new PhoneAttribute(tokens.nextToken()));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        PhoneAttribute[] result = new PhoneAttribute[attrs.size()];
        attrs.toArray(result);
        return result;
    }
}
