/*
 * Item that joins the text of every token up to the next CRLF into one string.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

public class Line_string extends ImapItem
{
	private String _value;

	/**
	 * Returns the index of the CRLF token itself, not the one after it. Worked example: string
	 * tokens "a", space, "b", CRLF from pos 0 give "a b" and return 3. With no CRLF before the end
	 * of the list it returns -1 and leaves _value unchanged.
	 */
	public int parse(Vector tokens, int pos)
	{
		java.lang.StringBuffer buffer = new java.lang.StringBuffer();
		while (pos < tokens.size())
		{
			ImapToken token = (ImapToken)tokens.elementAt(pos++);
			if (token.getType() == ImapToken.T_CRLF )
			{
				_value = buffer.toString();
				return pos - 1;
			}
			else
			{
				buffer.append(token.toString());
			}
		}
		return -1;

	}
	public String toString(){
		if (_value != null) return _value;
		return "";
	}

}
