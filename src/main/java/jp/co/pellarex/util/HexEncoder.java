/*
 * Converts bytes to lowercase hex text, two digits per byte with the high nibble first, and parses
 * hex text of either case back into bytes.
 */
package jp.co.pellarex.util;

/**
 * バイト列と16進文字列（小文字）の相互変換
 */
public final class HexEncoder {

	private static final String DIGITS = "0123456789abcdef";

	private HexEncoder() {
	}

	public static String toHex(byte b) {
		// The & 0x0f after the shift removes sign extension, so byte -1 gives "ff".
		return new StringBuffer(2).append(DIGITS.charAt((b >> 4) & 0x0f))
			.append(DIGITS.charAt(b & 0x0f)).toString();
	}

	public static String encodeBytes(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int n = 0; n < bytes.length; n++) {
			sb.append(DIGITS.charAt((bytes[n] >> 4) & 0x0f));
			sb.append(DIGITS.charAt(bytes[n] & 0x0f));
		}
		return sb.toString();
	}

	/**
	 * 16進文字列をバイト列に戻す（大文字・小文字とも可）
	 * @throws IllegalArgumentException 16進文字列でない場合
	 */
	public static byte[] decodeBytes(String s) {
		// An empty string gives an empty array, while an odd length fails before any decoding.
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("odd length: " + s);
		byte[] result = new byte[s.length() / 2];
		for (int n = 0; n < result.length; n++) {
			int hi = Character.digit(s.charAt(n * 2), 16);
			int lo = Character.digit(s.charAt(n * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not hex: " + s);
			// For "7F", hi is 7 and lo is 15, giving byte 0x7f; "ff" becomes -1 after the
			// narrowing cast.
			result[n] = (byte) ((hi << 4) | lo);
		}
		return result;
	}
}
