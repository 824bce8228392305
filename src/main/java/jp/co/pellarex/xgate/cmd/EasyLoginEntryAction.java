/*
 * Prints the easy-login registration page. The %%utn%% placeholder is "utn" only for i-mode
 * terminals and empty for all others, and the command returns null with no follow-on command.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.XGateContext;

/**
 * かんたんログイン登録画面を表示するコマンド.
 */
public class EasyLoginEntryAction extends AuthenticateStateCommandAction {
	public EasyLoginEntryAction() {
		super();
	}

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws IOException, CommandProcessException {
		XGateContext xgContext = XGateContext.getInstance(req);
		xgContext.getMailerContext();

		String[][] tags = new String[][] {
			{ "%%utn%%", (xgContext.isImode() ? "utn" : "") },
		};
		xgContext.printPage(res, "easy_login_entry", tags);
		
		return null;
	}
}
