/*
 * Names flag keywords for parse tables; parsing is inherited unchanged from Atom.
 */
package jp.co.pellarex.net.imap;

public class Flag_keyword extends Atom {
}
