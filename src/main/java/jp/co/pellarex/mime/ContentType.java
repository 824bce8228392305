/*
 * Parses a Content-Type value into a lower-cased type and subtype plus a table of parameters; the
 * static parse, which ContentDisposition also uses, splits on semicolons outside quotes. Each
 * parameter goes through addParam, which stores plain ones at once and gathers RFC 2231 fragments
 * in a second table. parse then joins those fragments and decodes them with their charset. The
 * getters compare names without regard to case and look parameters up by lower-cased name.
 */
package jp.co.pellarex.mime;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.StringUtil;
import jp.co.pellarex.util.Text;

/**
 * Content-Type ヘッダ (type/subtype; name=value ...) の解析
 */
public class ContentType {
	private String _type = "";
	private String _subType = "";
	private Hashtable _params;

	public ContentType(MimeHeader header) {
		this(header.extract("Content-Type", false));
	}

	/** "image/gif" や "text/plain; charset=iso-2022-jp" (空文字列可) */
	public ContentType(String value) {
		StringBuffer first = new StringBuffer();
		_params = parse(value, first);
		// The whole first item is lower-cased; without a slash, as in "text", the subtype stays
		// empty.
		String s = first.toString().trim().toLowerCase();
		int pos = s.indexOf('/');
		if (pos < 0) {
			_type = s;
		} else {
			_type = s.substring(0, pos).trim();
			_subType = s.substring(pos + 1).trim();
		}
	}

	/**
	 * ";" 区切りの値を解析し、パラメータ (キーは小文字) を返す。先頭の値は first に入れる。
	 * 引用符、RFC 2231 (name*0*=charset''%xx)、RFC 2047 の encoded-word、生の JIS を解釈する
	 */
	static Hashtable parse(String s, StringBuffer first) {
		Hashtable params = new Hashtable();
		Hashtable ext = new Hashtable();
		if (s == null)
			return params;
		StringBuffer item = first;
		boolean quote = false;
		// The loop runs one step past the end and treats that step as a ';' so the last item is
		// flushed like the others.
		for (int n = 0; n <= s.length(); n++) {
			char c = n < s.length() ? s.charAt(n) : ';';
			if (n == s.length() || (c == ';' && !quote)) {
				// The first item, the type value, goes into the caller's buffer and never becomes
				// a parameter.
				if (item != first)
					addParam(item.toString(), params, ext);
				item = new StringBuffer();
			} else if (c == '"') {
				// Quote marks are dropped; while inside quotes a ';' stays part of the value.
				quote = !quote;
			} else if (c == '\\' && quote && n + 1 < s.length() && "\"\\".indexOf(s.charAt(n + 1)) >= 0) {
				// \" と \\ だけを引用対とみなす (生の JIS の 0x5C を壊さない)
				item.append(s.charAt(++n));
			} else {
				item.append(c);
			}
		}
		// RFC 2231 の断片を連結して文字セットで変換する
		for (Enumeration e = ext.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// Keys ending in an apostrophe hold charsets, not fragments.
			if (name.endsWith("'"))
				continue;
			Vector parts = (Vector) ext.get(name);
			StringBuffer sb = new StringBuffer();
			for (int n = 0; n < parts.size(); n++) {
				// Fragment numbers that never appeared leave null slots, which are skipped.
				if (parts.elementAt(n) != null)
					sb.append(parts.elementAt(n));
			}
			String value = sb.toString();
			String charset = (String) ext.get(name + "'");
			if (charset != null && charset.length() > 0) {
				try {
					// After percent-decoding, each character holds one byte value, and the text is
					// decoded with the declared charset; an unsupported encoding keeps the
					// undecoded text.
					value = StringUtil.toString(Code.getRawBytes(value), Charset.getJavaEncoding(charset));
				} catch (UnsupportedEncodingException uee) {
				}
			}
			// A joined RFC 2231 value replaces a plain parameter of the same name, because it is
			// stored last.
			params.put(name, value);
		}
		return params;
	}

	private static void addParam(String item, Hashtable params, Hashtable ext) {
		int eq = item.indexOf('=');
		// Items with no '=' or with an empty key are ignored.
		if (eq <= 0)
			return;
		String key = item.substring(0, eq).trim().toLowerCase();
		String value = Text.trim(item.substring(eq + 1), ' ');	// trim() は生の JIS の ESC も落とす
		int star = key.indexOf('*');
		if (star < 0) {
			// Encoded words are decoded in every parameter except boundary, which is kept as
			// written.
			if (value.indexOf("=?") >= 0 && !key.equals("boundary"))
				value = new HeaderTextDecoder().decode(value);
			else if (value.indexOf('\u001b') >= 0) {
				try {
					value = StringUtil.toString(Code.getRawBytes(value), "JIS");
				} catch (UnsupportedEncodingException uee) {
				}
			}
			params.put(key, value);
			return;
		}
		String name = key.substring(0, star);
		boolean encoded = key.endsWith("*");
		// For "filename*1*", star is 8 and no is "1". For "filename*", no is empty. For
		// "filename*0", the key is not encoded and no is "0".
		String no = key.substring(star + 1, encoded && key.length() - 1 > star ? key.length() - 1 : key.length());
		if (encoded) {
			// Only an unnumbered or number-0 encoded fragment carries charset'language'; the
			// language is dropped.
			if (no.length() == 0 || no.equals("0")) {
				// charset'language'値
				int q1 = value.indexOf('\'');
				int q2 = q1 < 0 ? -1 : value.indexOf('\'', q1 + 1);
				if (q2 > 0) {
					ext.put(name + "'", value.substring(0, q1));
					value = value.substring(q2 + 1);
				}
			}
			StringBuffer sb = new StringBuffer();
			for (int n = 0; n < value.length(); n++) {
				char c = value.charAt(n);
				// %XX becomes the character with that byte value, so "%E3%81" gives 0xE3 and 0x81.
				// A '%' without two following characters, or followed by non-hex characters, stays
				// literal.
				if (c == '%' && n + 2 < value.length()) {
					try {
						c = (char) Integer.parseInt(value.substring(n + 1, n + 3), 16);
						n += 2;
					} catch (NumberFormatException nfe) {
					}
				}
				sb.append(c);
			}
			value = sb.toString();
		}
		// An empty or non-numeric fragment number counts as fragment 0.
		int index = 0;
		try {
			index = Integer.parseInt(no);
		} catch (NumberFormatException nfe) {
		}
		Vector parts = (Vector) ext.get(name);
		if (parts == null) {
			parts = new Vector();
			ext.put(name, parts);
		}
		// setSize pads with nulls, so fragments may arrive in any order; a repeated number
		// replaces the earlier value.
		if (index >= parts.size())
			parts.setSize(index + 1);
		parts.setElementAt(value, index);
	}

	public String getType() {
		return _type;
	}

	public String getSubType() {
		return _subType;
	}

	/** type または "type/subtype" と一致するか */
	public boolean isType(String type) {
		// With a slash, isType("text/plain") compares both parts; without one, only the type is
		// compared.
		int pos = type.indexOf('/');
		if (pos >= 0)
			return isType(type.substring(0, pos), type.substring(pos + 1));
		return _type.equalsIgnoreCase(type);
	}

	public boolean isType(String type, String subType) {
		return _type.equalsIgnoreCase(type) && _subType.equalsIgnoreCase(subType);
	}

	public boolean isSubType(String subType) {
		return _subType.equalsIgnoreCase(subType);
	}

	/** パラメータの値 (名前は大文字小文字を区別しない)。なければ null */
	public String getParameterValue(String name) {
		return (String) _params.get(name.toLowerCase());
	}

	/** charset パラメータ。指定なし・不明なら null */
	public Charset getCharset() {
		// A missing or unrecognised charset gives null.
		return Charset.valueOf(getParameterValue("charset"));
	}

	/** 配信状態通知 (multipart/report; report-type=delivery-status) か */
	public boolean isDeliveryStatusReport() {
		return isType("multipart", "report") && "delivery-status".equalsIgnoreCase(getParameterValue("report-type"));
	}

	/** "type/subtype" (type がなければ空文字列) */
	public String toString() {
		if (_type.length() == 0)
			return "";
		return _subType.length() == 0 ? _type : _type + "/" + _subType;
	}
}
