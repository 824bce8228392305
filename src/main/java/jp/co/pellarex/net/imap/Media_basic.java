/*
 * Parses a basic media type as two strings, type and subtype, separated by one space.
 */
package jp.co.pellarex.net.imap;

/**
 * media_basic ::= string SPACE media_subtype
 */
public class Media_basic extends ImapItem {
	private static final String TABLE[][] = {
		{"ImapString",	NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{"ImapString",	NO_REPERT,	null}
	};

	public Media_basic() {
		addParseTable(TABLE);
	}
}
