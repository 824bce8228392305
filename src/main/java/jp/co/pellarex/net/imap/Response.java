/*
 * Parses a whole server reply: any number of untagged data lines, followed by either the tagged
 * completion or a continuation request. The accessors read the last child to find the tagged reply
 * and its OK/NO/BAD state.
 */
package jp.co.pellarex.net.imap;

/**
 * response ::= *(response_data) (response_tagged / continue_req)
 */
public class Response extends ImapItem {
	private static final String TABLE1[][] = {
		{"Response_data",	REPERT_ASTA,	null},
		{"Response_tagged",	NO_REPERT,		null}
	};
	private static final String TABLE2[][] = {
		{"Response_data",	REPERT_ASTA,	null},
		{"Continue_req",	NO_REPERT,		null}
	};

	public Response() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	/** 行の数 (最後はタグ付き応答か継続要求) */
	public int getSize() {
		return getChildItemsCount();
	}
	public ImapItem getAt(int n) {
		return getItem(n);
	}
	/** タグ付き応答 (継続要求の場合は null) */
	public Response_tagged getResponseTaged() {
		int n = getChildItemsCount();
		// The last child is either the tagged reply or a continuation request; only the tagged
		// reply is returned.
		if (n > 0 && getItem(n - 1) instanceof Response_tagged) {
			return (Response_tagged)getItem(n - 1);
		}
		return null;
	}
	/** タグ付き応答の状態 0:OK 1:NO 2:BAD、なければ -1 */
	public int getStateCode() {
		Response_tagged tagged = getResponseTaged();
		// Example: a reply ending in a continuation request has no tagged child, so the result is
		// -1.
		return tagged == null ? -1 : tagged.getRespCondState().getState();
	}
}
