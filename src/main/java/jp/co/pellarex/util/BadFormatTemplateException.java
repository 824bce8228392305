/*
 * Unchecked exception carrying an optional reason message; callers need not declare it.
 */
package jp.co.pellarex.util;

public class BadFormatTemplateException extends RuntimeException {

	public BadFormatTemplateException() {
		super();
	}

	public BadFormatTemplateException( String reason ) {
		super(reason);
	}
}
