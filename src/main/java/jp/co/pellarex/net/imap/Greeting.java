/*
 * Parses the server greeting as "*", a Space, either an auth or a bye response condition, and
 * CRLF, trying the auth form first.
 */
package jp.co.pellarex.net.imap;

public class Greeting extends ImapItem {

	private static final String TABLE1[][] =	{ 
		{null,					NO_REPERT		,	"*"},
		{"Space",				NO_REPERT		,	null},
		{"Resp_cond_auth",		NO_REPERT		,	null},
		{null,					NO_REPERT		,	"\r\n"}
	};
	private static final String TABLE2[][] =	{ 
		{null,					NO_REPERT		,	"*"},
		{"Space",				NO_REPERT		,	null},
		{"Resp_cond_bye",		NO_REPERT		,	null},
		{null,					NO_REPERT		,	"\r\n"}
	};
	
	public Greeting()
	{
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	public ImapItem getItemData()
	{
		// Index 2 is the response condition, after the "*" and Space children.
		return getItem(2);
	}
}
