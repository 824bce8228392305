/*
 * Keeps request parameters across a redirect as key and value pairs in insertion order:
 * addParameter records a pair, and insertParameter copies every pair onto a later request as
 * attributes, a later duplicate key overwriting an earlier one; createDate records when the holder
 * was made.
 */
package jp.co.pellarex.xgate;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * アクション実行時にリダイレクトするときに、
 * 処理の内容によってオリジナルのリクエスト情報も消えて
 * しまうので、ここにそのリクエスト情報（要求引数）を一時的に
 * 保管しておきます。<br>
 *
 */
public class RedirectParameter {
	public Date createDate = new Date();
	public ArrayList params = new ArrayList();

	public synchronized void addParameter(String key, String value) {
		params.add(new String[]{key, value});
	}

	public synchronized void insertParameter(HttpServletRequest req) {
		for (int n = 0; n < params.size(); n++) {
			String[] param = (String[]) params.get(n);
			req.setAttribute(param[0], param[1]);
		}
	}
}
