/*
 * Restricts Number to values above zero, so a "0" token fails to parse.
 */
package jp.co.pellarex.net.imap;

/**
 * nz_number ::= digit_nz *digit
 */
public class Nz_number extends Number {
	protected boolean isValid(long n) {
		return n > 0;
	}
}
