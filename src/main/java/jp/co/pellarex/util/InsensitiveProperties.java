/*
 * Loads a properties file and answers lookups that ignore key case, by mapping each lowercase key
 * to the key as stored. get also splits the value on commas.
 */
package jp.co.pellarex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * キーの大文字・小文字を区別しないプロパティ。
 * get() は値をカンマで区切った String[] を返す。
 */
public class InsensitiveProperties {

	private Properties _props = new Properties();
	private Hashtable _keys = new Hashtable();	// 小文字のキー → 元のキー

	public void load(String filename) throws IOException {
		FileInputStream in = new FileInputStream(filename);
		try {
			_props.load(in);
		} finally {
			in.close();
		}
		for (Enumeration e = _props.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Keys that differ only in case share one slot, and the last one enumerated wins;
			// repeated loads add to both maps.
			_keys.put(key.toLowerCase(), key);
		}
	}

	/** 元の表記のキー */
	public Enumeration keys() {
		return _props.keys();
	}

	public String getProperty(String key) {
		String k = (String) _keys.get(key.toLowerCase());
		return k == null ? null : _props.getProperty(k);
	}

	/** 値をカンマで区切った String[]（前後の空白は除く）、無ければ null */
	public Object get(Object key) {
		String value = getProperty(String.valueOf(key));
		if (value == null)
			return null;
		StringTokenizer st = new StringTokenizer(value, ",");
		// A value with no tokens, whether empty or only commas, comes back as a one-element array
		// holding the trimmed value.
		if (!st.hasMoreTokens())
			return new String[] { value.trim() };
		// Empty pieces between commas are not tokens, so "a, b,,c" gives {"a","b","c"}.
		String[] result = new String[st.countTokens()];
		for (int n = 0; n < result.length; n++)
			result[n] = st.nextToken().trim();
		return result;
	}
}
