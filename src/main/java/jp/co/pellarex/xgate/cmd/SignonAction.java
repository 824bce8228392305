/*
 * Handles a sign-on request by decrypting the "key" and "user" parameters into a sub-ID, looking
 * up that account, and rendering one of two pages without changing the account. Accounts with
 * neither flag set get the "config_access" page, which links to the ENTRY command. Accounts with
 * either flag set get the "config_form" page, and the key is kept in the session for the next
 * step. A missing key or a failed decryption ends in an error page that links back to the servlet.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.URLString;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.DecryptException;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;

/**
 * サインオン処理<br>
 * アカウントの状態に応じてログイン画面またはパスワード設定画面を表示する<br>
 *
 *
 */

public class SignonAction extends CommandAction {
	/**
	 * Casts the owning servlet, so this action only works when it runs under an XGate servlet; any
	 * other servlet type throws ClassCastException.
	 */
	XGate xgate() { return (XGate)getServlet(); }
	/**
	 * Signon操作の実行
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
		String key = req.getParameter("key");

		// A key that is null or only whitespace is not treated as sign-on and goes to the error
		// branch at the end.
		if (key != null && key.trim().length() != 0) {
			//引数存在によりSignonリクエストと判断する
			try {
				// The raw "user" parameter is only an input to decryption; the trimmed result is
				// the sub-ID used for the lookup and the config page.
				user = CipherHelper.decrypt(key, user, 1).trim();
				GateAccount account =
					xgate().getAccountManager().getAccountFromSubID(user);

				//アカウントの存在チェック。存在しないならエラー画面表示
				if (account == null) {
					//アカウントが存在しない
					terminal.showErrorID(res, "INVALID_ACCOUNT");
					return null;
				} else {
					//アカウント存在
					//言語コードの設定
					terminal.setLocale(xgate().getUserLocale(account.getLanguage()));
					//以下表示画面の分岐・実際の「設定」はしない
					if (!account.isChangePass() && !account.isDes3()) {
						//ログイン画面を表示する
						showLoginPage(req, res, account, terminal);
					} else {
						//パスワード設定画面を表示する (ENTRY_USER はこのキーコードで今のパスワードを確かめる)
						req.getSession().setAttribute("xgate.signon.key", key);
						showConfigPage(res, user, terminal);
					}
					return null;
				}
			} catch (DecryptException e) {
				e.printStackTrace();
				// When decryption throws, user was never reassigned, so the retry link carries the
				// original request parameter.
				terminal.showError(
					res,
					getResourceString("INVALID_INPUT"),
					new URLString("%%servlet%%").add("user", user).toString());
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				terminal.showError(
					res,
					getResourceString("INVALID_INPUT"),
					new URLString("%%servlet%%").add("user", user).toString());
			} catch (NamingException e) {
				// Naming and I/O failures are not shown as a page; they propagate to the container
				// as a ServletException.
				throw new ServletException(e);
			} catch (IOException e) {
				throw new ServletException(e);
			}
			return null;
		} else {
			//非Signonリクエスト
			terminal.showError(
				res,
				getResourceString("INVALID_INPUT"),
				new URLString("%%servlet%%").add("user", user).toString());
		}
		return null;
	}
	/** 設定画面を表示する
	 * 
	 * @param res ServletResponse
	 * @param user ユーザID
	 * @param terminal TerminalContext
	 * @throws IOException
	 */
	private void showConfigPage(HttpServletResponse res, String user, XGateContext terminal) throws IOException {
		String tags[][] = { { "%%user%%", user } };
		terminal.printPage(res, "config_form", tags);
	}
	/** 
	 * ログイン画面を表示する
	 * 
	 * @param req ServletRequest
	 * @param res ServletResponse
	 * @param account ユーザ情報
	 * @param terminal TerminalContext
	 * @throws IOException
	 */
	private void showLoginPage(
		HttpServletRequest req,
		HttpServletResponse res,
		GateAccount account,
		XGateContext terminal)
		throws IOException {

		String url = convertHomeURL(req, terminal, account);
		String tags[][] = { { "%%url%%", url }};
		terminal.printPage(res, "config_access", tags);
	}
	/** ログイン処理(ENTRY相当)のURLを作成する
	 * 
	 * @param req HttpServletRequest
	 * @param terminal TerminalContext
	 * @param account ユーザ情報
	 * @return ENTRY動作用のURL
	 */
	private String convertHomeURL(HttpServletRequest req, XGateContext terminal, GateAccount account) {
		// For example, request URI "/x/gate", sub-ID "A1" and a PDA terminal give
		// "/x/gate?cmd=ENTRY&id=A1&palm=yes".
		String url = req.getRequestURI() + "?cmd=ENTRY&id=$SUBID";
		if (terminal.isPDA()) {
			url += "&palm=yes";
		} 
		String tags[][] = new String[1][2];
		tags[0][0] = "$SUBID";
		tags[0][1] = account.getSubID();

		//URL書き換え
		String line = new String(url);
		for(int n = 0 ; n < tags.length ; n++) {
			int pos = line.indexOf(tags[n][0]);
			// Only the first occurrence of each tag is replaced.
			if (pos >= 0) {
				String left = line.substring(0, pos);
				String right = line.substring(pos + tags[n][0].length());
				line = left + tags[n][1] + right;
			}
		}
		return line;
	}
}
