/*
 * Checked exception for failed decryption; as a GeneralSecurityException subclass it is caught by
 * handlers for that type. The wrapping constructor keeps only ex.toString() as its message, not
 * the cause.
 */
package jp.co.pellarex.util;

import java.security.GeneralSecurityException;

// ****************************************************************************
// **
// ** DecryptException
// **
// ** 復号化時の例外
// ** ＃ 復号化に失敗した場合と GeneralSecurityException などの異常事態を含む
// ****************************************************************************

public class DecryptException extends GeneralSecurityException {

	public DecryptException() {
		super();
	}

	public DecryptException(Exception ex) {
		super( ex.toString() );
    }
}
