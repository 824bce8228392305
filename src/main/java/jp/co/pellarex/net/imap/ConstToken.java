/*
 * Matches one fixed keyword against the token at the given position, ignoring case. It consumes
 * exactly one token on success and returns -1 otherwise.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * 定数トークン (大文字小文字を区別しない)
 */
public class ConstToken extends ImapItem {
	private String _token;

	public ConstToken(String token) {
		_token = token;
	}
	public int parse(Vector tokens, int pos) {
		if (pos < tokens.size() && tokens.elementAt(pos).toString().equalsIgnoreCase(_token)) {
			return pos + 1;
		}
		return -1;
	}
	public String toString() {
		return _token;
	}
}
