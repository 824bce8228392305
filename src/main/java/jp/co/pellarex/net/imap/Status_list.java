/*
 * Holds a parsed "(" status attributes ")" list built from the parse table, and returns one
 * attribute's number by name, or -1 when no attribute matches.
 */
package jp.co.pellarex.net.imap;

/**
 * "(" #&lt;status_att number&gt; ")"  (STATUS 応答の属性一覧)
 */
public class Status_list extends ImapItem {
	private static final String TABLE[][] = {
		{null,			NO_REPERT,		"("},
		{"Status_att",	REPERT_SHARP,	null},
		{null,			NO_REPERT,		")"}
	};

	public Status_list() {
		addParseTable(TABLE);
	}
	/**
	 * 属性の値
	 * @param name MESSAGES, RECENT, UIDNEXT, UIDVALIDITY, UNSEEN
	 * @return 値、なければ -1
	 */
	public long getStatus(String name) {
		// Skips the first and last children, which are the parentheses; item 0 of each attribute
		// is matched ignoring case, and item 2 is read as a Number.
		for (int i = 1; i < getChildItemsCount() - 1; i++) {
			Status_att att = (Status_att)getItem(i);
			if (att.getItem(0).toString().equalsIgnoreCase(name)) {
				return ((Number)att.getItem(2)).getNumber();
			}
		}
		return -1;
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
