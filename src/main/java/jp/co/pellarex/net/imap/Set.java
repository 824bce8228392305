/*
 * Accepts one plain token made only of digits, ":", "*" and "," as a message set, keeping its text
 * unchanged. Example: "1:5,7" passes and "1-5" fails; the order of the characters is not checked.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * set ::= sequence_num / (sequence_num ":" sequence_num) / (set "," set)
 */
public class Set extends ImapItem {
	private String _value = "";

	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size() || ((ImapToken)tokens.elementAt(pos)).getType() != ImapToken.T_TOKEN) {
			return -1;
		}
		String s = tokens.elementAt(pos).toString();
		if (s.length() == 0) return -1;
		for (int i = 0; i < s.length(); i++) {
			if ("0123456789:*,".indexOf(s.charAt(i)) == -1) return -1;
		}
		_value = s;
		return pos + 1;
	}
	public String toString() {
		return _value;
	}
}
