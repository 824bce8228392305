package jp.co.pellarex.net.imap;

/**
 * env_date ::= nstring
 */
public class Env_date extends NString {
}
