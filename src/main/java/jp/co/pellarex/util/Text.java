/*
 * Static string helpers: control-character stripping, case-insensitive search, number parsing with
 * defaults, tag replacement, edge trimming, file-name splitting, character-set tests, HTML
 * escaping and a delimiter tokenizer that keeps double-quoted sections together. The class holds
 * no state and has only a private constructor.
 */
package jp.co.pellarex.util;

import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* 文字列関係のユーティリティ
*/
public class Text {
	public static final String CRLF = "\r\n";
	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String TAB = "\t";
	/**
	 * 制御コード付加文字列から制御コードを削除する。
	 *
	 * @param text 対象文字列
	 * @return 制御コードを除いた文字列
	 */
	public static String trimControlChar(String text) {
		// Empty input is returned unchanged; null is not handled.
		if (text.length() == 0)
			return text;
		StringBuffer buffer = new StringBuffer();

		StringCharacterIterator iter = new StringCharacterIterator(text);
		char c = iter.first();
		while (c != StringCharacterIterator.DONE) {
			// Every character below 0x20 is dropped, including tab, CR and LF, so "a\tb\r\n"
			// becomes "ab"; DEL (0x7F) is kept.
			if (c >= 0x20)
					buffer.append(c);
			c = iter.next();
		}
		return buffer.toString();
	}

	public static String trimCRLF(String text) {
		// Unlike trimControlChar, null and empty are returned as given.
		if (text == null || text.length() == 0)
			return text;
		StringBuffer buffer = new StringBuffer();
		StringCharacterIterator iter = new StringCharacterIterator(text);
		char c = iter.first();
		while (c != StringCharacterIterator.DONE) {
			// Only CR and LF are removed, anywhere in the string and not just at the ends; tabs
			// stay.
			if (c != 0x0d && c != 0x0a)
				buffer.append(c);
			c = iter.next();
		}
		return buffer.toString();
	}

	/**
	 * 文字列の先頭がdestと同じかどうかを大文字・小文字を区別せずに検証する
	 *
	 * @param src
	 * @param dest
	 * @return
	 */
	public static boolean startsWithIgnoreCase(String src, String dest) {
			// Both strings are folded to lower case by way of upper case, using the default
			// locale.
			String s = src.toUpperCase().toLowerCase();
			String d = dest.toUpperCase().toLowerCase();
			return s.startsWith(d);
	}

	/**
	 * 文字列の中からdestを大文字・小文字を区別せずに検索する
	 *
	 * @param src
	 * @param dest
	 * @return
	 */
	public static int indexOfIgnoreCase(String src, String dest) {
		// The index is a position in the folded copy; where folding changes length, as "ß"
		// becoming "ss", it can differ from the position in src.
		String s = src.toUpperCase().toLowerCase();
		String d = dest.toUpperCase().toLowerCase();
		return s.indexOf(d);
	}

	/**
	 * Parse a string into an int.
	 *
	 * @param text 数値として変換したい文字列
	 * @param defaultValue 変換に失敗したときのリターン値
	 * @return int
	 */
	public static int parseInt(String text, int defaultValue) {
		try {
			// Any exception, including NumberFormatException for null, blank or out-of-range text,
			// yields the default; surrounding spaces are not accepted, so " 12" gives the default.
			return Integer.parseInt(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Parse a string into a double.
	 *
	 * @param text 数値として変換したい文字列
	 * @param defaultValue 変換に失敗したときのリターン値
	 * @return double
	 */
	public static double parseDouble(String text, double defaultValue) {
		try {
			// Double.parseDouble trims surrounding whitespace itself, so " 1.5" parses; null
			// throws NullPointerException, which the catch also turns into the default.
			return Double.parseDouble(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * テンプレートデータの文字列を置換する。
	 * tags[i][0]を tags[i][1]に置き換える（nullの場合は削除する）。
	 */
	public static String replaceString(String text, String[][] tags) {
		String line = new String(text);
		if (tags != null) {
			for (int cnt = 0; cnt < tags.length; cnt++) {
				int from = 0;
				while (true) {
					// Searching resumes after the inserted text, so a value containing its own tag
					// is not replaced again; tag "%x%" with value "[%x%]" on "a%x%b" gives
					// "a[%x%]b" and stops.
					int pos = line.indexOf(tags[cnt][0], from);
					// An empty tag would match at every position, so it is skipped.
					if (pos == -1 || tags[cnt][0].length() == 0)
						break;
					String left = line.substring(0, pos);
					String right = line.substring(pos
										+	tags[cnt][0].length());
					if (tags[cnt][1] == null) {
						line = new StringBuffer().append(left).append(right)
																				.toString();
						// After a deletion the next search starts where the tag was, since the
						// following text has shifted left.
						from = pos;
					}
					else {
						line = new StringBuffer().append(left).append(tags[cnt][1])
																				.append(right).toString();
						from = pos + tags[cnt][1].length();
					}
				}
			}
		}
		return line;
	}

	/**
	 * 文字列の末尾から特定の文字をトリムする
	 */
	public static String trimRight(String text, char ch) {
		char[] chars = new char[] { ch };
		String edge = new String(chars);
		// Every repeated trailing copy is removed, e.g. "abxx" with 'x' gives "ab"; a string made
		// only of ch becomes empty.
		while (text.endsWith(edge))
			text = text.substring(0, text.length() - 1);
		return text;
	}

	/**
	 * 文字列の先頭から特定の文字をトリムする
	 */
	public static String trimLeft(String text, char ch) {
		char[] chars = new char[] { ch };
		String edge = new String(chars);
		while (text.startsWith(edge))
			text = text.substring(1);
		return text;
	}

	/**
	 * 文字列の両端から特定の文字をトリムする
	 * @param text
	 * @param ch
	 */
	public static String trim(String text, char ch) {
		// Right first, then left, so "xxabxx" gives "ab".
		text = trimRight(text, ch);
		text = trimLeft(text, ch);
		return text;
	}

	/**
	 * 機能： nullまたは空白のみの文字列であれば空と判定して返す。<br />
	 */
	public static boolean isEmpty(String text) {
		// String.trim removes every character up to U+0020, so strings of only spaces, tabs or
		// line breaks count as empty.
		if (text == null || text.trim().length() == 0)
			return true;
		return false;
	}

	/**
	 * ファイル名から拡張子（.を含む、小文字）を得る。
	 */
	public static String getFileExt(String filename) {
		// The last dot decides, so "a.tar.GZ" gives ".gz"; no dot gives "".
		int i = filename.lastIndexOf(".");
		if (i < 0)
			return "";
		return filename.substring(i).toLowerCase();
	}

	/**
	 * 機能：ファイルのタイトル部分のみ(.XXXXXまでのファイル名称)取得する。<br />
	 */
	public static String getFileTitle(String filename) {
			int i = filename.lastIndexOf(".");
			if (i < 0)
				return filename;
			// Only a name with a dot is lower-cased: "Report.PDF" gives "report", but "README" is
			// returned as "README".
			return filename.substring(0, i).toLowerCase();
	}

	/**
	 * 機能：文字列dataにitem中のいずれかの文字が含まれているかを判定する。<br />
	 * 一文字でもマッチすれば真を返す。
	 */
	public static boolean searchString(String data, String item) {
		// True as soon as any character of data occurs in item; empty data gives false.
		for (int n = 0; n < data.length(); n++) {
			char c = data.charAt(n);
			if (item.indexOf(c) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * dataがitemに含まれる文字のみで
	 * 構成されているかを返す。<br />
	 */
	public static boolean lessOf(String data, String item) {
		// Empty data gives true, since no character fails the test.
		for (int n = 0; n < data.length(); n++) {
			char c = data.charAt(n);
			if (item.indexOf(c) < 0)
				return false;
		}
		return true;
	}

	/**
	 * 機能：文字列の先頭または末尾に空白文字が2つ以上ある場合に
	 * その端の空白を1つにまとめて戻す。<br />
	 */
	public static String trimBlank(String data) {
		String line = new String(data);
		boolean s = false;
		boolean e = false;
		// Only two or more spaces at an end count; a single leading or trailing space alone
		// changes nothing.
		if (line.startsWith("  ")) s = true;
		if (line.endsWith("  ")) e = true;
		if (s || e) {
			// trim strips whitespace at both ends, then one space goes back on each end that had
			// two or more, e.g. "   ab  " gives " ab " and "  ab " gives " ab".
			line = line.trim();
			if (s) line = new StringBuffer(" ").append(line).toString();
			if (e) line = new StringBuffer(line).append(" ").toString();
		}
		return line;
	}

	/**
	 * 文字列をHTML向けにエスケープする
	 * @param line
	 * @return
	 */
	public static String escapeHtmlText(String line) {
		return escapeHtmlText(line, false);
	}

	/**
	 * 文字列をHTML向けにエスケープする 機能：一文字ずつ分解してスクリプトを防ぐ
	 *
	 * @param line 対象文字列
	 * @param isEncodeQuotation シングルクォートをエスケープするか
	 * @return エスケープ後の文字列
	 */
	public static String escapeHtmlText(String line, boolean isEncodeQuotation) {
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < line.length(); n++) {
			char ch = line.charAt(n);
			// <, >, " and & become entities; with isEncodeQuotation the backslash is doubled and
			// the single quote becomes \', otherwise both are copied unchanged.
			if (ch == '<') buffer.append("&lt;");
			else if (ch == '>') buffer.append("&gt;");
			else if (ch == '"') buffer.append("&quot;");
			else if (ch == '&') buffer.append("&amp;");
			else if (ch == '\\') buffer.append(isEncodeQuotation ? "\\\\" : "\\");
			else if (ch == '\'' && isEncodeQuotation) buffer.append("\\'");
			else {
				char c[] = new char[] { ch };
				buffer.append(new String(c));
			}
		}
		return buffer.toString();
	}

	/**
	 * 文字列を区切り文字で分割する。ダブルクォートで囲まれた部分は分割しない。
	 *
	 * @param str String
	 * @param delim String
	 * @param isQuote boolean 囲みのダブルクォートを結果に残すか
	 * @return Enumeration
	 */
	public static Enumeration token(String str, String delim, boolean isQuote) {
		Vector data = new Vector();
		// Splitting on double quotes with limit -1 keeps trailing empty pieces, so even-indexed
		// pieces lie outside quotes and odd-indexed ones inside.
		String[] nameToken = str.split("\"", -1);
		int cnt = 0;
		StringBuffer item = new StringBuffer();
		for (int n = 0; n < nameToken.length; n++) {
			cnt++;
			String value = nameToken[n];
			// Outside quotes the piece is split on delim; StringTokenizer skips empty fields, so
			// ",," produces nothing between the commas.
			if (cnt % 2 != 0) {
				if (!isEmpty(item.toString())) {
					// A delimiter right after a closing quote ends the quoted item, e.g.
					// "a,\"b,c\",d" with "," yields a, "b,c" and d.
					if (startsWithSeparater(value, delim)) {
						data.addElement(item.toString());
						item.delete(0, item.length());
					}
				}
				StringTokenizer token = new StringTokenizer(value, delim);
				while (token.hasMoreTokens()) {
					String addValue = token.nextToken();
					item.append(addValue);
					if (token.hasMoreTokens()) {
						data.addElement(item.toString());
						item.delete(0, item.length());
					}
					else if (endsWithSeparater(value, delim)) {
						data.addElement(item.toString());
						item.delete(0, item.length());
					}
				}
			}
			else {
				// Quoted text is appended whole, so delimiters inside quotes do not split; text
				// next to a quote with no delimiter joins the same item.
				if (isQuote)
					item.append(new StringBuffer("\"").append(value).append("\"").toString());
				else
					item.append(value);
			}
		}
		// A final item made only of whitespace is dropped.
		if (!isEmpty(item.toString()))
			data.addElement(item.toString());
		return data.elements();
	}

	public static Enumeration token(String str, String delim) {
		// This form keeps the quote marks in the results.
		return token(str, delim, true);
	}

	/**
	 * 機能：delim中のいずれかの文字がvalueの先頭にあるかを判定する。<br />
	 */
	private static boolean startsWithSeparater(String value, String delim) {
		for (int i = 0; i < delim.length(); i++) {
			// Any single character of delim counts as a separator.
			if (value.startsWith(new Character(delim.charAt(i)).toString()))
				return true;
		}
		return false;
	}

	/**
	 * 機能：delim中のいずれかの文字がvalueの末尾にあるかを判定する。
	 *
	 */
	private static boolean endsWithSeparater(String value, String delim) {
		for (int i = 0; i < delim.length(); i++) {
			if (value.endsWith(new Character(delim.charAt(i)).toString()))
				return true;
		}
		return false;
	}

	private Text() {
	}

	/**
	 * CR・LF以外の制御コードが含まれていなければtrueを返す（nullはfalse）。
	 */
	public static boolean containControlCode(String text) {
		if (text == null)
			return false;
		for (int n = 0; n < text.length(); n++) {
			char c = text.charAt(n);
			// CR and LF are allowed; any other code below 0x20, such as tab, makes the result
			// false, so "a\tb" gives false.
			if (c < 0x20 && c != 0x0d && c != 0x0a)
				return false;
		}
		return true;
	}
}
