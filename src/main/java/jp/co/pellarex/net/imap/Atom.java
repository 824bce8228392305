/*
 * Parses one IMAP atom from the token list and accepts a token only when every character passes
 * isAtomChar.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * atom ::= 1*ATOM_CHAR
 */
public class Atom extends ImapItem {
	private String _value = "";

	/**
	 * ATOM_CHAR か (SP, CTL, 8bit, ( ) { % * " \ ] 以外)
	 */
	public static boolean isAtomChar(char c) {
		// Printable ASCII from 0x21 to 0x7e, minus the listed specials.
		return c > 0x20 && c < 0x7f && "(){%*\"\\]".indexOf(c) == -1;
	}
	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size() || ((ImapToken)tokens.elementAt(pos)).getType() != ImapToken.T_TOKEN) {
			return -1;
		}
		String s = tokens.elementAt(pos).toString();
		// An empty token fails; success returns the next index and failure returns -1.
		if (s.length() == 0) return -1;
		for (int i = 0; i < s.length(); i++) {
			if (!isAtomChar(s.charAt(i))) return -1;
		}
		_value = s;
		return pos + 1;
	}
	public String toString() {
		return _value;
	}
}
