/*
 * Signals IMAP errors as an IOException, so callers that already catch IOException also catch it.
 */
package jp.co.pellarex.net.imap;

import java.io.IOException;

public class ImapException extends IOException {
	public ImapException() {
		super();
	}
	public ImapException(String s) {
		super(s);
	}
}
