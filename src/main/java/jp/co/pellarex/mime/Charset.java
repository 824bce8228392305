package jp.co.pellarex.mime;

/**
 * MIME の文字セット (typesafe enum)。
 * toString() は MIME 名、getJavaEncoding() は StringUtil/Java に渡すエンコーディング名
 * ("JIS" は StringUtil の擬似エンコーディング、Java でも別名として通る)。
 * Shift_JIS は MS932 (Windows-31J) で読み書きする (i-mode の絵文字を F8/F9 区のコードで出すため)。
 */
public class Charset {
	// JIS X 0208 系 (JDK の ISO-2022-JP/Shift_JIS) と MS932 系で異なる文字の対応
	private static final String JIS_FORM = "\u301c\u2016\u2212\u00a2\u00a3\u00ac\u2014";
	private static final String MS_FORM = "\uff5e\u2225\uff0d\uffe0\uffe1\uffe2\u2015";

	/** 文字セット指定がない日本語メールに備え、デコードは JIS (ASCII の上位互換) で行う */
	public static final Charset US_ASCII = new Charset("US-ASCII", "JIS", 0);
	public static final Charset ISO_8859_1 = new Charset("ISO-8859-1", "8859_1", 0);
	public static final Charset SHIFT_JIS = new Charset("Shift_JIS", "MS932", 1);
	public static final Charset MS932 = new Charset("Windows-31J", "MS932", 1);
	public static final Charset ISO_2022_JP = new Charset("ISO-2022-JP", "JIS", 2);
	public static final Charset UTF8 = new Charset("UTF-8", "UTF8", 0);
	public static final Charset BIG5 = new Charset("Big5", "Big5", 0);
	public static final Charset KS_C_5601 = new Charset("ks_c_5601-1987", "MS949", 0);

	private static final Charset[] ALL = { ISO_2022_JP, SHIFT_JIS, MS932, US_ASCII, ISO_8859_1, UTF8, BIG5, KS_C_5601 };

	private String _name;
	private String _javaEncoding;
	private int _form;	// toDisplayabletString の変換 1:MS932 形へ 2:JIS 形へ
	private String _canonical;

	private Charset(String name, String javaEncoding, int form) {
		_name = name;
		_javaEncoding = javaEncoding;
		_form = form;
		_canonical = canonical(name);
	}

	private static String canonical(String name) {
		try {
			return java.nio.charset.Charset.forName(name).name();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * MIME 名 (別名可、大文字小文字・引用符無視) から取得する。
	 * 定数以外で JDK が扱える文字セットは新しいインスタンスを返す。不明なら null
	 */
	public static Charset valueOf(String name) {
		if (name == null)
			return null;
		name = name.trim();
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
			name = name.substring(1, name.length() - 1).trim();
		if (name.equalsIgnoreCase("cp932"))	// JDK では IBM の cp932 になるため
			name = "MS932";
		String c = canonical(name);
		if (c == null)
			return null;
		for (int n = 0; n < ALL.length; n++) {
			if (c.equals(ALL[n]._canonical))
				return ALL[n];
		}
		return new Charset(name, c, 0);
	}

	/** MIME 名から Java のエンコーディング名を得る (不明ならそのまま) */
	public static String getJavaEncoding(String name) {
		Charset charset = valueOf(name);
		return charset == null ? name : charset.getJavaEncoding();
	}

	public String getJavaEncoding() {
		return _javaEncoding;
	}

	/**
	 * この文字セットで表示 (エンコード) できる形に文字を置き換える。
	 * MS932/Shift_JIS: 〜‖−¢£¬― を MS932 の文字へ、ISO-2022-JP: その逆
	 */
	public String toDisplayabletString(String s) {
		if (s == null || _form == 0)
			return s;
		String from = _form == 1 ? JIS_FORM : MS_FORM;
		String to = _form == 1 ? MS_FORM : JIS_FORM;
		char[] chars = s.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int pos = from.indexOf(chars[n]);
			if (pos >= 0)
				chars[n] = to.charAt(pos);
		}
		return new String(chars);
	}

	public String toString() {
		return _name;
	}
}
