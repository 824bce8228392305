/*
 * Single shared token for a space, typed T_SPACE; the tokenizer adds this same instance for every
 * space it keeps.
 */
package jp.co.pellarex.net.imap;

class ImapSpace extends ImapToken
{
	static ImapSpace _singleton = new ImapSpace();
	static ImapToken getInstanse()
	{
		return _singleton;
	}
	private ImapSpace()
	{
		_type = ImapToken.T_SPACE;
	}
	public String toString(){
		return " ";
	}
	char getchar()
	{
		return ' ';
	}
}
