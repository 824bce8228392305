/*
 * Wraps java.util.Base64: encode gives one padded line, decode uses the MIME decoder, which skips
 * line breaks and other characters outside the alphabet, and decodeLine uses the strict basic
 * decoder; any failure gives null.
 */
package jp.co.pellarex.mime;

/**
 * Base64 (RFC 2045) のエンコード/デコード
 */
public class Base64 {

	private Base64() {
	}

	/** 1行 (改行なし、= パディング付き) にエンコードする */
	public static String encode(byte[] buf) {
		return java.util.Base64.getEncoder().encodeToString(buf);
	}

	/** 先頭 len バイトをエンコードする */
	public static String encode(byte[] buf, int len) {
		// A len above buf.length makes arraycopy throw, and a negative len fails at the
		// allocation.
		byte[] b = new byte[len];
		System.arraycopy(buf, 0, b, 0, len);
		return encode(b);
	}

	/**
	 * 複数行のデコード (改行・アルファベット外の文字は無視)。
	 * パディングの後にごみがあればパディングまでをデコードする。失敗時は null
	 */
	public static byte[] decode(String s) {
		if (s == null)
			return null;
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			// Retries with only the text before the first '='; that text has no '=', so the retry
			// recurses at most once.
			int p = s.indexOf('=');
			return p > 0 ? decode(s.substring(0, p)) : null;
		}
	}

	/** 1行のデコード (アルファベット外の文字があれば null) */
	public static byte[] decodeLine(String s) {
		try {
			return java.util.Base64.getDecoder().decode(s.trim());
		} catch (Exception e) {
			return null;
		}
	}
}
