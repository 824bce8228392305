/*
 * Parses like an atom, but returns -1 when that parse fails or when the parsed text contains '+'.
 */
package jp.co.pellarex.net.imap;

/**
 * tag ::= 1*&lt;any ATOM_CHAR except "+"&gt;
 */
public class Tag extends Atom {
	public int parse(java.util.Vector tokens, int pos) {
		int ret = super.parse(tokens, pos);
		return (ret == -1 || toString().indexOf('+') != -1) ? -1 : ret;
	}
}
