/*
 * Parses the untagged mailbox-level replies: SEARCH results, FLAGS, LIST and LSUB entries, STATUS,
 * EXISTS and RECENT counts, and MAILBOX text, with one parse table per form. The accessors inspect
 * the parsed children. The last child is the payload, while a leading Number marks the EXISTS or
 * RECENT forms, which are told apart by the text of their trailing keyword child.
 */
package jp.co.pellarex.net.imap;

/**
 * mailbox_data ::= "FLAGS" SPACE flag_list / "LIST" SPACE mailbox_list /
 *     "LSUB" SPACE mailbox_list / "MAILBOX" SPACE text / "SEARCH" [SPACE 1#nz_number] /
 *     "STATUS" SPACE mailbox SPACE "(" #&lt;status_att number&gt; ")" /
 *     number SPACE "EXISTS" / number SPACE "RECENT"
 */
public class Mailbox_data extends ImapItem {
	/**
	 * Search_list consumes its own SEARCH keyword, so this table has no separate constant row.
	 */
	private static final String TABLE1[][] = {
		{"Search_list",	NO_REPERT,	null}
	};
	private static final String TABLE2[][] = {
		{null,			NO_REPERT,	"FLAGS"},
		{"Space",		NO_REPERT,	null},
		{"Flag_list",	NO_REPERT,	null}
	};
	private static final String TABLE3[][] = {
		{null,			NO_REPERT,	"LIST"},
		{"Space",		NO_REPERT,	null},
		{"Mailbox_list",NO_REPERT,	null}
	};
	private static final String TABLE4[][] = {
		{null,			NO_REPERT,	"LSUB"},
		{"Space",		NO_REPERT,	null},
		{"Mailbox_list",NO_REPERT,	null}
	};
	private static final String TABLE5[][] = {
		{null,			NO_REPERT,	"STATUS"},
		{"Space",		NO_REPERT,	null},
		{"Mailbox",		NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{"Status_list",	NO_REPERT,	null}
	};
	/**
	 * EXISTS and RECENT share the same shape and differ only in the trailing keyword.
	 */
	private static final String TABLE6[][] = {
		{"Number",		NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{null,			NO_REPERT,	"EXISTS"}
	};
	private static final String TABLE7[][] = {
		{"Number",		NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{null,			NO_REPERT,	"RECENT"}
	};
	private static final String TABLE8[][] = {
		{null,			NO_REPERT,	"MAILBOX"},
		{"Space",		NO_REPERT,	null},
		{"Line_string",	NO_REPERT,	null}
	};

	public Mailbox_data() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
		addParseTable(TABLE3);
		addParseTable(TABLE4);
		addParseTable(TABLE5);
		addParseTable(TABLE6);
		addParseTable(TABLE7);
		addParseTable(TABLE8);
	}
	/** 応答の内容 (Search_list, Flag_list, Mailbox_list, Status_list など) */
	public ImapItem getItemData() {
		// For EXISTS and RECENT the last child is the keyword itself rather than data; the count
		// comes from getMessageCount instead.
		return getItem(getChildItemsCount() - 1);
	}
	public boolean isExistResponce() {
		return getItem(0) instanceof Number && getItemData().toString().equals("EXISTS");
	}
	public boolean isRecentResponce() {
		return getItem(0) instanceof Number && getItemData().toString().equals("RECENT");
	}
	/** EXISTS / RECENT の数 */
	public int getMessageCount() {
		// Example: "12 EXISTS" yields 12. Any form without a leading Number, such as FLAGS or
		// LIST, yields -1.
		return getItem(0) instanceof Number ? (int)((Number)getItem(0)).getNumber() : -1;
	}
	public Mailbox_list getMailboxList() {
		// Returns null for every form except LIST and LSUB; getStatusList likewise returns
		// non-null only for STATUS.
		return getItemData() instanceof Mailbox_list ? (Mailbox_list)getItemData() : null;
	}
	public Status_list getStatusList() {
		return getItemData() instanceof Status_list ? (Status_list)getItemData() : null;
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
