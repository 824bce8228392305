package jp.co.pellarex.net.imap;

/**
 * env_sender ::= "(" 1*address ")" / nil
 */
public class Env_sender extends Env_from {
}
