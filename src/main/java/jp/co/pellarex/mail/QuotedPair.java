/*
 * Escapes and unescapes the two characters that need a backslash inside a quoted string. encode
 * puts a backslash before each double quote and each backslash. decode removes a backslash only
 * when it comes before one of those two characters.
 */
package jp.co.pellarex.mail;

/**
 * Quoted string内の文字をエンコード/デコードするライブラリ
 * 
 *  RFC2822 に準拠する \ 文字で、エスケープするためのライブラリ。
 * 
 */
public class QuotedPair
{
	/**
	 * エンコードする。
	 * 
	 * @param str
	 *            エンコード前の文字列
	 * @return エンコード後の文字列
	 */
	public static String encode(String str)
	{
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);

			// Example: the input a"b\ becomes a\"b\\, and every other character is copied
			// unchanged.
			if (ch == '\"') {
				buf.append("\\\"");
			} else if (ch == '\\') {
				buf.append("\\\\");
			} else {
				char[] chArray = new char[1];
				chArray[0] = ch;
				buf.append(new String(chArray));
			}
		}

		return buf.toString();
	}

	/**
	 * デコードする。
	 * 
	 * @param str
	 *            デコード前の文字列
	 * @return デコード後の文字列
	 */
	public static String decode(String str)
	{
		StringBuffer buf = new StringBuffer();
		char ch;
		char chn;
		char[] chArray;

		for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			if (ch == '\\') {
				// '\\' or '\"'がこれに続いていたら、'\'を除去する。
				try {
					// A backslash at the very end makes charAt throw an exception, which is
					// caught, so that backslash is kept as it is.
					chn = str.charAt(i + 1);
					if (chn == '\\' || chn == '\"') {
						chArray = new char[1];
						chArray[0] = chn;
						buf.append(new String(chArray));
						// Skips the escaped character so it is not read again; for example, \\"
						// decodes to \".
						i++;
						continue;
					}
				} catch (Exception e) {
					// 末尾の '\' はそのまま追加する。
				}
			}
			// '\\'又は'\"'以外はそのまま追加する。
			chArray = new char[1];
			chArray[0] = ch;
			buf.append(new String(chArray));
		}

		return buf.toString();
	}

	/**
	 * 試験用のメインメソッド
	 * 
	 * @param args
	 *            引数
	 */
	public static void main(String[] args)
	{
		// Round-trips a sample string and prints it at each stage, so decode(encode(s)) can be
		// checked against s.
		String str = "\\\"\\\"";

		System.out.println(str);

		String strEncoded = QuotedPair.encode(str);

		System.out.println(strEncoded);

		String strDecoded = QuotedPair.decode(strEncoded);

		System.out.println(strDecoded);
	}
}
