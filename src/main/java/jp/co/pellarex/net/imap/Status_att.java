/*
 * Parses one STATUS attribute pair: an atom name, a space and its number.
 */
package jp.co.pellarex.net.imap;

/**
 * status_att SPACE number
 */
public class Status_att extends ImapItem {
	private static final String TABLE[][] = {
		{"Atom",	NO_REPERT,	null},
		{"Space",	NO_REPERT,	null},
		{"Number",	NO_REPERT,	null}
	};

	public Status_att() {
		addParseTable(TABLE);
	}
}
