package jp.co.pellarex.net.imap;

/**
 * env_message_id ::= nstring
 */
public class Env_message_id extends NString {
}
