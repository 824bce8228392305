/*
 * Parses a CAPABILITY reply by hand rather than by table. It collects every plain token after the
 * keyword into one space-joined string, which getCapability and toString return.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

/**
 * capability_data ::= "CAPABILITY" SPACE [1#capability SPACE] "IMAP4rev1" [SPACE 1#capability]
 */
public class Capability_data extends ImapItem {
	private String _value;

	public int parse(Vector tokens, int pos) {
		if (pos >= tokens.size() || !tokens.elementAt(pos).toString().equalsIgnoreCase("CAPABILITY")) {
			return -1;
		}
		StringBuffer buf = new StringBuffer();
		// Spaces are skipped, and any other non-token type, such as a CRLF, ends the list. The
		// returned position points at that token. Example: "CAPABILITY IMAP4rev1 IDLE" gives
		// "IMAP4rev1 IDLE".
		for (pos++; pos < tokens.size(); pos++) {
			ImapToken t = (ImapToken)tokens.elementAt(pos);
			if (t.getType() == ImapToken.T_TOKEN) {
				buf.append(buf.length() > 0 ? " " : "").append(t.toString());
			}
			else if (t.getType() != ImapToken.T_SPACE) {
				break;
			}
		}
		_value = buf.toString();
		return pos;
	}
	/** 空白区切りの能力一覧 */
	public String getCapability() {
		return _value;
	}
	public String toString() {
		return _value;
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
