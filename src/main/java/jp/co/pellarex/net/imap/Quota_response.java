package jp.co.pellarex.net.imap;

/**
 * quota_response ::= "QUOTA" SP astring SP quota_list (RFC 2087)<br>
 * quota_list ::= "(" #quota_resource ")"
 */
public class Quota_response extends ImapItem {
	private static final String TABLE[][] = {
		{null,				NO_REPERT,		"QUOTA"},
		{"Space",			NO_REPERT,		null},
		{"AString",			NO_REPERT,		null},
		{"Space",			NO_REPERT,		null},
		{null,				NO_REPERT,		"("},
		{"Quota_resource",	REPERT_SHARP,	null},
		{null,				NO_REPERT,		")"}
	};

	public Quota_response() {
		addParseTable(TABLE);
	}
}
