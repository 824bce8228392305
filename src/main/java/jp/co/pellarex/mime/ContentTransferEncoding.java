/*
 * Maps a Content-Transfer-Encoding header value to one of three shared constants, which callers
 * compare by identity or by the number from getEncoding.
 */
package jp.co.pellarex.mime;

/**
 * Content-Transfer-Encoding (0:変換なし 1:base64 2:quoted-printable)
 */
public class ContentTransferEncoding {
	public static final ContentTransferEncoding NONE = new ContentTransferEncoding(0, "7bit");
	public static final ContentTransferEncoding BASE64 = new ContentTransferEncoding(1, "base64");
	public static final ContentTransferEncoding QUOTED_PRINTABLE = new ContentTransferEncoding(2, "quoted-printable");

	private int _encoding;
	private String _name;

	private ContentTransferEncoding(int encoding, String name) {
		_encoding = encoding;
		_name = name;
	}

	/** ヘッダの値から取得する (不明・空は NONE) */
	public static ContentTransferEncoding valueOf(String value) {
		// Null, blank or any other value, including 8bit and binary, yields NONE, whose name is
		// 7bit.
		if (value != null) {
			value = value.trim();
			if (value.equalsIgnoreCase(BASE64._name))
				return BASE64;
			if (value.equalsIgnoreCase(QUOTED_PRINTABLE._name))
				return QUOTED_PRINTABLE;
		}
		return NONE;
	}

	public int getEncoding() {
		return _encoding;
	}

	public String toString() {
		return _name;
	}
}
