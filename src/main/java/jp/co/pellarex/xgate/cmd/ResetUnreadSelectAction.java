/*
 * Marks each message selected in the list as unread by clearing a flag, then forwards to
 * SHOW_TITLE. With no selection it shows the NO_SELECTED error and stops. changeState is protected
 * and holds the per-message change, so a subclass can replace it.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;

/**
 * 選択されたメールを未読に戻す際に実行されるアクションです。
 */
public class ResetUnreadSelectAction extends AuthenticateStateCommandAction {
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		XGateContext xgContext = XGateContext.getInstance(req);
		MailerContext context = xgContext.getMailerContext();

		String[] uids = req.getParameterValues("select");
		// Unchecked checkboxes send no "select" values, so getParameterValues returns null when
		// nothing was chosen.
		if (uids == null || uids.length == 0) {
			xgContext.showErrorID(res, "NO_SELECTED", "ST");
			return null;
		}
		for (int i = 0; i < uids.length; i++) {
			// Each encoded UID from the request is decoded and handled on its own.
			changeState(MessageUid.createFromEncodeString(uids[i]), context);
		}
		return "SHOW_TITLE";
	}

	/**
	 * 既読フラグ(\Seen)を外す
	 * @param selectUid 対象メールのUID
	 * @param context メーラーコンテキスト
	 */
	protected void changeState(MessageUid selectUid, MailerContext context) {
		context.modifyFlags(selectUid, false, 2);
	}
}
