/*
 * Marks the request with command SHOW_MAILBOX_LIST and returns SHOW_MAILBOX_LIST_IMPL, whose
 * action does nothing without that request attribute.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TreeMailBox を表示する
 */
public class ShowMailboxListAction extends AuthenticateStateCommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) {

		req.setAttribute("xgate.command", "SHOW_MAILBOX_LIST");
		return "SHOW_MAILBOX_LIST_IMPL";
	}

}
