/*
 * Parses a BYE condition: the BYE keyword, a space, then the response text.
 */
package jp.co.pellarex.net.imap;

/**
 * resp_cond_bye ::= "BYE" SPACE resp_text
 */
public class Resp_cond_bye extends ImapItem {
	private static final String TABLE[][] = {
		{null,			NO_REPERT,	"BYE"},
		{"Space",		NO_REPERT,	null},
		{"Resp_text",	NO_REPERT,	null}
	};

	public Resp_cond_bye() {
		addParseTable(TABLE);
	}
}
