/*
 * Performer for the confirm button. Unless the submit was a cancel, it validates the form through
 * the XgateValues class chosen for the mapping, then saves the values and has ReloadConfig trigger
 * the reload. The outcome key is kept in message for the caller to read through getMessage after
 * execute.
 */
package jp.co.pellarex.xgate.configsetup.util;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.configsetup.ReloadConfig;
import jp.co.pellarex.xgate.configsetup.resource.XgateValues;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/** [確定]時: 入力値を検査し, xgate.confに保存して各サーブレットにリロードさせる. */
public class UpdatePerformer implements Performer
{
	private String message = null;

	public void execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response, HttpServlet servlet) throws Exception
	{
		// Struts sets CANCEL_KEY when the cancel button was used; nothing is validated or saved.
		if (request.getAttribute(Globals.CANCEL_KEY) != null) {
			message = "configsetup.cancel";
			return;
		}
		XgateValues values = InitializePerformer.getXgateValues(mapping);
		ActionErrors errors = values.validate(form, servlet);
		// Errors are put on the request for the page to show; message stays as it was, which is
		// null on a new instance.
		if (errors != null && !errors.isEmpty()) {
			request.setAttribute(Globals.ERROR_KEY, errors);
			return;
		}
		values.saveXgateValues(form, servlet);
		// The reload is requested only after the save succeeds.
		new ReloadConfig(servlet).doReload(request);
		request.setAttribute("MSG", "設定の保存に成功しました。");
		message = "configsetup.save_success";
	}

	public void initialize(ActionMapping mapping, ActionForm form, HttpServlet servlet) throws Exception
	{
	}

	public String getMessage()
	{
		return message;
	}
}
