/*
 * Parses a parenthesised IMAP body structure and builds the message item tree through its
 * multipart or single-part child.
 */
package jp.co.pellarex.net.imap;

import jp.co.pellarex.mail.MessageItem;

/**
 * body ::= "(" body_type_1part / body_type_mpart ")"
 */
public class Body extends ImapItem {
	private static final String TABLE1[][] = {
		{null,				NO_REPERT,	"("},
		{"Body_type_mpart",	NO_REPERT,	null},
		{null,				NO_REPERT,	")"}
	};
	private static final String TABLE2[][] = {
		{null,				NO_REPERT,	"("},
		{"Body_type_1part",	NO_REPERT,	null},
		{null,				NO_REPERT,	")"}
	};

	public Body() {
		// TABLE1, the multipart form, is registered before TABLE2, the single-part form.
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	/**
	 * 構造から MimeContent の木を作る (本文は空、ヘッダは Content-* のみ)
	 */
	public MessageItem getMessageItem() {
		// Child 0 is "(", so child 1 is the parsed part.
		return getItem(1).getMessageItem();
	}
}
