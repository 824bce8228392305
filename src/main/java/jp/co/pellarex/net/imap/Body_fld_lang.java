/*
 * Parses a body language field: a single nstring or a parenthesised list of strings.
 */
package jp.co.pellarex.net.imap;

/**
 * body_fld_lang ::= nstring / "(" 1#string ")"
 */
public class Body_fld_lang extends ImapItem {
	private static final String TABLE1[][] = {
		{"NString",		NO_REPERT,		null}
	};
	private static final String TABLE2[][] = {
		{null,			NO_REPERT,		"("},
		{"ImapString",	REPERT_1SHARP,	null},
		{null,			NO_REPERT,		")"}
	};

	public Body_fld_lang() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
}
