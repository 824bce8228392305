/*
 * Static string helpers for IMAP arguments: quoting delegates to QuotedPair.encode, and toUTF7
 * returns its input as given.
 */
package jp.co.pellarex.net.imap;

import jp.co.pellarex.mail.QuotedPair;

class Imap4Helper {
	public static String toQuotedString(String p_str)
	{
		return QuotedPair.encode(p_str);
	}
	public static String toUTF7(String p_str)
	{
		return p_str;
	}
}
