/*
 * Prints the "find" search-condition form filled from a SearchCondition's from, to, subject and
 * body values, with the unread flag shown as the localized YES or NO resource.
 */
package jp.co.pellarex.xgate.page;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.SearchCondition;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;

/**
 * 検索条件シートを表示します.
 */
public class SearchMenuPage {
	/* WEB版とPDA版の処理を保持します. */
	private XGate xgate = null;
	public SearchMenuPage(XGate xgate) {
		this.xgate = xgate;
	}

	/**
	 * 検索条件シートの表示をします.
	 * @throws IOException
	 */
	public void show(SearchCondition item, HttpServletResponse res, XGateContext xgContext)
	
			throws IOException {
		// The boolean unread flag is turned into localized text before it goes into the template.
		final String unread =
			item.getUnread() ? getResourceString(xgContext, "YES")
			: getResourceString(xgContext, "NO");

		final String tags[][] = {
				{"%%from%%", item.getFrom()},
				{"%%to%%", item.getTo()},
				{"%%subject%%", item.getSubject()},
				{"%%text%%", item.getBody()},
				{"%%unread%%", unread}
				};
		xgContext.printPage(res, "find", tags);
	}

	/**
	 * Resources are looked up in the given terminal's language.
	 */
	protected String getResourceString(XGateContext terminal, String key) {
		return xgate.getResourceString(terminal.getLanguage(), key);
	}
}
