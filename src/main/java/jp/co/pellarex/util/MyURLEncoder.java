/*
 * Percent-encodes a string byte by byte after converting it with StringUtil.getBytes, keeping only
 * ASCII letters, digits and the characters -_.* as they are; null gives "".
 */
package jp.co.pellarex.util;

import java.io.UnsupportedEncodingException;

/**
 * 指定エンコーディング（SJIS, JIS などの擬似名も可）で URL エンコードする。
 * 英数字と - _ . * 以外は %XX（空白も %20）
 */
public final class MyURLEncoder {

	private static final String DIGITS = "0123456789ABCDEF";

	private MyURLEncoder() {
	}

	public static String encode(String s, String encoding) {
		if (s == null)
			return "";
		byte[] bytes;
		try {
			bytes = StringUtil.getBytes(s, encoding);
		} catch (UnsupportedEncodingException e) {
			Logger.warn(e);
			// An unsupported encoding is logged, and the platform default charset is used instead.
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int n = 0; n < bytes.length; n++) {
			int c = bytes[n] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				// For example, space 0x20 gives "%20" and byte 0x82 gives "%82", always with
				// uppercase hex.
				sb.append('%').append(DIGITS.charAt(c >> 4)).append(DIGITS.charAt(c & 0x0f));
			}
		}
		return sb.toString();
	}
}
