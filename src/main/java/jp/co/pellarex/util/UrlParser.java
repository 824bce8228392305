/*
 * Encodes arbitrary text into a URL-friendly token and back, and separately escapes backslashes,
 * double quotes and CR-LF pairs for use inside quoted strings. encode tries three results in turn:
 * the text left as it is, a "_1" form that swaps reserved characters for two-character tags, and a
 * "_2" hex form; of the last two it returns the shorter. decode reads the prefix and undoes the
 * tag or hex step, passing anything else through unchanged. encodeEscapeString uses addEscapeCode
 * for the character escapes and then rewrites line breaks at the byte level.
 */
package jp.co.pellarex.util;

import java.io.ByteArrayOutputStream;

/**
 *
 * URLパースクラス
 *
 */
public class UrlParser {
   
    private UrlParser() {}
    
    
	/**
	 * Pairs of a raw character and its tag, applied by Text.replaceString to the "_1" form; every
	 * tag is "_" plus one character, so decode can read tags two characters at a time.
	 */
	static String[][] encode_tags = {
		{"\"", "_2"},	{"#", "_3"},	{"$", "_4"},	{"%", "_5"},
		{"&", "_6"},	{"'", "_7"},	{"=", "_a"},	{"~", "_b"},
		{"|", "_c"},	{"^", "_e"},	{"\\", "_f"},	{"@", "_g"},
		{"[", "_h"},	{";", "_i"},	{":", "_j"},	{"]", "_k"},
		{"/", "_n"},	{"`", "_o"},	{"{", "_p"},	{"+", "_q"},
		{"}", "_s"},	{"<", "_t"},	{">", "_u"},	{"?", "_v"},
		{"\"", "_x"}
	};

	/**
	 * Reverse lookup used by decode; it also maps "_w" back to "_", which is the tag encode
	 * inserts for each underscore before this table is applied.
	 */
	static String[][] decode_tags = {
		{"_2", "\""},	{"_3", "#"},	{"_4", "$"},	{"_5", "%"},
		{"_6", "&"},	{"_7", "'"},	{"_a", "="},	{"_b", "~"},
		{"_c", "|"},	{"_e", "^"},	{"_f", "\\"},	{"_g", "@"},
		{"_h", "["},	{"_i", ";"},	{"_j", ":"},	{"_k", "]"},
		{"_n", "/"},	{"_o", "`"},	{"_p", "{"},	{"_q", "+"},
		{"_s", "}"},	{"_t", "<"},	{"_u", ">"},	{"_v", "?"},
		{"_w", "_"},	{"_x", "\""}
	};

	/**
	 * 文字列をURLにエンコードします。
	 * @param str 文字列
	 * @return エンコードされたURL
	 */
	public static String encode(String str) {
		String s;
		int i;

		//////////////////////////
		// 36進数として解釈できる（英数字のみの）場合、エンコードしない。
		//////////////////////////
		s = str.substring(0);
		try {
			// Any text that Integer.parseInt accepts in radix 36, such as "aaaa", "1111" or a
			// signed "+aaa", is returned unchanged; empty text and alphanumerics too long for an
			// int throw here and go on to encoding.
			Integer.parseInt(s, 36);
			return s;
		} catch (NumberFormatException e) {
			// 英数字以外を含むためエンコードを続ける
		}

		StringBuffer    enc1 = new StringBuffer();
		StringBuffer    enc2 = new StringBuffer();

		enc1.append("_1");

		/////////////////////////
		// アンダーバーを単独の文字に変換
		/////////////////////////
		s = str.substring(0);
		// Each underscore becomes "_w" so that a literal underscore cannot be read as the start of
		// a tag; for example, "a_b" becomes "_1a_wb".
		while ((i = s.indexOf("_")) != -1) {
			enc1.append(s.substring(0, i));
			enc1.append("_w");
			s = s.substring(i + "_".length());
		}
		enc1.append(s);

		/////////////////////
		// 変換テーブルでエンコード
		/////////////////////
		s = enc1.toString();
		// enc1 is emptied and refilled from s, and s keeps the untagged text that the comparison
		// and the hex step below still need.
		enc1.delete(0, enc1.length());
		enc1.append(Text.replaceString(s, encode_tags));

		//////////////////////////
		// 変換テーブルで変換されない文字列は、エンコードしない。
		//////////////////////////
		if (s.equals(enc1.toString())) {
			// When the table changed nothing, the original input is returned rather than the "_1"
			// form, so it has no prefix and decode passes it through.
			return str;
		}

		////////////////////
		// Hexエンコード
		////////////////////
		enc2.append("_2");
		// The hex step encodes the bytes of s in the platform default charset, and decode turns
		// them back into text with that same default.
		enc2.append(HexEncoder.encodeBytes(s.getBytes()));

		/////////////////////
		// 変換後のバイト数が短い文字列を戻り値とする
		/////////////////////
		if (enc1.length() < enc2.length())
			return enc1.toString();
		else
			return enc2.toString();
	}

	/**
	 * URLを文字列にデコードします。
	 * @param str エンコードされたURL
	 * @return デコードされた文字列
	 */
	public static String decode(String str) {
		String s;
		// In the tag form, characters after the two-character prefix are copied, and each "_"
		// joins with the next character to form a tag looked up in decode_tags; for example,
		// "_1a_gb" gives "a@b".
		if (str.startsWith("_1")) {
			//////////////////////////////////////
			// タグ変換
			//////////////////////////////////////
			StringBuffer sb = new StringBuffer();
			boolean isEscape = false;
			for (int cnt = 2; cnt < str.length(); cnt++) {
				char ch = str.charAt(cnt);
				if (isEscape) {
					isEscape = false;
					s = new StringBuffer("_").append(ch).toString();
					boolean isAdd = false;
					for (int i = 0; i < decode_tags.length; i++) {
						if (s.equals(decode_tags[i][0])) {
							sb.append(decode_tags[i][1]);
							isAdd = true;
						}
					}
					// An unknown tag is kept as it is, so "_z" stays "_z".
					if (!isAdd) {
						sb.append('_');
						sb.append(ch);
					}
				}
				else if (str.charAt(cnt) == '_') {
					isEscape = true;
				}
				else {
					sb.append(ch);
				}
			}
			// A trailing underscore has no partner character and is emitted on its own.
			if (isEscape)
				sb.append('_');
			return sb.toString();
		}

		if (str.startsWith("_2")) {
			//////////////////////////////////
			// Hexデコード
			//////////////////////////////////
			s = str.substring(2);
			return new String(HexEncoder.decodeBytes(s));
		}

		// Text without a recognised prefix is returned as it is.
		return str;
	}

	/**
	 * 文字列をWindows-31Jの文字列として、エスケープ文字をエスケープ文字とみなしてエスケープコードの追加を行う。
	 * @param str  文字列
	 * @return エスケープコード追加された文字列
	 */
	public static String encodeEscapeString(String str) {
		return encodeEscapeString(str, "Windows-31J");
	}

	/**
	 *  文字列を指定したエンコードの文字列として、エスケープ文字をエスケープ文字とみなしてエスケープコードの追加を行う。
	 * @param str  文字列
	 * @param encode  エンコード
	 * @return エスケープコード追加された文字列
	 */
	public static String encodeEscapeString(String str, String encode) {
		// Empty input returns null rather than an empty string, and so does a charset or write
		// failure caught below.
		if (Text.isEmpty(str))
			return null;
		try {
			// バック・スラッシュとダブルクォートのエスケープ
			String v = str;
			// Backslashes are escaped before quotes; in the other order, the backslash just placed
			// before a quote would be doubled, turning a"b into a\\"b instead of a\"b.
			v = addEscapeCode("\"", addEscapeCode("\\", v));
			byte[] data = v.getBytes(encode);
			// CR-LF
			byte[] code = new byte[]{(byte)'\\', (byte)'n'};
			ByteArrayOutputStream value = new ByteArrayOutputStream();
			int start = 0;
			// Each CR LF byte pair becomes the two bytes backslash and n. The loop stops one byte
			// short so data[i+1] stays in range, and a lone CR or LF is copied unchanged.
			for (int i = 0; i < data.length - 1; i++) {
				if (data[i] == '\r' && data[i+1] == '\n') {
					value.write(data, start, i - start);
					value.write(code, 0, code.length);
					start = i + 2;
				}
			}
			// Copies whatever follows the last replaced pair, or the whole array when no pair was
			// found.
			value.write(data, start, data.length - start);
			return value.toString(encode);

		}catch(Exception e){
			Logger.warn(e);
			return null;
		}
	}

	/**
	 * Returns a new string with a backslash before every occurrence of code; for example, code
	 * "\"" on a"b gives a\"b. str must not be null.
	 */
	public static String addEscapeCode(String code, String str) {
		String enc = new String();
		String s = str.substring(0);
		int i = 0;
		while ( (i = s.indexOf(code)) != -1 ) {
			enc += s.substring(0, i);
			enc += "\\" + s.substring(i, i + code.length());
			s = s.substring(i + code.length());
		}
		enc += s;
		return enc;
	}

	public static void main(String args[]){
		for(int i=0; i<args.length; i++){
			String enc = UrlParser.encodeEscapeString(args[i]);
			System.out.println(args[i] +" -> "+ enc);
		}
	}

}
