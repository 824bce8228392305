/*
 * Front controller for the configuration screens. It checks login, then loads a Performer class by
 * name from the configsetup.util package and runs it. On "commit", the class is named by the
 * "ptype" parameter and its message picks the forward. Otherwise the "Initialize" performer runs
 * and then fills the form through initialize.
 */
package jp.co.pellarex.xgate.configsetup.action;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.configsetup.util.CheckLogin;
import jp.co.pellarex.xgate.configsetup.util.NameResolver;
import jp.co.pellarex.xgate.configsetup.util.Performer;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.WrapHttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** アプリケーションの全画面処理の転送クラス.
 *  実際の動作はjp.co.pellarex.xgate.configsetup.util以下のPerformerの実装クラスで行う
 *
 */
public class DispatcherAction extends Action
{
	/**
	 * Class names from NameResolver are appended to this package prefix.
	 */
	private final static String P_PATH = "jp.co.pellarex.xgate.configsetup.util.";
	/**
	 * 実動作はPerformerの実装クラスで行います.
	 */
	public ActionForward execute(
		final ActionMapping mapping,
		final ActionForm actionForm,
		HttpServletRequest request,
		final HttpServletResponse response) throws Exception
	{
		System.out.println("DispatcherAction is invoked");

		// Everything after this line sees the wrapped request, and so do the performers.
		request = new WrapHttpServletRequest(request);

		if (!CheckLogin.getInstance().isLogin(request))
			return mapping.findForward(CheckLogin.isNotLogin());

		String cmd = request.getParameter("cmd");
		// The command is trimmed of special characters before it is compared.
		cmd = HtmlTool.trimSpecialChar(cmd);
		if ((null != cmd) && ("commit".equals(cmd))) {
			// A commit without "ptype" is treated as a cancel.
			String performer = request.getParameter("ptype");
			if( performer == null )
				return mapping.findForward( "configsetup.cancel" );
			String message = getPerformer(mapping, actionForm, request,
								 response, performer, getServlet()).getMessage();
			// A null message redisplays the input page; anything else is used as a forward name.
			if (null == message)
				return new ActionForward(mapping.getInput());
			return mapping.findForward(message);
		} else {
			// execute runs inside getPerformer before initialize is called.
			getPerformer(mapping, actionForm, request,
						 response, "Initialize", getServlet()).initialize(mapping, actionForm, getServlet());

			return new ActionForward(mapping.getInput());
		}
	}

	/**
	 * 実行情報クラス生成
	 */
	private final Performer getPerformer(
		final ActionMapping mapping,
		final ActionForm actionForm,
		final HttpServletRequest request,
		final HttpServletResponse response,
		final String performer,
		final Servlet servlet)
	{
		System.out.println("getPerformer is invoked");

		Performer perm = null;
		NameResolver nr = NameResolver.getInstance();
		// The resolver's real path is set on every call, before any name lookup.
		nr.setRealPath(servlet.getServletConfig().getServletContext());
		String className = nr.getPairElement(performer, "class");
		try {
			// Reflection needs a public no-argument constructor.
			perm = (Performer)Class.forName(
				(new StringBuffer(P_PATH)).append(className).toString()).newInstance();
			perm.execute(mapping, actionForm, request, response, getServlet());
		} catch(Exception e) {
			// Exceptions are only printed; perm stays null if the class could not be created, or
			// is returned even after its execute failed.
			e.printStackTrace();
		}
		return perm;
	}

}
