package jp.co.pellarex.net.imap;

/**
 * msg_att の要素 (名前 SPACE 値)<br>
 * "ENVELOPE" SPACE envelope / "FLAGS" SPACE flag_list / "INTERNALDATE" SPACE date_time /
 * "RFC822" [".HEADER" / ".TEXT"] SPACE nstring / "RFC822.SIZE" SPACE number /
 * "BODY" ["STRUCTURE"] SPACE body / "BODY" section ["&lt;" number "&gt;"] SPACE nstring /
 * "UID" SPACE uniqueid
 */
public class Msg_att_item extends ImapItem {
	private static final String ITEMS[][] = {
		{null,		"UID",				"Uniqueid"},
		{null,		"FLAGS",			"Flag_list"},
		{null,		"RFC822.SIZE",		"Number"},
		{"Section",	null,				"NString"},
		{null,		"ENVELOPE",			"Envelope"},
		{null,		"INTERNALDATE",		"Date_time"},
		{null,		"BODYSTRUCTURE",	"Body"},
		{null,		"BODY",				"Body"},
		{null,		"RFC822",			"NString"},
		{null,		"RFC822.HEADER",	"NString"},
		{null,		"RFC822.TEXT",		"NString"},
		{"Atom",	null,				"Body_extension"}	// 未知の属性
	};
	private static ParseTableInfo[][] _tables;

	public Msg_att_item() {
		if (_tables == null) {
			ParseTableInfo[][] t = new ParseTableInfo[ITEMS.length][];
			for (int i = 0; i < ITEMS.length; i++) {
				t[i] = new ParseTableInfo[] {
					new ParseTableInfo(ITEMS[i][0], NO_REPERT, ITEMS[i][1]),
					new ParseTableInfo("Space", NO_REPERT, null),
					new ParseTableInfo(ITEMS[i][2], NO_REPERT, null)
				};
			}
			_tables = t;
		}
		for (int i = 0; i < _tables.length; i++) {
			addParseTable(_tables[i]);
		}
	}
}
