/*
 * Parses a message/rfc822 body part as one fixed sequence of media type, body fields, envelope,
 * nested body and line count, with a single space token between each.
 */
package jp.co.pellarex.net.imap;

/**
 * body_type_msg ::= media_message SPACE body_fields SPACE envelope SPACE body SPACE body_fld_lines
 */
public class Body_type_msg extends ImapItem {
	private static final String TABLE[][] = {
		{"Media_message",	NO_REPERT,	null},
		{"Space",			NO_REPERT,	null},
		{"Body_fields",		NO_REPERT,	null},
		{"Space",			NO_REPERT,	null},
		{"Envelope",		NO_REPERT,	null},
		{"Space",			NO_REPERT,	null},
		{"Body",			NO_REPERT,	null},
		{"Space",			NO_REPERT,	null},
		{"Number",			NO_REPERT,	null}
	};

	public Body_type_msg() {
		addParseTable(TABLE);
	}
}
