/*
 * Sets the request character encoding from the "encoding" init parameter when the request has
 * none, and tells Jetty to read query strings as ISO-8859-1, then passes the request on; init must
 * run first to load the encoding.
 */
package jp.co.pellarex.xgate.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * リクエストの文字エンコーディングを設定するフィルタ。<br>
 * WrapHttpServletRequest は GET のパラメータを ISO-8859-1 からこのエンコーディングで再デコードする。
 */
public class SetCharacterEncodingFilter implements Filter {

	private String encoding = null;

	public void init(FilterConfig config) throws ServletException {
		encoding = config.getInitParameter("encoding");
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// An encoding the request already carries is kept, not overwritten.
		if (req.getCharacterEncoding() == null) {
			req.setCharacterEncoding(encoding);
		}
		// Jetty: GET のパラメータは Tomcat の既定と同じく ISO-8859-1 で受け取る
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
		chain.doFilter(req, res);
	}

	public void destroy() {
	}
}
