/*
 * Parses an IMAP address, a parenthesised group of four nstrings, and renders it as mail address
 * text.
 */
package jp.co.pellarex.net.imap;

/**
 * address ::= "(" addr_name SPACE addr_adl SPACE addr_mailbox SPACE addr_host ")"<br>
 * (addr_* はいずれも nstring)
 */
public class Address extends ImapItem {
	private static final String TABLE[][] = {
		{null,		NO_REPERT,	"("},
		{"NString",	NO_REPERT,	null},
		{"Space",	NO_REPERT,	null},
		{"NString",	NO_REPERT,	null},
		{"Space",	NO_REPERT,	null},
		{"NString",	NO_REPERT,	null},
		{"Space",	NO_REPERT,	null},
		{"NString",	NO_REPERT,	null},
		{null,		NO_REPERT,	")"}
	};

	public Address() {
		addParseTable(TABLE);
	}
	/** 名前 &lt;mailbox@host&gt; (グループの区切りは空文字列) */
	public String toString() {
		// Child 0 is "(", so the name, mailbox and host sit at 1, 5 and 7, between the spaces.
		String name = getItem(1).toString();
		String mbox = getItem(5).toString();
		String host = getItem(7).toString();
		// With no host and no name the result is empty; with a name but no host, the bare mailbox
		// goes inside the brackets.
		if (host.length() > 0) mbox = mbox + "@" + host;
		else if (name.length() == 0) return "";
		if (name.length() == 0) return mbox;
		return name + " <" + mbox + ">";
	}
}
