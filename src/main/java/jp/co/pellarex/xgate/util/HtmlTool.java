/*
 * Text helpers for page output. format makes any object's string HTML-safe character by character,
 * and formatDate first renders Date values with the default date-time format. urlEncode encodes
 * with the SJIS charset. The static trimSpecialChar and getSafeParameter strip angle brackets from
 * request parameters. A private two-argument urlEncode escapes backslashes and double quotes and
 * turns CRLF into a literal backslash-n.
 */
package jp.co.pellarex.xgate.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.util.SimpleLogger;
import jp.co.pellarex.util.Text;

/**
 * HtmlToolクラス
 *
 * Escapeなどのユーティリティ。
 */
public class HtmlTool {

	public HtmlTool() {
		super();
	}

	/**
	 * java.util.Dateをフォーマットして返す。
	 * それ以外のクラスの場合はtoStringした値をフォーマットする。
	 *
	 * @param obj Object
	 * @return String
	 */
	public String formatDate(Object obj) {
		if (obj == null) {
			return "";
		}

		if (obj instanceof Date) {
			Date dt = (Date)obj;
			// getDateTimeInstance uses the JVM's default locale and style, so the text changes
			// with the server locale; it is then escaped like any other value.
			DateFormat df = DateFormat.getDateTimeInstance();
			return format(df.format(dt));
		} else {
			return format(obj);
		}
	}

	/**
	 * Objectをフォーマットして返す。
	 *
	 * @param obj Object
	 * @return String
	 */
	public String format(Object obj) {
		if (obj == null) {
			return "";
		}
		String line = obj.toString();
		// A class whose toString returns null is treated as empty.
		if (line == null) {
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < line.length(); n++) {
			buffer.append(escapeChar(line.charAt(n)));
		}

		return buffer.toString();
	}

	/**
	 * 文字列をURLエンコードして返す。
	 * @param str
	 * @return
	 */
	public String urlEncode(String str) {
		try {
			// The checked UnsupportedEncodingException is rethrown unchecked, so callers need no
			// try block.
			return URLEncoder.encode(str, "SJIS");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 文字をエスケープして返す。
	 *
	 * @param ch char
	 * @return String
	 */
	private String escapeChar(char ch) {
		// Space, '<', '>', '"' and '&' become entity references and every other character passes
		// unchanged, so "a<b c" becomes "a&lt;b&#32;c" and a single quote is not escaped.
		if (ch == 32) {
			return "&#32;";
		}else if (ch == 60) {
			return "&lt;";
		}else if (ch == 62) {
			return "&gt;";
		}else if (ch == 34) {
			return "&quot;";
		}else if (ch == 38) {
			return "&amp;";
		}else{
			char[] chars = {
				ch
			};
			return new String(chars);
		}
	}

	/**
	 * escapeBackSlash
	 *
	 * @param code char
	 * @param str String
	 * @return String
	 */
	private String escapeBackSlash(char code, String str) {
		// Puts a backslash before every occurrence of code; with '"', the input a"b becomes a\"b.
		String src = str.substring(0);
		String enc = new String();
		int i = 0;

		while ((i = src.indexOf(code)) != -1) {
			enc = enc + src.substring(0, i);
			enc = enc + "\\" + src.substring(i, i + 1);

			src = src.substring(i + 1);
		}
		enc = enc + src;

		return enc;
	}

	/**
	 * URLエンコード
	 *
	 * @param str String 文字列
	 * @param encode String エンコード方式 例）UTF8
	 * @return String エンコード済みのデータ
	 */
	private String urlEncode(String str, String encode) {
		if (Text.isEmpty(str)) {
			return null;
		}

		try {
			// Backslashes are escaped before quotes, so the backslashes added for quotes are not
			// doubled: a\"b becomes a\\"b, then a\\\"b.
			byte[] data = escapeBackSlash('"', escapeBackSlash('\\', str))
				.getBytes(encode);

			byte[] code = {
				(byte) '\\', (byte) 'n'};

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			final int pos[] = {
				0
			};
			// Stopping at length-1 keeps data[i+1] in bounds. Each CR LF byte pair becomes
			// backslash-n, while a lone CR or LF is kept, so "x\r\ny" becomes x\ny.
			for (int i = 0; i < data.length - 1; i++) {
				if (data[i] == 0x0D && data[i + 1] == 0x0A) {
					out.write(data, pos[0], i - pos[0]);
					pos[0] = i + 2;
					out.write(code, 0, code.length);
				}
			}
			// Copies the bytes after the last CRLF, or the whole array when there was none.
			out.write(data, pos[0], data.length - pos[0]);

			return out.toString(encode);
		} catch (Exception e) {
			SimpleLogger.warn(e);

			return null;
		}
	}

	/**
	 * HTML特殊文字（'<', '>'）を取り除く。
	 * @param s 対象文字列
	 * @return トリミング後文字列
	 */
	public static String trimSpecialChar(String s) {
		if (s == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		for (int n = 0; n < s.length(); n++) {
			// Only '<' and '>' are removed; "<b>x</b>" becomes "bx/b", and ampersands and quotes
			// remain.
			if (s.charAt(n) != '<' && s.charAt(n) != '>') {
				sb.append(s.charAt(n));
			}
		}

		return sb.toString();
	}

	/**
	 * Parameterを取得し、特殊文字（<>）を除外して返す。
	 * @param req
	 * @param name
	 * @return
	 */
	public static String getSafeParameter(HttpServletRequest req, String name) {
		return trimSpecialChar(req.getParameter(name));
	}

}
