/*
 * Runs the public address book search, or redisplays the result list when the "top" parameter is
 * present. For a search, it stores the raw search text and organization in the session and splits
 * the text into terms. It adds the organization as one more term and passes all terms to
 * PublicAddressbookHelper.search. When that returns true, getAddressList turns the Person array
 * held in the session into an AddressBook, stores it as "PublicAddressBook", and AddressListPage
 * renders it.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.addressbook.Person;
import jp.co.pellarex.xgate.addressbook.PublicAddressbookHelper;
import jp.co.pellarex.xgate.page.AddressListPage;

public class SendMessagePaddressAction extends AuthenticateStateCommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res)throws ServletException, CommandProcessException, IOException {

		HttpSession session = req.getSession();

		String page = req.getParameter("top");
		Logger.debug ("top=[" + page + "]");
		if ( Text.isEmpty (page) ) {
            // ユーザー入力値を取得
            String searchText = req.getParameter("adr");
            // An empty or missing field becomes "*", so the term array is never empty.
            if ( Text.isEmpty (  searchText ) ) searchText = "*";
            session.setAttribute ("xgate.publicAddressBook.searchText", searchText);

            String searchOrg = req.getParameter ("organization");
            if ( searchOrg != null ) searchOrg = searchOrg.trim ();
            session.setAttribute ("xgate.publicAddressBook.searchSelect", searchOrg);

            // スペースで区切って配列にする
            StringTokenizer st = new StringTokenizer (searchText, " \u3000");
            ArrayList list = new ArrayList ();
            while ( st.hasMoreTokens () ) {
				list.add (st.nextToken ());
            }
            // The organization is always the last term, so text "a b" with organization "X" gives
            // {"a", "b", "X"}; a blank organization adds nothing.
            if ( searchOrg != null && searchOrg.length () > 0 ) {
				list.add (searchOrg);
            }
            String [] textArray = new String [list.size ()];
            list.toArray (textArray);

            // 検索実行
            PublicAddressbookHelper helper = new PublicAddressbookHelper(xgate());
            // When search returns false, this method writes no page and returns null.
            if ( helper.search (req, textArray) ) {
				try {
					AddressBook book = getAddressList(session);
					session.setAttribute("PublicAddressBook", book);
				} catch ( XGateException xe ) {
					// A limit failure from getAddressList is reported as error
					// "TOMANY_HIT_ADDRESS" for "SEND_MESSAGE_PADDRESS_ENTRY", carrying the
					// XGateException code.
					throw new CommandProcessException("TOMANY_HIT_ADDRESS", "SEND_MESSAGE_PADDRESS_ENTRY", xe.getCode());
				}

				AddressListPage listPage = new AddressListPage(xgate());
				listPage.show (req, res, true);
            }

            return null;
		}

		// With "top" set, no search is run and the list page is shown again.
		AddressListPage listPage = new AddressListPage(xgate());
		listPage.show (req, res, true);

		return null;
	}

	/**
	 * A missing result attribute gives an empty book. The check runs after each entry is added, so
	 * 20000 people pass, but the 20001st (i = 20000) removes the stored result and throws.
	 */
	private AddressBook getAddressList(HttpSession session) throws XGateException {
		Person[] context = (Person[]) session.getAttribute ("xgate.publicAddressBook.searchResult");

		AddressBook book = new AddressBook ();
		for ( int i=0; context!=null && i<context.length; i++ ) {
			Person person = context[i];
			book.createEntry(person.getFullname(), person.getEmail(), person.getOrganizationUnit(), person.getFullnameKana());
			if ( i >= 20000 ) {	// 件数のリミット
				// 検索結果を削除
				session.removeAttribute("xgate.publicAddressBook.searchResult");

				throw new XGateException ("", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

		return book;
	}
}
