/*
 * Matches the EXAMINE keyword, a Space and a Mailbox, in that order.
 */
package jp.co.pellarex.net.imap;

public class Examine extends ImapItem {

	private static final String TABLE[][] =	{ 
		{null,			NO_REPERT		,	"EXAMINE"},
		{"Space",		NO_REPERT		,	null},
		{"Mailbox",		NO_REPERT		,	null}
	};
	public Examine()
	{
		addParseTable(TABLE);
	}
}
