/*
 * Parses a BODY[...] attribute name that may arrive split into several tokens. It joins them up to
 * the first plain token containing "]".
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * "BODY" section ["&lt;" number "&gt;"]<br>
 * 例: BODY[HEADER.FIELDS (SUBJECT TO)] は複数トークンになるので "]" まで連結する。
 */
public class Section extends ImapItem {
	private String _value = "";

	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size() || ((ImapToken)tokens.elementAt(pos)).getType() != ImapToken.T_TOKEN
			|| !tokens.elementAt(pos).toString().toUpperCase().startsWith("BODY[")) {
			return -1;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = pos; i < tokens.size(); i++) {
			ImapToken t = (ImapToken)tokens.elementAt(i);
			// A line end before the closing bracket makes the parse fail.
			if (t.getType() == ImapToken.T_CRLF) break;
			// Quoted string tokens are wrapped in double quotes again, so quoted parts keep their
			// quotes in the joined name.
			buf.append(t.getType() == ImapToken.T_STRING ? "\"" + t + "\"" : t.toString());
			if (t.getType() == ImapToken.T_TOKEN && t.toString().indexOf(']') != -1) {
				_value = buf.toString();
				return i + 1;
			}
		}
		return -1;
	}
	public String toString() {
		return _value;
	}
}
