/*
 * Parses a body parameter list, either NIL or alternating key and value strings in parentheses.
 * appendField, used by the other body classes, writes a header line with those parameters.
 */
package jp.co.pellarex.net.imap;

import jp.co.pellarex.mail.QuotedPair;

/**
 * body_fld_param ::= "(" 1#(string SPACE string) ")" / nil
 */
public class Body_fld_param extends ImapItem {
	private static final String TABLE1[][] = {
		{null,			NO_REPERT,		"("},
		{"ImapString",	REPERT_1SHARP,	null},
		{null,			NO_REPERT,		")"}
	};
	private static final String TABLE2[][] = {
		{null,			NO_REPERT,		"NIL"}
	};

	public Body_fld_param() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	/**
	 * ヘッダ行 "名前: 値; key="value"..." を追加する (値が空なら何もしない)
	 */
	static void appendField(StringBuffer buf, String name, String value, ImapItem param) {
		// An empty value means no line at all, including no parameters.
		if (value.length() == 0) return;
		buf.append(name).append(": ").append(value);
		// Child 0 is "(", so pairs sit at i and i + 1 starting from 1, and i + 1 < count keeps the
		// closing ")" out. ("CHARSET" "ISO-2022-JP") adds ; charset="ISO-2022-JP", with the key
		// lower-cased and the value kept as is.
		for (int i = 1; param != null && i + 1 < param.getChildItemsCount(); i += 2) {
			String key = param.getItem(i).toString();
			String val = param.getItem(i + 1).toString();
			buf.append("; ").append(key.toLowerCase()).append('=');
			// RFC 2231 の拡張値 (name*=...) は引用しない
			if (key.endsWith("*")) buf.append(val);
			else buf.append('"').append(QuotedPair.encode(val)).append('"');
		}
		buf.append("\r\n");
	}
}
