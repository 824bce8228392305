/*
 * Handles the attachment step of composing: it looks up the session's XGateContext and then
 * returns SHOW_ATTACH_PAGE, so the attachment page command does all further work.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.XGateContext;

/**
 * 送信時の添付
 */
public class SendMessageAttachAction
	extends AuthenticateStateCommandAction {

	public SendMessageAttachAction() {
	}

	public String executeImpl(
		HttpServletRequest req,
		HttpServletResponse res)
		throws IOException {
		HttpSession session = req.getSession();
		XGateContext.getInstance(session);
		
		// 以下の処理はすべて、AttachPartsFormに委ねることにする。
		return "SHOW_ATTACH_PAGE";
	}

}
