/*
 * Parses one LIST or LSUB entry: a parenthesised, possibly empty flag list, the delimiter as a
 * string or NIL, and the mailbox name. It turns the entry into a MailboxAttribute.
 */
package jp.co.pellarex.net.imap;

/**
 * mailbox_list ::= "(" #flag_extension ")" SPACE (&lt;"&gt; QUOTED_CHAR &lt;"&gt; / nil) SPACE mailbox
 */
public class Mailbox_list extends ImapItem {
	private static final String TABLE[][] = {
		{null,				NO_REPERT,		"("},
		{"Flag_extension",	REPERT_SHARP,	null},
		{null,				NO_REPERT,		")"},
		{"Space",			NO_REPERT,		null},
		{"NString",			NO_REPERT,		null},
		{"Space",			NO_REPERT,		null},
		{"Mailbox",			NO_REPERT,		null}
	};

	public Mailbox_list() {
		addParseTable(TABLE);
	}
	/** 階層の区切り文字 (NIL は空文字列) */
	public String getDelimiter() {
		// Indexed from the end because the number of flag children varies; the delimiter sits two
		// children before the mailbox.
		return getItem(getChildItemsCount() - 3).toString();
	}
	public MailboxAttribute getMailboxInfo() {
		StringBuffer flags = new StringBuffer();
		// Flags occupy indices 1 to count-6. The opening parenthesis is child 0, and the last five
		// children are ")", space, delimiter, space and mailbox.
		for (int i = 1; i < getChildItemsCount() - 5; i++) {
			flags.append(i > 1 ? " " : "").append(getItem(i).toString());
		}
		return new MailboxAttribute(flags.toString(), ((Mailbox)getItem(getChildItemsCount() - 1)).getName(), getDelimiter());
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
