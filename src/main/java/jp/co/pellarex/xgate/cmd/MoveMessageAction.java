/*
 * Starts a message move by setting the xgate.command attribute to MOVE_MESSAGE and handing off to
 * the COPY_MESSAGE_IMPL command.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * メッセージを移動する
 *
 */
public class MoveMessageAction extends AuthenticateStateCommandAction {

    public String executeImpl(
        HttpServletRequest req,
        HttpServletResponse res)  {

            req.setAttribute("xgate.command", "MOVE_MESSAGE");

        return "COPY_MESSAGE_IMPL";
    }

}
