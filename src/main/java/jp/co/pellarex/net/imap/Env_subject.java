package jp.co.pellarex.net.imap;

/**
 * env_subject ::= nstring
 */
public class Env_subject extends NString {
}
