/*
 * Unchecked exception signalling that no XGateContext exists in the session; it carries no
 * message.
 */
package jp.co.pellarex.xgate.core;

/**
 * セッションにXGateContextが生成されていないことを示す例外。<br>
 */
public class XGateContextNotFoundException extends RuntimeException {
	public XGateContextNotFoundException() {
		super();
	}
}
