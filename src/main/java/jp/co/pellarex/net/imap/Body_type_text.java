/*
 * Parses a text body part as media type, body fields and a line count, separated by single spaces,
 * using one fixed parse table.
 */
package jp.co.pellarex.net.imap;

/**
 * body_type_text ::= media_text SPACE body_fields SPACE body_fld_lines
 */
public class Body_type_text extends ImapItem {
	private static final String TABLE[][] = {
		{"Media_text",	NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{"Body_fields",	NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{"Number",		NO_REPERT,	null}
	};

	public Body_type_text() {
		addParseTable(TABLE);
	}
}
