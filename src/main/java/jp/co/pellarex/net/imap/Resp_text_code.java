/*
 * Parses a bracketed response code that may span several tokens. It joins their text up to a
 * non-string token ending in "]" and stores the result without the brackets.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * "[" resp_text_code "]"<br>
 * 例: [UIDVALIDITY 123] → "UIDVALIDITY 123"
 */
public class Resp_text_code extends ImapItem {
	private String _value = "";

	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size() || !tokens.elementAt(pos).toString().startsWith("[")) {
			return -1;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = pos; i < tokens.size(); i++) {
			ImapToken t = (ImapToken)tokens.elementAt(i);
			// A line end before the closing bracket makes the parse fail, so the code never runs
			// into the next line.
			if (t.getType() == ImapToken.T_CRLF) return -1;
			buf.append(t.toString());
			// A quoted string ending in "]" does not close the code; only an unquoted token does.
			if (t.getType() != ImapToken.T_STRING && t.toString().endsWith("]")) {
				_value = buf.substring(1, buf.length() - 1);
				return i + 1;
			}
		}
		return -1;
	}
	public String toString() {
		return _value;
	}
}
