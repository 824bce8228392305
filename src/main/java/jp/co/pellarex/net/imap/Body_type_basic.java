/*
 * Parses a basic single-part body: a media type followed by the body fields.
 */
package jp.co.pellarex.net.imap;

/**
 * body_type_basic ::= media_basic SPACE body_fields
 */
public class Body_type_basic extends ImapItem {
	private static final String TABLE[][] = {
		{"Media_basic",	NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{"Body_fields",	NO_REPERT,	null}
	};

	public Body_type_basic() {
		addParseTable(TABLE);
	}
}
