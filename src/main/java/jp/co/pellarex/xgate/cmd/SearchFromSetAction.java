/*
 * Stores the "text" parameter as the sender condition of the session's search condition and
 * redraws the search menu directly. It returns null because the page is already written.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SearchCondition;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.SearchMenuPage;

/**
 * 検索条件に差出人 (パラメータ text) を設定し、検索メニューを再表示する。
 */
public class SearchFromSetAction extends AuthenticateStateCommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws CommandProcessException, java.io.IOException {
		HttpSession session = req.getSession();
		SearchCondition item = getSearchCondition(session);
		// A missing parameter passes null to setFrom.
		item.setFrom(req.getParameter("text"));
		new SearchMenuPage(xgate()).show(item, res, XGateContext.getInstance(session));
		return null;
	}
}
