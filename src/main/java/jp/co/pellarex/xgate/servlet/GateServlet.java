/*
 * Base servlet that, on init, sets up the shared resource manager, the resource files and an
 * access control list for its subclasses. service hands each request to serviceImpl, which
 * subclasses override and which is empty here. On failure, service writes "Internal Server Error"
 * to the response and logs the error. It rethrows ServletException and IOException but swallows
 * any other exception.
 */
package jp.co.pellarex.xgate.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.AccessControlList;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.PrintWriterEx;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResource;
import jp.co.pellarex.xgate.XGateResourceManager;

public class GateServlet extends HttpServlet{
	// サーブレット初期化変数
	private XGateResource _resource = null;
	private XGateResourceManager _resourceManager = null;

	// アクセスコントロールリスト
	private AccessControlList _acl;

	// サーブレット初期化
	public void init() throws ServletException{
		super.init();
		intialize();
	}

	// サーブレット初期化
	protected synchronized void intialize() throws ServletException{
		// The resource manager must be obtained first, because both the resource path and the ACL
		// file path come from it.
		_resourceManager = XGateResourceManager.getInstance(this);
		try {
			_resource = new XGateResource(_resourceManager.getResourcePath());
			File file = new File(getResourceManager().getACLFilePath());
			// The ACL file is optional; when it is absent an empty list is used, so getACL never
			// returns null after a successful init.
			if(file.exists())
				_acl = new AccessControlList(getResourceManager().getACLFilePath());
			else
				_acl = new AccessControlList();
		}
		catch(java.io.IOException e) {
			// IOException is wrapped so that a resource that fails to load makes init fail with a
			// ServletException.
			throw new ServletException(e);
		}
	}

	// サーブレットサービス
	protected void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
			try {
				serviceImpl(req, res);
			}
			catch(ServletException e) {
				PrintWriter out = PrintWriterEx.getWriter(res);
				out.println("Internal Server Error");
				Logger.error(e);
				out.flush();
				throw e;
			}
			catch(IOException e) {
				PrintWriter out = PrintWriterEx.getWriter(res);
				out.println("Internal Server Error");
				out.flush();
				Logger.error(e);
				throw e;
			}
			catch(Exception e) {
				PrintWriter out = PrintWriterEx.getWriter(res);
				out.println("Internal Server Error");
				Logger.error(e);
				out.flush();
			}
	}

	// サーブレット内部サービス
	protected void serviceImpl(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
	}


	// リソース取得
	public final XGateResource getResource() {
		return _resource;
	}

	// リソースマネージャー取得
	public final XGateResourceManager getResourceManager() {
		return  _resourceManager;
	}

	// アクセスコントロールリスト取得
	public final AccessControlList getACL() {
		return _acl;
	}

	public final XGateConfig conf() {
		// The config is looked up from the servlet context on every call rather than cached in a
		// field.
		return XGateConfig.getInstanse(getServletContext());
	}
}
