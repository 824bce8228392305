/*
 * Renders the message-list command page, filling its placeholders from the top and bottom request
 * parameters.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;

public class HelpMsglistCmdAction  extends AuthenticateStateCommandAction {

	public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        XGateContext terminal = XGateContext.getInstance(req);
		// Both parameters pass through the writer's escapeText before they go into the page.
		String[][] tags = {
			{"%%top_uid%%", terminal.getWriter().escapeText(req.getParameter("top"))},
			{"%%bottom_uid%%", terminal.getWriter().escapeText(req.getParameter("bottom"))}
		};
			 
		// When the terminal uses POP, the name is mapped through GateWriter to that template's
		// variant.
		String template = terminal.isUsePop() ?	GateWriter.getPopTemplatename("msglist_cmd") : "msglist_cmd";
		terminal.printPage(res, template, tags);

		return null;
	}
}
