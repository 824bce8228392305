/*
 * Handles a request whose command cannot be processed by showing an error page. The page names the
 * command and links to the login page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;

/**
 * コマンドが処理できない場合に呼び出されるアクション
 */
public class NullCommandAction extends CommandAction {

    /**
     * コンストラクタ
     */
    public NullCommandAction() {
        super();
    }

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String command = getCommand();
        command = command == null ? "" : command;
        XGateContext terminal = getXGateContext(req, res);

        // A null command is shown as empty brackets with code 11. Any named command, for example
        // FOO, yields the INVALID_COMMAND text followed by "[FOO]" and code 4.
        terminal.showError(
            res,
            ((XGate) getServlet())
                .getResourceString(
                    terminal.getLanguage(),
                    "INVALID_COMMAND")
                + "["
                + command
                + "]",
                ((XGate) getServlet()).getLoginPageURL(req, terminal),
            Text.isEmpty(command) ? 11 : 4);

        return null;
    }

}
