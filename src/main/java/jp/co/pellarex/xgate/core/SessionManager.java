/*
 * Session listener that keeps a static map from session ID to each live session. Sessions are
 * added on creation and removed on destruction, so the static methods can report the count and a
 * snapshot list.
 */
package jp.co.pellarex.xgate.core;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * 有効なHTTPセッションを管理するリスナー（web.xmlに登録する）。<br>
 */
public class SessionManager implements HttpSessionListener {
	/** セッションID → セッション */
	private static Hashtable _sessions = new Hashtable();

	public void sessionCreated(HttpSessionEvent se) {
		HttpSession session = se.getSession();
		_sessions.put(session.getId(), session);
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		_sessions.remove(se.getSession().getId());
	}

	/**
	 * 有効なセッション数を返す
	 */
	public static int getActiveSessionCount() {
		return _sessions.size();
	}

	/**
	 * 有効なセッションの一覧を返す
	 */
	public static HttpSession[] getSessionList() {
		// Locking the table keeps the listener from changing it while the values are copied into
		// the array.
		synchronized (_sessions) {
			return (HttpSession[]) _sessions.values().toArray(new HttpSession[0]);
		}
	}
}
