package jp.co.pellarex.net.imap;

/**
 * acl_data ::= "ACL" SP mailbox *(SP identifier SP rights) (RFC 2086)
 */
public class Acl_data extends ImapItem {
	private static final String TABLE[][] = {
		{null,		NO_REPERT,		"ACL"},
		{"Space",	NO_REPERT,		null},
		{"AString",	REPERT_1SHARP,	null}	// mailbox identifier rights ...
	};

	public Acl_data() {
		addParseTable(TABLE);
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
