/*
 * Parses a NAMESPACE reply as the keyword followed by three namespace groups, each preceded by a
 * single space.
 */
package jp.co.pellarex.net.imap;

/**
 * Namespace_Response ::= "NAMESPACE" SP Namespace SP Namespace SP Namespace (RFC 2342)<br>
 * 個人、他ユーザ、共有の順
 */
public class Namespace_response extends ImapItem {
	private static final String TABLE[][] = {
		{null,			NO_REPERT,	"NAMESPACE"},
		{"Space",		NO_REPERT,	null},
		{"Namespace",	NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{"Namespace",	NO_REPERT,	null},
		{"Space",		NO_REPERT,	null},
		{"Namespace",	NO_REPERT,	null}
	};

	public Namespace_response() {
		addParseTable(TABLE);
	}
	/** 個人の名前空間 */
	public Namespace getUserNamespace() {
		// The groups sit at indices 2, 4 and 6 because the keyword and the spaces occupy 0, 1, 3
		// and 5.
		return (Namespace)getItem(2);
	}
	/** 他のユーザの名前空間 */
	public Namespace getSharedNamespace() {
		return (Namespace)getItem(4);
	}
	/** 共有の名前空間 */
	public Namespace getPublicNamespace() {
		return (Namespace)getItem(6);
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
