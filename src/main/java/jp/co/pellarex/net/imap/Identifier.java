/*
 * Names identifiers for parse tables; parsing is inherited unchanged from AString.
 */
package jp.co.pellarex.net.imap;

public class Identifier extends AString {
}
