/*
 * Tags the request as COPY_MESSAGE under xgate.command and hands it to COPY_MESSAGE_IMPL, which
 * reads that tag.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CopyMessageAction extends AuthenticateStateCommandAction {
	public String executeImpl(HttpServletRequest req, HttpServletResponse res){
		req.setAttribute("xgate.command", "COPY_MESSAGE");
		return "COPY_MESSAGE_IMPL";
	}
}
