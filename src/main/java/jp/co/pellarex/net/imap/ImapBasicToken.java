/*
 * Wraps the text of one atom token; toString gives the text back unchanged.
 */
package jp.co.pellarex.net.imap;

class ImapBasicToken extends ImapToken{
	ImapBasicToken(String p_str)
	{
		_strToken = p_str;
		// 2: atom token
		_type = 2;
	}
	public String toString(){
		return _strToken;
	}
	private String _strToken;
}
