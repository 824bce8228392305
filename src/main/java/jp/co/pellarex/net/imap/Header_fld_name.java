/*
 * Names header field names for parse tables; parsing is inherited unchanged from AString.
 */
package jp.co.pellarex.net.imap;

public class Header_fld_name extends AString {
}
