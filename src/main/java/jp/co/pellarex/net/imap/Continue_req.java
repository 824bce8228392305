/*
 * Parses a continuation request in one of two forms: "+" followed by a space and text up to CRLF,
 * or a bare "+" directly followed by CRLF.
 */
package jp.co.pellarex.net.imap;

/**
 * continue_req ::= "+" SPACE (resp_text / base64) CRLF
 */
public class Continue_req extends ImapItem {
	private static final String TABLE1[][] = {
		{null,			NO_REPERT,	"+"},
		{"Space",		NO_REPERT,	null},
		{"Line_string",	NO_REPERT,	null},
		{null,			NO_REPERT,	"\r\n"}
	};
	private static final String TABLE2[][] = {
		{null,			NO_REPERT,	"+"},
		{null,			NO_REPERT,	"\r\n"}
	};

	public Continue_req() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
}
