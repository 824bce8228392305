/*
 * Parses an address list that is either a parenthesised run of one or more addresses or NIL. It
 * renders the addresses as one comma-separated string.
 */
package jp.co.pellarex.net.imap;

/**
 * env_from ::= "(" 1*address ")" / nil<br>
 * (env_sender, env_reply_to, env_to, env_cc, env_bcc も同じ形)
 */
public class Env_from extends ImapItem {
	private static final String TABLE1[][] = {
		{null,		NO_REPERT,		"("},
		{"Address",	REPERT_1ASTA,	null},
		{null,		NO_REPERT,		")"}
	};
	private static final String TABLE2[][] = {
		{null,		NO_REPERT,		"NIL"}
	};

	public Env_from() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	/** アドレスを ", " で連結した文字列 (NIL は空文字列) */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Child 0 and the last child are the parentheses, so only indices 1 to n-2 are addresses.
		// For NIL the single child makes the loop run zero times, giving "". Addresses that render
		// empty are skipped, so no stray comma appears.
		for (int i = 1; i < getChildItemsCount() - 1; i++) {
			String s = getItem(i).toString();
			if (s.length() > 0) buf.append(buf.length() > 0 ? ", " : "").append(s);
		}
		return buf.toString();
	}
}
