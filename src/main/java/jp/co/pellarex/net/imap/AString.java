/*
 * Parses an IMAP astring: a bare token is taken as the value without the atom character check, and
 * any other token is left to the ImapString parser.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * astring ::= atom / string
 */
public class AString extends ImapString {
	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size()) return -1;
		ImapToken t = (ImapToken)tokens.elementAt(pos);
		if (t.getType() == ImapToken.T_TOKEN) {
			setValue(t.toString());
			return pos + 1;
		}
		return super.parse(tokens, pos);
	}
}
