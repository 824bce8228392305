/*
 * Provides one shared CRLF token, reached through getInstanse because the constructor is private;
 * its text is always "\r\n".
 */
package jp.co.pellarex.net.imap;

class ImapCrlf extends ImapToken{
	static ImapCrlf _singleton = new ImapCrlf();
	static ImapToken getInstanse()
	{
		return _singleton;
	}
	public String toString(){
		return "\r\n";
	}
	private ImapCrlf()
	{
		// 1: CRLF token
		_type = 1;
	}
}
