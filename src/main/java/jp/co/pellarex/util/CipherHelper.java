/*
 * Picks between two shared cipher objects, one for Triple-DES and one for the PBE variant, to
 * encrypt and decrypt strings. The prefixed forms tag ciphertext with "{des3}" or "{pbedes3}" so
 * that decryptWithPrefix can route it back without being told the algorithm. The cipher objects
 * are static and shared by every caller, and each public method except main is synchronized on the
 * class, so only one encrypt or decrypt runs at a time.
 */
package jp.co.pellarex.util;

import java.security.GeneralSecurityException;

//****************************************************************************
//**
//** CipherHelper
//**
//**		暗号アルゴリズムを切り替えて暗号化・復号化するヘルパー
//**
//**
//****************************************************************************

public final class CipherHelper {
	//--------------------------------------------------
	// Constants
	//--------------------------------------------------
	public static final int DES3 = 0;
    /**
     * Any algorithm value other than DES3 takes the PBE branch in the methods below, not only this
     * exact value.
     */
    public static final int PBEDES3 = 1;	// password base encrypt des3

	//--------------------------------------------------
	// Privates
	//--------------------------------------------------
	private CipherHelper() {}

	//--------------------------------------------------
	// Member Variables
	//--------------------------------------------------
	private static PbeCipherEx _pbeCipher = new PbeCipherEx();
	/**
	 * Both cipher objects are created once when the class loads and reused for every call through
	 * the synchronized methods.
	 */
	private static Des3CipherEx _des3Cipher = new Des3CipherEx();
	
	//****************************************************************************
	//**		encrypt(static)
	//****************************************************************************
	public static synchronized String encrypt(String passphrase,
										String text, int algorithm )
										throws GeneralSecurityException {
		if ( algorithm == DES3 ) {
			return _des3Cipher.encrypt( passphrase, text );
		}
		else {
			return _pbeCipher.encrypt(passphrase, text);
		}
	}

	//****************************************************************************
	//**		encryptWithPrefix(static)
	//****************************************************************************
	public static synchronized String encryptWithPrefix( String passphrase,
														 String text, int algorithm )
														 throws GeneralSecurityException {
		if ( algorithm == DES3 ) {
			String result = _des3Cipher.encrypt( passphrase, text );
			// An empty ciphertext is returned as "" with no prefix, so a prefix is never returned
			// on its own.
			if ( result.length() == 0 ) {
				return "";
			}
			
			return new StringBuffer("{des3}").append(result).toString();
        }
		else {
			String result = _pbeCipher.encrypt(passphrase, text);
			if ( result.length() == 0 ) {
				return "";
			}
			
			return new StringBuffer("{pbedes3}").append(result).toString();
        }
	}

	//****************************************************************************
	//**		decrypt(static)
	//****************************************************************************
	public static synchronized String decrypt( String passphrase,
											 String encText, int algorithm )
											 throws GeneralSecurityException, DecryptException {
		if ( algorithm == DES3 ) {
			return _des3Cipher.decrypt ( passphrase, encText );
        }
		else {
			return _pbeCipher.decrypt(passphrase, encText);
		}
	}
	//****************************************************************************
	//**		decryptWithPrefix(static)
	//****************************************************************************
	public static synchronized String decryptWithPrefix( String passphrase,
														 String encText )
														 throws GeneralSecurityException, DecryptException {
		// The prefix must start at index 0; text with leading whitespace falls through to the
		// plain branch unchanged.
		if ( encText.startsWith("{des3}")) {
			encText = encText.trim();
			// The trailing trim removes the zero bytes Des3CipherEx pads plaintext with, since
			// String.trim drops characters at or below a space; for "abc" the decrypted "abc"
			// followed by five NUL characters becomes "abc".
			return _des3Cipher.decrypt(passphrase,
							encText.substring("{des3}".length())).trim();
        }
		else if ( encText.startsWith("{pbedes3}")) {
			return _pbeCipher.decrypt(passphrase,
									  encText.substring("{pbedes3}".length() ) );
        }
		else {
			// Text with neither prefix is taken as plaintext and returned as given, with no
			// decryption.
			return encText;			// assumed to be plain
		}
	}

	//****************************************************************************
	//**		decryptWithPrefix(static)
	//****************************************************************************
	public static synchronized String decryptWithPrefix( String passphrase,
														 String encText,
														 int defaultAlgorithm )
														 throws GeneralSecurityException {
		if ( encText.startsWith("{des3}")) {
			return _des3Cipher.decrypt(passphrase,
						encText.substring("{des3}".length())).trim();
        }
		else if ( encText.startsWith("{pbedes3}")) {
			return _pbeCipher.decrypt(passphrase,
					encText.substring("{pbedes3}".length() ) );
        }
		else {
			// Unprefixed text is decrypted with defaultAlgorithm instead of being returned as
			// plain, unlike the two-argument overload.
			return decrypt( passphrase, encText, defaultAlgorithm );
        }
	}

	//****************************************************************************
	//**		main
	//****************************************************************************
	public static void main(String[] args) {
		// Usage: E encrypts args[2] with passphrase args[1]; anything else decrypts args[2], with
		// PBE as the default.
		if (args.length < 3 ) {
			System.out.println("CipherHelper [E/D] passphrase text");
			return;
		}
		try {
            System.out.println(new StringBuffer(String.valueOf(args[0])).append(",").append(args[1]).append(",").append(args[2]).append(","));
			if ( args[0].equalsIgnoreCase("E")) {
				// Round-trips the text through the PBE form and prints both the tagged ciphertext
				// and the decrypted result.
				String encrypted =
					CipherHelper.encryptWithPrefix(args[1], args[2], CipherHelper.PBEDES3);
                System.out.println(new StringBuffer("[").append(encrypted).append("]"));
				System.out.println(new StringBuffer("(").append(CipherHelper.decryptWithPrefix(args[1], encrypted)).append(")"));
                // The DES3 form is computed twice, once to keep and once to print; both match
                // because Des3CipherEx uses a fixed IV, so equal inputs give equal output.
                encrypted = new StringBuffer("").append(
					CipherHelper.encryptWithPrefix(args[1], args[2], CipherHelper.DES3)).append("").toString();
                System.out.println(new StringBuffer("[").append(CipherHelper.encryptWithPrefix(args[1], args[2], CipherHelper.DES3)).append("]"));
				System.out.println(new StringBuffer("[").append(CipherHelper.decryptWithPrefix(args[1], encrypted)).append("]"));
			}
			else {
				// Decrypts args[2], honoring a prefix if present and otherwise treating it as PBE
				// ciphertext.
				System.out.println(new StringBuffer("[").append(
					CipherHelper.decryptWithPrefix(args[1], args[2], CipherHelper.PBEDES3)).append("]"));
			}
		}
		catch (GeneralSecurityException e)
		{
			e.printStackTrace();
		}
	}
}
