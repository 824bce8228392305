/*
 * Splits text with StringTokenizer, where each character of delim is a separator, and copies the
 * tokens into an array.
 */
package jp.co.pellarex.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 文字列を複数の文字列に分割するユーティリティ。
 * 文字列を分割する時に使用する区切り文字列を複数指定することができる。
 */
public class StringSplitter {
	private StringSplitter()
	{}

	/**
	 * 文字列を複数の文字列に分割する。
	 * @param text [in]			分割対象の文字列。
	 * @param delim [in]		分割に使用する区切り文字のリスト。
	 * @return 分割された文字列のリスト。
	 */	
	public static String[] split(final String text, final String delim)
	{
		if (text == null) {
			// A null text gives an empty array, while a null delim throws.
			return new String[0];
		}

		if (delim == null) {
			throw new IllegalArgumentException("delim is null.");
		}

		ArrayList vec = new ArrayList();
		// Runs of separators yield no empty tokens: "a,,b" with "," gives {"a","b"}, and text made
		// only of separators gives a zero-length array.
		StringTokenizer names = new StringTokenizer(text, delim);

		// 現段階ではトークンの数が不明なのでリストに追加していく
		while (names.hasMoreTokens()) {
			vec.add(names.nextToken());
		}

		// 何も無い場合
		if (vec.size() == 0) {
			return (new String[0]);
		}

		// 文字列の配列に変換
		String result[] = new String[vec.size()];
		vec.toArray(result);

		return result;
	}
}
