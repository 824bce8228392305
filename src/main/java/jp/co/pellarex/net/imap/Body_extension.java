/*
 * Parses an IMAP body extension, which is an nstring, a number or a parenthesised list that nests
 * Body_extension again.
 */
package jp.co.pellarex.net.imap;

/**
 * body_extension ::= nstring / number / "(" 1#body_extension ")"
 */
public class Body_extension extends ImapItem {
	private static final String TABLE1[][] = {
		{"NString",			NO_REPERT,		null}
	};
	private static final String TABLE2[][] = {
		{"Number",			NO_REPERT,		null}
	};
	private static final String TABLE3[][] = {
		{null,				NO_REPERT,		"("},
		{"Body_extension",	REPERT_1SHARP,	null},
		{null,				NO_REPERT,		")"}
	};

	public Body_extension() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
		addParseTable(TABLE3);
	}
}
