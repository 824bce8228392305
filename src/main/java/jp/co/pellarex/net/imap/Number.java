/*
 * Parses one plain token as a non-negative decimal number. Subclasses add a range check by
 * overriding isValid; a failed check rejects the token.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * number ::= 1*digit  (java.lang.Number とは別物)
 */
public class Number extends ImapItem {
	private long _value = -1;

	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size() || ((ImapToken)tokens.elementAt(pos)).getType() != ImapToken.T_TOKEN) {
			return -1;
		}
		String s = tokens.elementAt(pos).toString();
		// A limit of 18 digits keeps the value below 10^18, so Long.parseLong cannot overflow;
		// Long.MAX_VALUE has 19 digits.
		if (s.length() == 0 || s.length() > 18) return -1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') return -1;
		}
		_value = Long.parseLong(s);
		return isValid(_value) ? pos + 1 : -1;
	}
	protected boolean isValid(long n) {
		return true;
	}
	public long getNumber() {
		return _value;
	}
	public String toString() {
		return Long.toString(_value);
	}
}
