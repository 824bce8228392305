/*
 * Shows the move-destination page by setting xgate.command to MOVE_MESSAGE_ENTRY and delegating to
 * the COPY_MESSAGE_ENTRY_IMPL command.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  移動先メールボックス選択ページを表示する
 *
 */
public class MoveMessageEntryAction extends AuthenticateStateCommandAction {

    public String executeImpl(
        HttpServletRequest req,
        HttpServletResponse res)  {
        req.setAttribute("xgate.command", "MOVE_MESSAGE_ENTRY");
        return "COPY_MESSAGE_ENTRY_IMPL";
    }
}
