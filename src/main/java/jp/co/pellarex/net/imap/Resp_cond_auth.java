/*
 * Parses the greeting condition: OK or PREAUTH, followed by a space and response text, with one
 * parse table per keyword.
 */
package jp.co.pellarex.net.imap;

/**
 * resp_cond_auth ::= ("OK" / "PREAUTH") SPACE resp_text
 */
public class Resp_cond_auth extends ImapItem {
	private static final String TABLE1[][] = {
		{null,			NO_REPERT,	"OK"},
		{"Space",		NO_REPERT,	null},
		{"Resp_text",	NO_REPERT,	null}
	};
	private static final String TABLE2[][] = {
		{null,			NO_REPERT,	"PREAUTH"},
		{"Space",		NO_REPERT,	null},
		{"Resp_text",	NO_REPERT,	null}
	};

	public Resp_cond_auth() {
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
}
