/*
 * Shared singleton that decides configsetup login by comparing a session value with the client's
 * address.
 */
package jp.co.pellarex.xgate.configsetup.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** configsetupのログイン状態(ログインしたIPからのアクセスか)を調べる. */
public class CheckLogin
{
	private static final CheckLogin instance = new CheckLogin();

	public static CheckLogin getInstance()
	{
		return instance;
	}

	/** セッションの"login"がリモートアドレスと一致すればログイン済み */
	public boolean isLogin(HttpServletRequest request)
	{
		// Passing false avoids creating a session just to check it.
		HttpSession session = request.getSession(false);
		if (session == null)
			return false;
		Object login = session.getAttribute("login");
		// A missing attribute and a login recorded from another address both count as not logged
		// in.
		return login != null && login.equals(request.getRemoteAddr());
	}

	/** 未ログイン時の遷移先名 */
	public static String isNotLogin()
	{
		return "configsetup.not_login";
	}
}
