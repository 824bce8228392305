/*
 * Token that holds one arbitrary separator character, typed T_SEPARATOR and printed as that
 * character.
 */
package jp.co.pellarex.net.imap;

class  ImapSeparator extends ImapToken
{
	private char _char;
	ImapSeparator(char ch)
	{
		_char = ch;
		_type = ImapToken.T_SEPARATOR;
	}
	public String toString(){
		char[] buf= {_char,};
		return new String(buf);
	}
	char getchar()
	{
		return _char;
	}
}
