package jp.co.pellarex.net.imap;

/**
 * media_message ::= &lt;"&gt; "MESSAGE" &lt;"&gt; SPACE &lt;"&gt; "RFC822" &lt;"&gt;
 */
public class Media_message extends ImapItem {
	private static final String TABLE[][] = {
		{null,		NO_REPERT,	"MESSAGE"},
		{"Space",	NO_REPERT,	null},
		{null,		NO_REPERT,	"RFC822"}
	};

	public Media_message() {
		addParseTable(TABLE);
	}
}
