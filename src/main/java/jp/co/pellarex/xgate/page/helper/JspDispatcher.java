/*
 * Forwards a request to a JSP under /WEB-INF/pages/mobile after setting the common attributes from
 * the terminal context and the caller's own attributes.
 */
package jp.co.pellarex.xgate.page.helper;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;

public class JspDispatcher {
	
	/** ゲートウェイ */
	private XGate xgate;

	public JspDispatcher(XGate xgate) {
		this.xgate = xgate;
	}
	
	/**
	 * Jspへディスパッチする
	 * @param req
	 * @param res
	 * @param jspName
	 * @throws ServletException
	 * @throws IOException
	 */
	public final void dispatch(HttpServletRequest req, HttpServletResponse res,
			String jspName, Object[][] attrs
		) throws ServletException, IOException {

		Logger.debug(new StringBuffer().append("dispatchJsp start=").append(jspName).toString());

		// The common attributes are the encoded request URI, the terminal type name, the locale
		// and the form method.
		XGateContext xgContext = XGateContext.getInstance(req);
		
		// 共通タグの設定

		req.setAttribute("servlet", res.encodeURL(req.getRequestURI()));
		req.setAttribute("term", xgContext.getTypename());
		req.setAttribute("lang", xgContext.getLocale());
		req.setAttribute("method", xgContext.getHttpFormMethod());
		
		// 個別タグの設定
	
		for(int n = 0; n < attrs.length; n ++) {
			// Each row of attrs is a name/value pair with the name cast to String, and attrs must
			// not be null. These rows are set after the common attributes, so a row with the same
			// name replaces it.
			req.setAttribute((String)(attrs[n][0]), attrs[n][1]);
		}

		// jspName is a bare name, e.g. "inbox" resolves to /WEB-INF/pages/mobile/inbox.jsp.
		RequestDispatcher dispatcher = xgate.getServletContext()
			.getRequestDispatcher(new StringBuffer().
				append("/WEB-INF/pages/mobile/").append(jspName).append(".jsp").toString());
		Logger.debug(new StringBuffer().append("dispatchJsp stage2=").append(jspName).toString());
		dispatcher.forward(req, res);
	}
}
