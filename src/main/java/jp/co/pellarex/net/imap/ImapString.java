/*
 * Item that consumes exactly one T_STRING token from a token list and keeps its text.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

public class ImapString extends ImapItem
{
	private String _value;

	protected void setValue(String value)
	{
		_value = value;
	}
	/**
	 * Returns the position after the string token, or -1 without storing anything when the token
	 * at pos has another type; pos must be a valid index.
	 */
	public int parse(Vector tokens, int pos)
	{
		if (((ImapToken)tokens.elementAt(pos)).getType() == ImapToken.T_STRING)
		{
			_value = tokens.elementAt(pos).toString();
			return pos + 1;
		}
		else return -1;
	}
	public String toString(){
		if (_value == null) return "";
		return _value;
	}
	/**
	 * Encodes with the platform default charset and needs a value to have been parsed or set
	 * first.
	 */
	public final byte[] toByteArray(){
		return _value.getBytes();
	}

}
