/*
 * Holds the text found between square brackets as a bracket token; toString adds the brackets
 * back, so "TEXT" prints as "[TEXT]".
 */
package jp.co.pellarex.net.imap;

class ImapBracketToken extends ImapToken{
	ImapBracketToken(String p_str)
	{
		_strToken = p_str;
		// 5: bracket token
		_type = 5;
	}
	public String toString(){
		return new StringBuffer("[").append(_strToken).append("]").toString();
	}
	private String _strToken;
}
