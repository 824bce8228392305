package jp.co.pellarex.net.imap;

/**
 * env_to ::= "(" 1*address ")" / nil
 */
public class Env_to extends Env_from {
}
