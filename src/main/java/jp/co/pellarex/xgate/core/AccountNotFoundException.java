/*
 * Unchecked exception signalling that the XGateContext holds no account; it carries no message.
 */
package jp.co.pellarex.xgate.core;

/**
 * XGateContextにアカウント情報が設定されていないことを示す例外。<br>
 */
public class AccountNotFoundException extends RuntimeException {
	public AccountNotFoundException() {
		super();
	}
}
