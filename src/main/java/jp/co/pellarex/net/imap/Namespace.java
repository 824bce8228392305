/*
 * Parses one namespace group from a NAMESPACE reply: either a parenthesised list of one or more
 * items, or NIL.
 */
package jp.co.pellarex.net.imap;

/**
 * Namespace ::= nil / "(" 1*(Namespace_item) ")" (RFC 2342)
 */
public class Namespace extends ImapItem {
	private static final String TABLE1[][] = {
		{null,				NO_REPERT,		"("},
		{"Namespace_item",	REPERT_1ASTA,	null},
		{null,				NO_REPERT,		")"}
	};
	private static final String TABLE2[][] = {
		{null,				NO_REPERT,		"NIL"}
	};

	public Namespace() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	/** 名前空間の一覧 (NIL は空の配列) */
	public Namespace_item[] getNamespaceItems() {
		// Removing the two parentheses leaves the item count. For NIL the single child gives -1,
		// which max clamps to 0.
		int n = Math.max(getChildItemsCount() - 2, 0);
		Namespace_item[] items = new Namespace_item[n];
		for (int i = 0; i < n; i++) {
			items[i] = (Namespace_item)getItem(i + 1);
		}
		return items;
	}
}
