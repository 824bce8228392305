/*
 * Matches exactly one space token and consumes it; it renders as a single blank.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * SPACE
 */
public class Space extends ImapItem {
	public int parse(Vector tokens, int pos) {
		if (pos < tokens.size() && ((ImapToken)tokens.elementAt(pos)).getType() == ImapToken.T_SPACE) {
			return pos + 1;
		}
		return -1;
	}
	public String toString() {
		return " ";
	}
}
