/*
 * Base Struts action for the configuration screens. execute turns away requests from a session
 * whose login does not match the client address, sends cancels to the cancel forward, and then
 * picks initForm or okForm by command. Subclasses override only those two hooks.
 */
package jp.co.pellarex.xgate.configsetup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGateCommandTable;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** コンフィグセットアップのActionフォーム用の基底クラス.
 */
public class ConfigsetupAction extends Action
{
	/** 表示初期化時に呼び出されます.
	 */
	protected ActionForward initForm(
		final ActionMapping mapping,
		final ActionForm actionform,
		final HttpServletRequest request,
		final HttpServletResponse response)	throws Exception
	{
		// The default redisplays the input page unchanged.
		return new ActionForward(mapping.getInput());
	}

	/** formが [確定]された際に呼び出されます.
	 */
	protected ActionForward okForm(
		final ActionMapping mapping,
		final ActionForm actionform,
		final HttpServletRequest request,
		final HttpServletResponse response)	throws Exception
	{
		// A null forward here means Struts renders nothing further, so subclasses that accept
		// commits override this.
		return null;
	}

	/** 排他制御/cmdの種類に応じてformの表示またはコンテンツ挿入を行います.
	 */
	public ActionForward execute(
		final ActionMapping mapping,
		final ActionForm actionform,
		final HttpServletRequest request,
		final HttpServletResponse response)	throws Exception
	{
		String login = (String)request.getSession().getAttribute("login");
		// The session's "login" value must equal the caller's remote address; a login from a
		// different address is treated as not logged in.
		if (login == null || !login.equals(request.getRemoteAddr()))
			return mapping.findForward("configsetup.not_login");

		if (isCancelled(request))
			return mapping.findForward("configsetup.cancel");

		String cmd = XGateCommandTable.getCommand(request);

		// Any command other than "commit", including none at all, just shows the form.
		if (!"commit".equals(cmd))
			return initForm(mapping, actionform, request, response);

		return okForm(mapping, actionform, request, response);
	}
}
