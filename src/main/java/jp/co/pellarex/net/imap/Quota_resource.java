/*
 * Parses one quota resource as name, usage and limit, and converts it into a plain QuotaResource
 * value.
 */
package jp.co.pellarex.net.imap;

/**
 * quota_resource ::= atom SP number SP number (RFC 2087)
 */
public class Quota_resource extends ImapItem {
	private static final String TABLE[][] = {
		{"Atom",	NO_REPERT,	null},
		{"Space",	NO_REPERT,	null},
		{"Number",	NO_REPERT,	null},
		{"Space",	NO_REPERT,	null},
		{"Number",	NO_REPERT,	null}
	};

	public Quota_resource() {
		addParseTable(TABLE);
	}
	/** 資源名、使用量、上限 */
	public QuotaResource getQuotaResource() {
		// Children 0, 2 and 4 are the name and the two numbers; children 1 and 3 are the spaces
		// between them.
		return new QuotaResource(getItem(0).toString(),
			((Number)getItem(2)).getNumber(), ((Number)getItem(4)).getNumber());
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
