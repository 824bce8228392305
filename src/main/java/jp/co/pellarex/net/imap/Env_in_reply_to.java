package jp.co.pellarex.net.imap;

/**
 * env_in_reply_to ::= nstring
 */
public class Env_in_reply_to extends NString {
}
