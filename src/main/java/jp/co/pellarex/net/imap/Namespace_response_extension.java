/*
 * Parses one namespace extension: a leading space, the extension name, a space, then a
 * parenthesised list of one or more strings.
 */
package jp.co.pellarex.net.imap;

/**
 * Namespace_Response_Extension ::= SP string SP "(" string *(SP string) ")" (RFC 2342)
 */
public class Namespace_response_extension extends ImapItem {
	private static final String TABLE[][] = {
		{"Space",		NO_REPERT,		null},
		{"ImapString",	NO_REPERT,		null},
		{"Space",		NO_REPERT,		null},
		{null,			NO_REPERT,		"("},
		{"ImapString",	REPERT_1SHARP,	null},
		{null,			NO_REPERT,		")"}
	};

	public Namespace_response_extension() {
		addParseTable(TABLE);
	}
}
