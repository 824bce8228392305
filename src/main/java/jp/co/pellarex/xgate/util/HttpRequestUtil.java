/*
 * Writes every header and every parameter of a request to the trace log, one line each.
 */
package jp.co.pellarex.xgate.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.util.Logger;

public class HttpRequestUtil {

	public static void traceHttpHeader(HttpServletRequest req) {
		for (Enumeration enums = req.getHeaderNames(); enums.hasMoreElements();) {
			String name = (String) enums.nextElement();
			Logger.trace("HEAD:[" + name + "]: " + req.getHeader(name));
		}
	}

	public static void traceRequest(HttpServletRequest req) {
		for (Enumeration enums = req.getParameterNames(); enums
			.hasMoreElements();) {
			String name = (String) enums.nextElement();
			// Names containing "password" or "key" (case-sensitive) have their values masked. Only
			// the first value of a multi-valued parameter is logged.
			if (name.indexOf("password") > -1 || name.indexOf("key") > -1) {
				Logger.trace("PARAM:[" + name + "]: ****");
			} else {
				Logger.trace("PARAM:[" + name + "]: "
					+ req.getParameter(name));
			}
		}
	}
}
