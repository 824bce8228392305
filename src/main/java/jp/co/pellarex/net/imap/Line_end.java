/*
 * Item matching a single CRLF token: parse returns the position after it, or -1 if the token at
 * pos is anything else.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

public class Line_end extends ImapItem
{
	public int parse(Vector tokens, int pos)
	{
		if (((ImapToken)tokens.elementAt(pos++)).getType() == ImapToken.T_CRLF)
		{
			return pos;
		}
		else return -1;
	}
	public String toString(){
		return "\r\n";
	}

}
