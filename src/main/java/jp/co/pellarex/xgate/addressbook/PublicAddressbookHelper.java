/*
 * Runs public address book searches for a servlet request. Each call builds a PublicAddressbook,
 * configures it from the account's group when a GroupManager and group exist, or else from global
 * config. It escapes the user's text and assembles an LDAP filter, ORing the name, nickname and
 * mail attributes for each term. The resulting Person[] goes into the session under
 * "xgate.publicAddressBook.searchResult". That attribute is removed first, so a failed search
 * leaves no earlier results behind. Both search methods report failures only through the log and
 * always return true.
 */
package jp.co.pellarex.xgate.addressbook;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GroupItem;
import jp.co.pellarex.xgate.account.GroupManager;
import jp.co.pellarex.xgate.cmd.helper.PublicAddressbookAction;

public class PublicAddressbookHelper extends PublicAddressbookAction {
    public PublicAddressbookHelper(XGate xgate) { setServlet(xgate); }
    private PublicAddressbookHelper() {};

    // LDAPフィルタの構造を変える文字をエスケープする
    private static String escapeFilterValue(String value) {
        // This escapes backslash, parentheses and NUL as hex pairs. For example, "a(b" becomes
        // "a\28b". Null passes through as null.
        if (value == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean search(HttpServletRequest req, String searchText,
                          boolean isMatchComplete) throws IOException, ServletException
    {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);

        boolean isCheckGroup = false;

        // 公開アドレス帳設定取得
        PublicAddressbook pubBook = new PublicAddressbook(xgate());
        // The group is looked up by the account's group number. Only a found group supplies
        // group-specific settings and can turn on filtering by group number.
        GroupManager groupManager = xgate().getGroupManager();
        if (groupManager != null) {
            GroupItem group
                = groupManager.getGroup(xgContext.getAccount().getGroupNo());
            if (group == null) {
                pubBook.init(conf());
            } else {
                pubBook.init(conf(), group);
                isCheckGroup = group.isCheckGroupNo();
            }
        }
        else {
            pubBook.init(conf());
        }


        // フィルター作成
        StringBuffer filter = new StringBuffer();
        // Escaping happens before any part of the filter is built. The same escaped text is used
        // in every clause below.
        searchText = escapeFilterValue(searchText);

        // When group checking is on, the search is ANDed with the account's group number. For
        // group 3 the filter begins with "(&(orangeGroupNo=3)", and the extra ")" appended after
        // the OR closes it.
        if(isCheckGroup){
            filter.append("(&"
                      + "(orangeGroupNo=" + xgContext.getAccount().getGroupNo() + ")");

        }

        // 部分一致の場合、属性値の前後に "*" をつける
        if (!isMatchComplete) {
            // Partial match, with the defaults cn, mail and nickname cn, for text "ab" gives
            // "(|(cn=*ab*)(cn;lang-ja=*ab*)(mail=*ab*))". The nickname clauses are added only when
            // the nickname attribute differs from the common name attribute, which avoids
            // duplicate terms.
            filter.append("(|(" + pubBook.getCommonNameAttributeName()
                          + "=*" + searchText + "*)");
            filter.append("("+pubBook.getCommonNameAttributeName()+";lang-ja=*"+searchText+"*)");
            filter.append("("+pubBook.getMailAttributeName()
                      + "=*" + searchText + "*)");
            if (pubBook.getCommonNameAttributeName().compareTo(
                    pubBook.getNickNameAttributeName()) != 0) {
                filter.append("("+pubBook.getNickNameAttributeName()+"=*"+searchText+"*)");
                filter.append("("+pubBook.getNickNameAttributeName()+";lang-ja=*"+searchText+"*)");
            }
        }
        // 完全一致の場合、属性値をそのまま
        else {
            // The exact-match branch tests only the common name and nickname forms. A mail address
            // typed in full is not matched by this filter.
            filter.append("(|(" + pubBook.getCommonNameAttributeName()
                          + "=" + searchText + ")");
            filter.append("("+pubBook.getCommonNameAttributeName()+";lang-ja="+searchText+")");
            if (pubBook.getCommonNameAttributeName().compareTo(
                    pubBook.getNickNameAttributeName()) != 0) {
                filter.append("("+pubBook.getNickNameAttributeName()+"="+searchText+")");
                filter.append("("+pubBook.getNickNameAttributeName()+";lang-ja="+searchText+")");
            }
        }
        filter.append(")");
        if(isCheckGroup){
            filter.append(")");
        }

        Logger.trace("search filter : " + filter.toString());

        // 公開アドレス帳検索(LDAP)
        try {
            // The old result is removed before searching. After a NamingException the session then
            // holds no result rather than a previous one.
            session.removeAttribute("xgate.publicAddressBook.searchResult");
            Person[] result = pubBook.search(filter.toString());
            session.setAttribute(
                               "xgate.publicAddressBook.searchResult", result);
        } catch (NamingException e) {
            Logger.error(e);
        }

        // The return value does not reflect whether the search succeeded.
        return true;
    }

    public boolean search(HttpServletRequest req,String[] searchTexts)
        throws IOException, ServletException
    {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);

        boolean isCheckGroup = false;

        // 公開アドレス帳設定取得
        PublicAddressbook pubBook = new PublicAddressbook(xgate());
        GroupManager groupManager = xgate().getGroupManager();
        if (groupManager != null) {
            GroupItem group
                = groupManager.getGroup(xgContext.getAccount().getGroupNo());
            if (group == null) {
                pubBook.init(conf());
            } else {
                pubBook.init(conf(), group);
                isCheckGroup = group.isCheckGroupNo();
            }
        }
        else {
            pubBook.init(conf());
        }

        // フィルター作成
        StringBuffer filter = new StringBuffer();
        // The outer "(&" is always opened here, with or without the group clause. The single ")"
        // at the end closes it in both cases.
        if(isCheckGroup){
            filter.append("(&"
                          + "(orangeGroupNo=" + xgContext.getAccount().getGroupNo() + ")");
        }
        else{
            filter.append("(&");
        }
        // Each term adds its own "(|...)" group, so every term must match at least one attribute.
        // For example, {"*", "x"} with no group check gives
        // "(&(|(cn=*)...(ou;lang-ja=*))(|(cn=*x*)...(ou;lang-ja=*x*)))". An empty array leaves
        // only "(&)" or the group clause.
        for (int n = 0; n < searchTexts.length; ++n) {
        // ワイルドカードの場合、全件検索
            if (searchTexts[n].compareTo("*") == 0) {
                filter.append("(|(" + pubBook.getCommonNameAttributeName()+ "=*)");
                filter.append("("+pubBook.getCommonNameAttributeName()+";lang-ja=*)");
                filter.append("("+pubBook.getMailAttributeName()+"=*)");
                filter.append("("+pubBook.getOrganizationUnitAttributeName()+"=*)");
                filter.append("("+pubBook.getOrganizationUnitAttributeName()+";lang-ja=*)");
                // 共通名属性が愛称属性と異なる場合
                if (pubBook.getCommonNameAttributeName().compareTo(
                     pubBook.getNickNameAttributeName()) != 0) {
                    filter.append("(" + pubBook.getNickNameAttributeName()+"=*)");
                    filter.append("("+pubBook.getNickNameAttributeName()+";lang-ja=*)");
                }
                filter.append(")");
            } else {
                String searchText = escapeFilterValue(searchTexts[n]);
                filter.append("(|(" + pubBook.getCommonNameAttributeName()+ "=*"
                              + searchText + "*)");
                filter.append("("+pubBook.getCommonNameAttributeName()+";lang-ja=*"+searchText+"*)");
                filter.append("(" + pubBook.getMailAttributeName()
                              + "=*" + searchText + "*)");
                filter.append("(" + pubBook.getOrganizationUnitAttributeName()
                              + "=*" + searchText + "*)");
                filter.append("(" + pubBook.getOrganizationUnitAttributeName()
                              + ";lang-ja=*" + searchText + "*)");
                // 共通名属性が愛称属性と異なる場合
                if (pubBook.getCommonNameAttributeName().compareTo(
                     pubBook.getNickNameAttributeName()) != 0) {
                    filter.append("(" + pubBook.getNickNameAttributeName()
                              + "=*" + searchText + "*)");
                    filter.append("("+pubBook.getNickNameAttributeName()+";lang-ja=*"+searchText+"*)");
                }
                filter.append(")");
            }
        }

        // This closes the outer "(&" opened before the loop.
        filter.append(")");
        Logger.trace("search filter : " + filter.toString());

        // 公開アドレス帳検索(LDAP)
        try {
            session.removeAttribute("xgate.publicAddressBook.searchResult");
            Person[] result = pubBook.search(filter.toString());
            session.setAttribute(
                               "xgate.publicAddressBook.searchResult", result);
        } catch (NamingException e) {
            Logger.error(e);
        }

        return true;
    }
}
