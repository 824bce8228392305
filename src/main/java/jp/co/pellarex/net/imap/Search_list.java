/*
 * Parses a SEARCH result by hand, reading positive numbers separated by spaces into a long array.
 * An empty result gives a zero-length array.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * "SEARCH" *(SPACE nz_number)
 */
public class Search_list extends ImapItem {
	private long[] _numbers = new long[0];

	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size() || !tokens.elementAt(pos).toString().equalsIgnoreCase("SEARCH")) {
			return -1;
		}
		Vector v = new Vector();
		for (pos++; pos < tokens.size(); pos++) {
			ImapToken t = (ImapToken)tokens.elementAt(pos);
			if (t.getType() == ImapToken.T_SPACE) continue;
			Nz_number n = new Nz_number();
			// The first token that is neither a space nor a positive number ends the list, and the
			// returned position points at it. Example: "SEARCH 2 5" then CRLF gives {2, 5} and
			// stops at the CRLF.
			if (n.parse(tokens, pos) == -1) break;
			v.addElement(n);
		}
		_numbers = new long[v.size()];
		for (int i = 0; i < _numbers.length; i++) {
			_numbers[i] = ((Nz_number)v.elementAt(i)).getNumber();
		}
		return pos;
	}
	/** 検索結果の番号 (UID または通番) */
	public long[] getSearchNumber() {
		return _numbers;
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
