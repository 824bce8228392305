/*
 * Parses the tagged completion line: tag, space, an OK/NO/BAD condition and CRLF. The condition is
 * child 2.
 */
package jp.co.pellarex.net.imap;

/**
 * response_tagged ::= tag SPACE resp_cond_state CRLF
 */
public class Response_tagged extends ImapItem {
	private static final String TABLE[][] = {
		{"Tag",				NO_REPERT,	null},
		{"Space",			NO_REPERT,	null},
		{"Resp_cond_state",	NO_REPERT,	null},
		{null,				NO_REPERT,	"\r\n"}
	};

	public Response_tagged() {
		addParseTable(TABLE);
	}
	public Resp_cond_state getRespCondState() {
		return (Resp_cond_state)getItem(2);
	}
}
