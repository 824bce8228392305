/*
 * Validates two new administrator password fields and, when they are valid, stores the password in
 * the configuration and saves it to the servlet context. Every error is collected before any is
 * shown, so the form is redisplayed once with all messages together.
 */
package jp.co.pellarex.xgate.configsetup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGateConfig;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

/** 管理者パスワード設定用のアクションクラス.
 */
public class ChangePasswordFormAction extends ConfigsetupAction
{
	/** パスワードをConfigに設定&保存を行う */
	protected ActionForward okForm(
		final ActionMapping mapping,
		final ActionForm actionform,
		final HttpServletRequest request,
		final HttpServletResponse response)	throws Exception
	{
		// Assumes both fields are non-null strings, since length() is called on them directly.
		DynaActionForm form = (DynaActionForm)actionform;
		ActionErrors errors = new ActionErrors();

		String password1 = (String)form.get("password1");
		String password2 = (String)form.get("password2");

		// 空文字チェック
		if (password1.length() == 0)
			errors.add("password1", new ActionMessage("errors.required", "新しいパスワード"));

		if (password2.length() == 0)
			errors.add("password2", new ActionMessage("errors.required", "新しいパスワード(確認用)"));

		// 一致チェック
		if (!password1.equals(password2))
			errors.add("password1", new ActionMessage("errors.configsetup.password_no_match"));

		// Nothing is saved when any error is present.
		if (errors.size() > 0) {
			saveErrors(request, errors);
			return new ActionForward(mapping.getInput());
		}

		// The change takes effect on the shared config instance before it is persisted.
		XGateConfig conf = XGateConfig.getInstanse(getServlet());
		conf.setSystemPassword(password1);
		conf.save(getServlet().getServletContext());
		request.setAttribute("MSG", "設定の保存に成功しました。") ;
		return mapping.findForward("configsetup.save_success");
	}
}
