/*
 * Removes a named attachment from the message being composed in the session, then always returns
 * to the attach page, whether or not anything was removed.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.util.ComposeMessage;

/**
 * 作成中のメールから添付ファイル(パラメータ filename)を削除し、添付画面へ戻る
 */
public class RemoveAttachFileAction extends AuthenticateStateCommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
		SimpleMessage mail = ComposeMessage.getMailItem(req.getSession());
		String name = req.getParameter("filename");
		// With no compose message in the session or no filename parameter, nothing is changed.
		if (mail != null && name != null) {
			mail.removeAttachFile(name);
		}
		return "SHOW_ATTACH_PAGE";
	}
}
