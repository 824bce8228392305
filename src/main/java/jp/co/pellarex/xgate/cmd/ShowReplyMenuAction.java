/*
 * Shows the reply menu for the message named by the request's UID once checkUid has accepted it.
 * The page links back to the message view ("SM") and carries the encoded UID, and it uses the POP
 * template name when the context is in POP mode.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.Utils;

/**
 * リプライメニュー表示
 */
public class ShowReplyMenuAction extends AuthenticateStateCommandAction
{
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
			throws IOException, CommandProcessException
	{
		// コンテキストを初期化する
		XGateContext xgContext = XGateContext.getInstance(req);
		GateWriter writer = xgContext.getWriter();

		// uid 取得
		MessageUid uid = Utils.getUID(req);

		checkUid(uid);

		String[][] tags = new String[][] { { "%%menu_msg%%", writer.getMessageDest("SM", uid) },
			{ "%%uid%%", uid.toEncodeString() } };
		String template = (xgContext.isUsePop()) ? GateWriter.getPopTemplatename("menu_reply") : //$NON-NLS-1$
				"menu_reply"; //$NON-NLS-1$
		xgContext.printPage(res, template, tags);
		return null;
	}
}
