/*
 * Shows the current license details. A "commit" only leaves the page via the cancel forward. Any
 * other request loads the license file into a ProductKey and exposes it as request attribute "key"
 * for display.
 */
package jp.co.pellarex.xgate.configsetup.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.ProductKey;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.util.HtmlTool;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** ライセンス情報フォームを取り扱うActionクラス.
 *
 */
public class LicenseInfoFormAction extends Action
{
	public ActionForward execute(
		final ActionMapping mapping,
		final ActionForm actionform,
		final HttpServletRequest request,
		final HttpServletResponse response)
	{
		String login = (String)request.getSession().getAttribute("login");
		if (login == null || !login.equals(request.getRemoteAddr()))
			return mapping.findForward("configsetup.not_login");

		if (isCancelled(request))
			return mapping.findForward("configsetup.cancel");

		String cmd = request.getParameter("cmd");
		cmd = HtmlTool.trimSpecialChar(cmd);

		// The page is read-only, so a commit is handled the same way as a cancel.
		if ((null != cmd) && ("commit".equals(cmd)))
			return mapping.findForward("configsetup.cancel");
		else{
			XGateResourceManager resourceManager = XGateResourceManager.getInstance(getServlet());
			String licenseFilePath=resourceManager.getLicenceFilePath();
			// A fresh key is filled by load, and the bean is made only if loading succeeds.
			ProductKey key=new ProductKey();
			try{
				key.load(licenseFilePath);
				request.setAttribute("key",new LicenseInfoBean(key));
			}catch(IOException e){
				request.setAttribute("key",new LicenseInfoBean());
			}
			return new ActionForward(mapping.getInput());
		}
	}
}
