package jp.co.pellarex.net.imap;

/**
 * msg_att ::= "(" 1#(名前 SPACE 値) ")"
 */
public class Msg_att extends ImapItem {
	private static final String TABLE[][] = {
		{null,				NO_REPERT,		"("},
		{"Msg_att_item",	REPERT_1SHARP,	null},
		{null,				NO_REPERT,		")"}
	};

	public Msg_att() {
		addParseTable(TABLE);
	}
	/** 属性の数 */
	public int getSize() {
		return getChildItemsCount() - 2;
	}
	/** 属性名 (UID, FLAGS, RFC822.SIZE, BODY[...] など) */
	public ImapItem getName(int n) {
		return getItem(n + 1).getItem(0);
	}
	/** 属性値 (Uniqueid, Flag_list, Number, NString, Body, Envelope など) */
	public ImapItem getValue(int n) {
		return getItem(n + 1).getItem(2);
	}
}
