package jp.co.pellarex.net.imap;

/**
 * env_bcc ::= "(" 1*address ")" / nil
 */
public class Env_bcc extends Env_from {
}
