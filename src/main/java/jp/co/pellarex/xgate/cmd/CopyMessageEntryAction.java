/*
 * Tags the request as COPY_MESSAGE_ENTRY under xgate.command and hands it to
 * COPY_MESSAGE_ENTRY_IMPL, which reads that tag.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CopyMessageEntryAction extends AuthenticateStateCommandAction {
	public String executeImpl(HttpServletRequest req, HttpServletResponse res){
		req.setAttribute("xgate.command", "COPY_MESSAGE_ENTRY");
		return "COPY_MESSAGE_ENTRY_IMPL";
	}
}
