/*
 * Registers a product license. After the login and cancel checks, a "commit" request must have all
 * four code fields filled and a key that passes isValidKey. The key is then saved to the license
 * file, put in the servlet context under "lisenseKey", and every servlet's configuration is
 * reloaded. Any other request just shows the form.
 */
package jp.co.pellarex.xgate.configsetup.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.ProductKey;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.configsetup.ReloadConfig;
import jp.co.pellarex.xgate.configsetup.form.LicenseForm;
import jp.co.pellarex.xgate.util.HtmlTool;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/** ライセンス登録フォームを取り扱うActionクラス.
 */
public class LicenseFormAction extends Action
{
	public ActionForward execute(
		final ActionMapping mapping,
		final ActionForm form,
		final HttpServletRequest request,
		final HttpServletResponse response)
	{
		// The form must be a LicenseForm, or this cast throws.
		LicenseForm licenseForm = (LicenseForm)form;

		// Same login check as ConfigsetupAction: the session login must match the remote address.
		String login = (String)request.getSession().getAttribute("login");
		if (login == null || !login.equals(request.getRemoteAddr()))
			return mapping.findForward("configsetup.not_login");

		if (isCancelled(request))
			return mapping.findForward("configsetup.cancel");

		String cmd = request.getParameter("cmd");
		cmd = HtmlTool.trimSpecialChar(cmd);
		if ((null != cmd) && ("commit".equals(cmd))) {
			XGateResourceManager resourceManager = XGateResourceManager.getInstance(getServlet());
			// Every part must be non-empty before the combined code is checked; a single global
			// error covers all four.
			if ( licenseForm.getCode1().length() == 0
				|| licenseForm.getCode2().length() == 0
				|| licenseForm.getCode3().length() == 0
				|| licenseForm.getCode4().length() == 0){
				ActionErrors errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_ERROR",
						   new ActionMessage("errors.no_empty_item"));
				saveErrors(request, errors);
				return new ActionForward(mapping.getInput());
			}
			// The key is built from the joined license code, not the parts one by one.
			ProductKey key=new ProductKey(licenseForm.getLicenseCode());
			if(!key.isValidKey()){
				ActionErrors errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_ERROR",
						   (new ActionMessage("errors.configsetup.license.bad_code")));
				saveErrors(request, errors);
				return new ActionForward(mapping.getInput());
			}
			String licenseFilePath=resourceManager.getLicenceFilePath();
			try{
				// A failed save returns the system error page, so nothing is published and no
				// reload happens.
				key.save(licenseFilePath);
			}catch (IOException e){
				return mapping.findForward("configsetup.system_error");
			}
			getServlet().getServletContext().setAttribute("lisenseKey",key.toString());
			// Reload runs after the context attribute is set.
			new ReloadConfig(getServlet()).doReload(request);
			request.setAttribute("MSG","ご購入ありがとうございます") ;
			return mapping.findForward("configsetup.save_success");
		}
		else{
			// A missing or non-"commit" command just renders the entry form.
			return new ActionForward(mapping.getInput());
		}
	}
}
