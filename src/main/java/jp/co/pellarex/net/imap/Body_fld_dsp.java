/*
 * Parses a disposition field, either NIL or a type string with parameters, and can write it out as
 * a Content-Disposition line.
 */
package jp.co.pellarex.net.imap;

/**
 * body_fld_dsp ::= "(" string SPACE body_fld_param ")" / nil
 */
public class Body_fld_dsp extends ImapItem {
	private static final String TABLE1[][] = {
		{null,				NO_REPERT,	"("},
		{"ImapString",		NO_REPERT,	null},
		{"Space",			NO_REPERT,	null},
		{"Body_fld_param",	NO_REPERT,	null},
		{null,				NO_REPERT,	")"}
	};
	private static final String TABLE2[][] = {
		{null,				NO_REPERT,	"NIL"}
	};

	public Body_fld_dsp() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	/** Content-Disposition 行を追加する */
	void appendTo(StringBuffer buf) {
		// Only the parenthesised form has more than one child; its item 1 is the type, written
		// lower-cased, and item 3 is the parameter list.
		if (getChildItemsCount() > 1) {
			Body_fld_param.appendField(buf, "Content-Disposition", getItem(1).toString().toLowerCase(), getItem(3));
		}
	}
}
