package jp.co.pellarex.net.imap;

/**
 * quotaroot_response ::= "QUOTAROOT" SP astring *(SP astring) (RFC 2087)
 */
public class Quotaroot_response extends ImapItem {
	private static final String TABLE[][] = {
		{null,		NO_REPERT,		"QUOTAROOT"},
		{"Space",	NO_REPERT,		null},
		{"AString",	REPERT_1SHARP,	null}
	};

	public Quotaroot_response() {
		addParseTable(TABLE);
	}
}
