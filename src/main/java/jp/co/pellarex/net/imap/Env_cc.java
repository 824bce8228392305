package jp.co.pellarex.net.imap;

/**
 * env_cc ::= "(" 1*address ")" / nil
 */
public class Env_cc extends Env_from {
}
