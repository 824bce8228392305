/*
 * Builds a query URL by collecting escaped name=value pairs in order and joining them onto the
 * base string in toString.
 */
package jp.co.pellarex.net;

import java.util.Vector;

/**
 * "base?name=value&..." 形式の URL を組み立てる
 * (値の ##uid## や %%rand%% などのタグはそのまま残す)
 */
public class URLString {
	private String _base;
	private Vector _params = new Vector();

	public URLString(String base) {
		_base = base;
	}

	/** パラメータを追加する */
	public URLString add(String name, String value) {
		_params.addElement(new StringBuffer(escape(name)).append('=').append(escape(value)).toString());
		return this;
	}

	public String toString() {
		return toString("&");
	}

	/** @param amp パラメータの区切り ("&amp;" など) */
	public String toString(String amp) {
		StringBuffer sb = new StringBuffer(_base);
		for (int i = 0; i < _params.size(); i++) {
			// '?' goes only before the first pair and only when the base has none, so "a.cgi?x=1"
			// with one pair gives "a.cgi?x=1&n=v".
			sb.append(i == 0 && _base.indexOf('?') < 0 ? "?" : amp).append(_params.elementAt(i));
		}
		return sb.toString();
	}

	/** クエリを壊す文字だけをエスケープ (% と # は残す) */
	private static String escape(String s) {
		// A null name or value becomes empty.
		if (s == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (" \"&+<>=?'".indexOf(c) >= 0) {
				// 0x100 | c forces three hex digits, so the suffix keeps a leading zero: ' ' gives
				// "120", which becomes %20.
				sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
