/*
 * Parses a text media type: the TEXT keyword, a space, then the subtype as a string.
 */
package jp.co.pellarex.net.imap;

/**
 * media_text ::= &lt;"&gt; "TEXT" &lt;"&gt; SPACE media_subtype
 */
public class Media_text extends ImapItem {
	private static final String TABLE[][] = {
		{null,			NO_REPERT,	"TEXT"},
		{"Space",		NO_REPERT,	null},
		{"ImapString",	NO_REPERT,	null}
	};

	public Media_text() {
		addParseTable(TABLE);
	}
}
