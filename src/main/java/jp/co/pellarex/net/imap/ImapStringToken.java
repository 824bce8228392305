/*
 * Token typed T_STRING carrying the text of a quoted string, a literal, or a whole bracket-mode
 * atom.
 */
package jp.co.pellarex.net.imap;

class ImapStringToken extends ImapToken
{
	private String _strToken;

	public ImapStringToken(String token)
	{
		_strToken = token;
		_type = ImapToken.T_STRING;
	}

	public String toString(){
		return _strToken;
	}
}
