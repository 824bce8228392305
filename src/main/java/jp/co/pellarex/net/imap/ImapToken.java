/*
 * Base token holding a type code, with text and single-char views. The shown subclasses set _type
 * in their constructors; toString gives "" and getchar gives '\0' unless overridden.
 */
package jp.co.pellarex.net.imap;

class ImapToken
{
	public static final int T_STRING        = 0;
	public static final int T_CRLF          = 1;
	public static final int T_TOKEN         = 2;
	public static final int T_SEPARATOR     = 3;
	public static final int T_SPACE         = 4;
	public static final int T_BRACKET_TOKEN = 5;

	protected int _type;

	public int getType(){
		return _type;
	}
	public String toString(){
		return "";
	}
	char getchar(){
		return '\0';
	}

}
