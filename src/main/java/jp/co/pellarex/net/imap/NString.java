/*
 * Accepts a NIL token before falling back to ordinary string parsing. Only an unquoted NIL token
 * counts, so a quoted "NIL" stays text.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * nstring ::= string / nil  (NIL は空文字列)
 */
public class NString extends ImapString {
	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size()) return -1;
		ImapToken t = (ImapToken)tokens.elementAt(pos);
		if (t.getType() == ImapToken.T_TOKEN && t.toString().equalsIgnoreCase("NIL")) {
			return pos + 1;
		}
		return super.parse(tokens, pos);
	}
}
