/*
 * Sets the xgate.command attribute to RELOAD_MAILBOX so the forwarded SHOW_MAILBOX_LIST_IMPL step
 * can tell this came from a reload, then returns that step's name.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TreeMailBox を読み直して表示する (選択中のメールボックスは EXPUNGE する)
 */
public class ReloadMailboxAction extends AuthenticateStateCommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) {

		req.setAttribute("xgate.command", "RELOAD_MAILBOX");
		return "SHOW_MAILBOX_LIST_IMPL";
	}

}
