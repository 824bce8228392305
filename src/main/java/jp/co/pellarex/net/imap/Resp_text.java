/*
 * Parses response text, registered in three forms: a bracketed code, a space and text; a code
 * directly followed by text; or text alone.
 */
package jp.co.pellarex.net.imap;

/**
 * resp_text ::= ["[" resp_text_code "]" SPACE] text<br>
 * CRLF の手前まで。
 */
public class Resp_text extends ImapItem {
	private static final String TABLE1[][] = {
		{"Resp_text_code",	NO_REPERT,	null},
		{"Space",			NO_REPERT,	null},
		{"Line_string",		NO_REPERT,	null}
	};
	private static final String TABLE2[][] = {
		{"Resp_text_code",	NO_REPERT,	null},
		{"Line_string",		NO_REPERT,	null}
	};
	private static final String TABLE3[][] = {
		{"Line_string",		NO_REPERT,	null}
	};

	public Resp_text() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
		addParseTable(TABLE3);
	}
	/** 応答コード ("[" "]" なし、なければ空文字列) */
	public String getCode() {
		// Only the forms that start with a code have more than one child, so text alone gives an
		// empty code.
		return getChildItemsCount() > 1 ? getItem(0).toString() : "";
	}
	public String getText() {
		// Every form ends with Line_string, so the last child is the text in every case.
		return getItem(getChildItemsCount() - 1).toString();
	}
}
