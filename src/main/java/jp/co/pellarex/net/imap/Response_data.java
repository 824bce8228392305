/*
 * Parses one untagged line: "*", a space, a payload and CRLF. There is one table per payload type,
 * with Line_string as the catch-all for unrecognised replies. The tables are built once and shared
 * by every instance through a static field.
 */
package jp.co.pellarex.net.imap;

import jp.co.pellarex.util.Logger;

/**
 * response_data ::= "*" SPACE (resp_cond_state / resp_cond_bye /
 *     mailbox_data / message_data / capability_data / ...) CRLF<br>
 * 未知の応答は Line_string として読み飛ばす。
 */
public class Response_data extends ImapItem {
	/**
	 * Line_string comes last, so every specific payload type is registered before the catch-all.
	 */
	private static final String DATA[] = {
		"Message_data", "Resp_cond_state", "Mailbox_data", "Capability_data", "Resp_cond_bye",
		"Namespace_response", "Quota_response", "Quotaroot_response", "Acl_data", "Line_string"
	};
	private static ParseTableInfo[][] _tables;

	public Response_data() {
		// The tables are filled into a local array and assigned to the static field only once
		// complete.
		if (_tables == null) {
			ParseTableInfo[][] t = new ParseTableInfo[DATA.length][];
			for (int i = 0; i < DATA.length; i++) {
				t[i] = new ParseTableInfo[] {
					new ParseTableInfo(null, NO_REPERT, "*"),
					new ParseTableInfo("Space", NO_REPERT, null),
					new ParseTableInfo(DATA[i], NO_REPERT, null),
					new ParseTableInfo(null, NO_REPERT, "\r\n")
				};
			}
			_tables = t;
		}
		for (int i = 0; i < _tables.length; i++) {
			addParseTable(_tables[i]);
		}
	}
	public int parse(java.util.Vector tokens, int pos) {
		int ret = super.parse(tokens, pos);
		// Unknown replies still parse successfully and are only logged at debug level.
		if (ret != -1 && getItemData() instanceof Line_string) {
			Logger.debug("[Response_data] unknown: " + getItemData());
		}
		return ret;
	}
	public ImapItem getItemData() {
		// Child 2 is the payload, after "*" and the space.
		return getItem(2);
	}
	public void accept(ImapItemVisitor visitor) {
		super.accept(visitor);
		visitor.visit(this);
	}
}
