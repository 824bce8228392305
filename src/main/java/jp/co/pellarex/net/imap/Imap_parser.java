/*
 * Base for the char-at-a-time sub-parsers; interpret returns one of the three RESULT codes for
 * each char.
 */
package jp.co.pellarex.net.imap;

abstract class Imap_parser
{
	public static final int RESULT_PROCESSING= 0;
	public static final int RESULT_FINISHED= 16;
	public static final int RESULT_ERROR= 32;
	abstract int interpret( char ch );
}
