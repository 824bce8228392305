/*
 * Shows the password-entry page for the user named in the "user" parameter, inserting the
 * HTML-escaped name into the config_login template. A missing or blank name gives an INVALID_INPUT
 * error page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;

/**
 * ENTRY動作用のリクエスト<br>
 * webmailログインの為のパスワードの入力をユーザに求める。<br>
 * 
 *
 */

public class SignonEntryAction extends CommandAction {
	XGate xgate()
	{
		return (XGate)getServlet();
	}
	/**
	 * 動作の実行
	 *
	 * @#@$PC,PDA,MOBILE
	 *
	 * @param req     HttpServletRequest
	 * @param res     HttpServletResponse
	 *
	 * @return 常にnull
	 *         
	 * @throws ServletException
	 * @throws IOException
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		XGateContext	terminal = getXGateContext(req, res);
		String user = req.getParameter("user");
		// Whitespace-only names count as missing, but a non-blank name is passed on untrimmed.
		if (user != null && user.trim().length() != 0) {
			showEntryPage(res, user, terminal);
		} else {
			terminal.showErrorID(res, "INVALID_INPUT");
		}
		return null;
	}
	/** パスワード入力画面表示<br>
	 * パスワード入力画面表示のため、レスポンスオブジェクトへデータ書き込み
	 * 
	 * @param res レスポンスオブジェクト
	 * @param user ユーザID
	 * @param terminal xgate端末情報
	 * @throws IOException
	 */
	private void showEntryPage(HttpServletResponse res, String user, XGateContext terminal) throws IOException {
		// Escaping keeps markup characters in the user value displayed as text inside the page.
		String tags[][] = { { "%%user%%", escapeHtml(user) } };
		terminal.printPage(res, "config_login", tags);
	
	}
	/** HTML特殊文字を文字参照に変換する
	 * 
	 * @param s 変換する文字列
	 * @return 変換後の文字列
	 */
	private static String escapeHtml(String s) {
		// Only & < > " and ' are mapped, and every other character is copied unchanged. For
		// example, a<b&"c' becomes a&lt;b&amp;&quot;c&#39;.
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

}
