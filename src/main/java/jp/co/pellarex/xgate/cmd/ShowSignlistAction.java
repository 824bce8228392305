/*
 * Lists the titles of an account's three signature slots (0, 1 and 2) on the POP or non-POP
 * "signlist" page. Each title comes from ShowSignentryAction.getTitle, so a signature without a
 * title line shows its default slot name. Every title is escaped before it fills %%title1%% to
 * %%title3%%.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;

/**
 * 署名一覧表示
 */
public class ShowSignlistAction extends AuthenticateStateCommandAction
{
	/*
	 * (非 Javadoc)
	 *
	 * @see jp.co.pellarex.xgate.cmd.AuthenticateStateCommandAction#executeImpl(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException,
			CommandProcessException, MessageNotFoundException
	{
		// コンテキストを初期化する。
		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);
		GateWriter writer = terminal.getWriter();

		// uid 取得
		Utils.getUID(req);

		GateAccount account = terminal.getAccount();

		String[][] tags = new String[][] {
				{ "%%title1%%", writer.escapeText(getSignatureTitle(account, 0)) }, //$NON-NLS-1$
				{ "%%title2%%", writer.escapeText(getSignatureTitle(account, 1)) }, //$NON-NLS-1$
				{ "%%title3%%", writer.escapeText(getSignatureTitle(account, 2)) } }; //$NON-NLS-1$
		String template = GateWriter.getTemplateName("signlist", terminal.isUsePop()); //$NON-NLS-1$
		String v[] = new String[3];
		terminal.printPage(res, template, tags, v);
		return null;
	}

	/**
	 * Reads the stored signature for slot no and returns only its title part, the text before the
	 * first line separator, or the slot's default name when there is none.
	 */
	private String getSignatureTitle(GateAccount account, int no)
	{
		String signature = account.getSignature(no);
		return ShowSignentryAction.getTitle(signature, no);
	}
}
