/*
 * Describes an IMAP envelope as one parenthesised table of ten fields with a Space item between
 * each pair, and turns the parsed fields into header lines.
 */
package jp.co.pellarex.net.imap;

public class Envelope extends ImapItem {
	private static final String TABLE[][] =	{ 
		{null,				NO_REPERT		,	"("},
		{"Env_date",		NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_subject",		NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_from",		NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_sender",		NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_reply_to",	NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_to",			NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_cc",			NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_bcc",			NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_in_reply_to",	NO_REPERT		,	null},
		{"Space",			NO_REPERT		,	null},
		{"Env_message_id",	NO_REPERT		,	null},
		{null,				NO_REPERT		,	")"}
	};
	public Envelope()
	{
		addParseTable(TABLE);
	}
	/**
	 * Fields sit at odd child indexes because "(" takes index 0 and a Space follows each field.
	 * For example, nCnt 0 reads index 1 (date) and nCnt 9 reads index 19 (message-id).
	 */
	public String toString()
	{
		final String strHeader[] = {
			"date: ",
			"subject: ",
			"from: ",
			"sender: ",
			"reply-to: ",
			"to: ",
			"cc: ",
			"bcc: ",
			"in-reply-to: ",
			"message-id: "
		};
		String strResult = new String();
		for(int nCnt=0;nCnt < strHeader.length; nCnt++) {
			String s = getItem(nCnt*2+1).toString();
			// Empty fields are left out, so an envelope with only a subject yields the single line
			// "subject: " plus its value and CRLF.
			if(s != null && s.length() > 0) {
				strResult +=strHeader[nCnt] + s + "\r\n";
			}
		}
		return strResult;
	}
}
