/*
 * Encrypts and decrypts strings with a password. Each call derives a fresh PBEWithMD5AndTripleDES
 * cipher from the password, the fixed salt and the iteration count, then converts between UTF-8
 * text and hex through HexEncoder. Nothing is kept between calls.
 */
package jp.co.pellarex.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

// ****************************************************************************
// **
// ** PbeCipherEx
// **
// ** パスワードベースの DES3 暗号（JDK の PBEWithMD5AndTripleDES）
// ** 平文は UTF-8、暗号文は16進文字列（ファイル名・URL に使える）
// ****************************************************************************
class PbeCipherEx {

	static final String ALGORITHM = "PBEWithMD5AndTripleDES";
	/**
	 * Salt and iteration count are part of key derivation, so decryption works only with the same
	 * values that encrypted the data.
	 */
	static final byte[] SALT = new byte[] {
		(byte)0x3a, (byte)0x91, (byte)0x5c, (byte)0xe7,
		(byte)0x08, (byte)0xb4, (byte)0x6f, (byte)0x22 };
	static final int ITERATIONS = 1000;

	private Cipher getCipher(int opmode, String password)
							throws GeneralSecurityException {
		// 非ASCIIのパスワードも使えるよう、UTF-8 バイト列の16進文字列を鍵の元にする
		char[] pass;
		try {
			// For example, password "ab" becomes the key characters "6162", so every password
			// reaches PBEKeySpec as ASCII.
			pass = HexEncoder.encodeBytes(password.getBytes("UTF-8")).toCharArray();
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e.toString());
		}
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(opmode, factory.generateSecret(new PBEKeySpec(pass)),
					new PBEParameterSpec(SALT, ITERATIONS));
		return cipher;
	}

	//****************************************************************************
	//**		暗号化（空文字列は空文字列のまま）
	//****************************************************************************
	String encrypt(String password, String text)
							throws GeneralSecurityException {
		// Empty text bypasses the cipher, and decrypt does the same, so "" round-trips as "".
		if (text.length() == 0) {
			return "";
		}
		try {
			return HexEncoder.encodeBytes(
				getCipher(Cipher.ENCRYPT_MODE, password).doFinal(text.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException ex) {
			throw new GeneralSecurityException(ex.toString());
		}
	}

	//****************************************************************************
	//**		復号化
	//****************************************************************************
	String decrypt(String password, String cipherText)
							throws GeneralSecurityException {
		if (cipherText.length() == 0) {
			return "";
		}
		try {
			// Reverses encrypt: decode the hex, decrypt, then read the bytes as UTF-8.
			return new String(getCipher(Cipher.DECRYPT_MODE, password)
				.doFinal(HexEncoder.decodeBytes(cipherText)), "UTF-8");
		}
		catch (GeneralSecurityException ex) {
			throw ex;
		}
		catch (Exception ex) {
			// 16進デコード時の例外などを DecryptException に変換する
			throw new DecryptException(ex);
		}
	}
}
