/*
 * Parses a per-message untagged reply keyed by a non-zero message number. It is either a FETCH
 * with its attribute list or an EXPUNGE.
 */
package jp.co.pellarex.net.imap;

/**
 * message_data ::= nz_number SPACE ("EXPUNGE" / ("FETCH" SPACE msg_att))
 */
public class Message_data extends ImapItem {
	private static final String TABLE1[][] = {
		{"Nz_number",	NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{null,			NO_REPERT,	"FETCH"},
		{"Space",		NO_REPERT,	null},
		{"Msg_att",		NO_REPERT,	null}
	};
	private static final String TABLE2[][] = {
		{"Nz_number",	NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{null,			NO_REPERT,	"EXPUNGE"}
	};

	public Message_data() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	/** FETCH の属性 (EXPUNGE の場合は null) */
	public Msg_att getMsgAtt() {
		// Only the FETCH form has a fifth child (number, space, FETCH, space, attributes), so the
		// child count tells the two forms apart.
		return getChildItemsCount() > 4 ? (Msg_att)getItem(4) : null;
	}
}
