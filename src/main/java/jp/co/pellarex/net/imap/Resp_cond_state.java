/*
 * Parses an OK, NO or BAD condition, with or without trailing response text. It reports which
 * keyword matched as its index in STATE.
 */
package jp.co.pellarex.net.imap;

/**
 * resp_cond_state ::= ("OK" / "NO" / "BAD") SPACE resp_text
 */
public class Resp_cond_state extends ImapItem {
	private static final String STATE[] = {"OK", "NO", "BAD"};

	public Resp_cond_state() {
		for (int i = 0; i < STATE.length; i++) {
			// For each keyword, the full form with text is registered before the bare-keyword
			// form.
			addParseTable(new String[][] {
				{null,			NO_REPERT,	STATE[i]},
				{"Space",		NO_REPERT,	null},
				{"Resp_text",	NO_REPERT,	null}
			});
			// resp_text を省略するサーバ用
			addParseTable(new String[][] {{null, NO_REPERT, STATE[i]}});
		}
	}
	/** 0:OK 1:NO 2:BAD */
	public int getState() {
		String s = getItem(0).toString();
		for (int i = 0; i < STATE.length; i++) {
			if (STATE[i].equals(s)) return i;
		}
		return -1;
	}
	public String getRespText() {
		// Only the full form has more than two children (keyword, space, text). The bare form has
		// one child and yields "".
		return getChildItemsCount() > 2 ? ((Resp_text)getItem(2)).getText() : "";
	}
	/** 応答コード ("[" "]" なし、なければ空文字列) */
	public String getRespTextCode() {
		return getChildItemsCount() > 2 ? ((Resp_text)getItem(2)).getCode() : "";
	}
}
