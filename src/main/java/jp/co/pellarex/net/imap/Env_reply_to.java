package jp.co.pellarex.net.imap;

/**
 * env_reply_to ::= "(" 1*address ")" / nil
 */
public class Env_reply_to extends Env_from {
}
