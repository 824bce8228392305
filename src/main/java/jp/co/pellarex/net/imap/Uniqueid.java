package jp.co.pellarex.net.imap;

/**
 * uniqueid ::= nz_number
 */
public class Uniqueid extends Nz_number {
}
