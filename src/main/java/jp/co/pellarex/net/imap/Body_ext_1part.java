/*
 * Parses the optional extension data of a single-part body, whose trailing fields may be absent,
 * and exposes the disposition.
 */
package jp.co.pellarex.net.imap;

/**
 * body_ext_1part ::= body_fld_md5 [SPACE body_fld_dsp [SPACE body_fld_lang [SPACE 1#body_extension]]]
 */
public class Body_ext_1part extends ImapItem {
	private static final String TABLE[][] = {
		{"NString",			NO_REPERT,		null},
		{"Space",			NO_REPERT,		null},
		{"Body_fld_dsp",	NO_REPERT,		null},
		{"Space",			NO_REPERT,		null},
		{"Body_fld_lang",	NO_REPERT,		null},
		{"Space",			NO_REPERT,		null},
		{"Body_extension",	REPERT_1SHARP,	null}
	};

	public Body_ext_1part() {
		// 長いものから順に試す
		for (int n = TABLE.length; n > 0; n -= 2) {
			String[][] t = new String[n][];
			System.arraycopy(TABLE, 0, t, 0, n);
			addParseTable(t);
		}
	}
	/** Content-Disposition (なければ null) */
	Body_fld_dsp getDisposition() {
		// More than two children means the disposition was present; with only the MD5 the result
		// is null.
		return getChildItemsCount() > 2 ? (Body_fld_dsp)getItem(2) : null;
	}
}
