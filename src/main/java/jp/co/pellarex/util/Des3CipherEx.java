/*
 * Encrypts and decrypts short strings with Triple-DES (DESede) in CBC mode with no padding,
 * through the IAIK provider, which is registered when the class loads. encrypt zero-pads the text
 * to whole 8-byte blocks, derives a 16-byte key from the password, encrypts with a fixed IV and
 * hex-encodes the result; decrypt reverses this and also accepts an older form of colon-separated
 * decimal byte values. Every call builds its own Cipher, and because the IV is fixed, the same
 * password and text always give the same ciphertext.
 */
package jp.co.pellarex.util;

import iaik.security.cipher.SecretKey;
import iaik.security.provider.IAIK;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

// ****************************************************************************
// **
// ** Des3CipherEx
// **
// ** CBCモードのDES3暗号
// **
// ****************************************************************************
class Des3CipherEx {

	//--------------------------------------------------
	// Constants
	//--------------------------------------------------
	final static byte cbc_iv[] = new byte[] {
		(byte)0xfe, (byte)0xdc, (byte)0xba, (byte)0x98,
		(byte)0x76, (byte)0x54, (byte)0x32, (byte)0x10 };
	
	//--------------------------------------------------
	// Privates
	//--------------------------------------------------
	private static boolean _isInitialized = false;
    final static String  DELIMITTER = "*" ;
    final static String  OLD_DELIMITTER = ":" ;

	static {
		// Runs once per class load, before any instance exists.
		init();
	}
	public Des3CipherEx() {
	}

	/**
	 * Guarded by a flag so repeated calls register the provider only once; position 2 puts IAIK
	 * ahead of all but the first installed provider.
	 */
	protected static void init() {
		if( !isInitialized() ) {
			Security.insertProviderAt( new IAIK(), 2 );
			setIsInitialized( true );
		}
	}

	/**
	 * Hands out a fresh copy of cbc_iv, so the cipher never receives the shared static array.
	 */
	byte[] getIv() {
		byte[] iv = new byte[ cbc_iv.length ];
		for ( int n = 0; n < cbc_iv.length ; n++ ) {
			iv[ n ] = cbc_iv[ n ];
		}
		return iv;
	}
	byte[] makePlainData( String text ) {
		// Always adds at least one byte of zeros: 5 chars give 8 bytes, 8 chars give 16, 0 chars
		// give 8. This keeps the length a multiple of 8, which the no-padding cipher requires.
		int buflen = ((text.length() / 8) + 1 ) * 8;
		byte[] plain_data = new byte[ buflen ];
		for ( int n = 0; n < buflen ; n++ ) {
			if ( n < text.length() ) {
				// Only the low 8 bits of each char are kept.
				plain_data[ n ] = (byte)text.charAt(n);
			}
			else {
				plain_data[ n ] = 0;		// ブロック長までゼロで埋める
			}
		}
		return plain_data;
	}
	/**
	 * Builds a 16-byte key: the low byte of each of the first 16 password chars XORed with 0x1e,
	 * and 0x1e for each missing position; chars past the 16th are ignored.
	 */
	byte[] makeKey( String keycode ) {
		byte[] key = new byte[16];
		for ( int n = 0; n < key.length ; n++ ) {
			if ( n < keycode.length() ) {
				key[ n ] = (byte)keycode.charAt(n);
				key[ n ]^= 0x1e;
			}
			else {
				key[n] = (byte)0x1e;
			}
		}
		return key;
	}
	//****************************************************************************
	//**
	//**		暗号化
	//**
	//****************************************************************************
	String encrypt(String  password,  String text)
							 throws GeneralSecurityException {

		// 暗号化前の平文用のブロックは、テキスト長に応じて変わるので都度都度作り直す
		byte[] plain_data = makePlainData( text ) ;

		// String type の password から、Byteキーを作成
		byte[] key = makeKey( password );

		return encryptAndEncode("DESede", "CBC", key, getIv(), plain_data);
	}


	//****************************************************************************
	//**
	//**		復号化
	//**
	//**		再入性
	//****************************************************************************
	String decrypt(String password,  String cipherText)
							 throws GeneralSecurityException {
		try {

			byte[] key = makeKey( password );
			byte[] result =
				decodeAndDecrypt("DESede", "CBC", key, getIv(), cipherText);
			// The zero padding from makePlainData stays in the decoded string for callers such as
			// CipherHelper to trim; the bytes are decoded with the platform default charset.
			return new String(result);
		}
		catch ( GeneralSecurityException ex ) {
			// Security errors pass through unchanged, DecryptException included; anything else,
			// such as a malformed number in old-format text, is wrapped below.
			throw ex;
		}
		catch (  Exception ex ) {
			//--------------------------------------------------
			// デコード時の例外などを DecryptException に変換する
			//--------------------------------------------------
			throw new DecryptException(ex);
		}
	}


	//****************************************************************************
	//**
	//**		スタティック(再入性)ヘルパー
	//**
	//**		暗号化してHex文字列化
	//****************************************************************************
	protected String encryptAndEncode(String algorithm,
									  String mode, byte[] key, byte[] iv,
									  byte[] plainData)
		throws GeneralSecurityException
	{
		byte[] cipherData = encrypt(algorithm, mode, key, iv, plainData);

		// 暗号データを Hex 文字列に変換する
		String result =
            HexEncoder.encodeBytes( cipherData );

		return result;
	}


	protected final byte[] decodeAndDecrypt(String algorithm,
											String mode, byte[] key, byte[] iv,
											String  cipherText)
		throws GeneralSecurityException
	{
		boolean isOldFormat = false;

        // Any ":" switches to the older format, in which each token is a signed decimal byte.
        if ( cipherText.indexOf( OLD_DELIMITTER ) != -1 ) isOldFormat = true ;

		byte[] cipherData ;

		if ( !isOldFormat ) {

			cipherData =
              HexEncoder.decodeBytes(cipherText ) ;

            byte[] result = decrypt(algorithm, mode, key, iv, cipherData);
			return result;

		}
        else {

            // 旧形式: ":" 区切りの10進バイト値
			String  delimitter =   OLD_DELIMITTER ;

			ByteArrayOutputStream out = new  ByteArrayOutputStream() ;

			StringTokenizer tokenizer = new StringTokenizer ( cipherText,  delimitter ) ;

			while ( tokenizer.hasMoreTokens () ) {

				String  tok = tokenizer.nextToken () ;

				// new Byte accepts -128 to 127; anything else throws NumberFormatException, which
				// decrypt turns into DecryptException. Example: "12:-3:100" yields bytes 12, -3
				// and 100.
				Byte  by = new Byte (tok) ;

				byte[] buf1 = new  byte[1];

				buf1[0]=by.byteValue () ;

				out.write( buf1, 0 ,1 );

			}

			cipherData = out.toByteArray () ;

			byte[] result = decrypt(algorithm, mode, key, iv, cipherData);

			return result;

        }

	}

	//****************************************************************************
	//**
	//**		スタティック(再入性)ヘルパー
	//**
	//**		暗号化・復号化
	//****************************************************************************
	protected static byte[] exec( int opmode,
		                          String algorithm, String mode,
							      byte[] key, byte[] iv,
								  byte[] data )
		throws GeneralSecurityException  {
		// NoPadding makes doFinal reject input whose length is not a multiple of 8; each call
		// creates its own Cipher rather than sharing one.
		Cipher des = Cipher.getInstance(algorithm + "/" + mode + "/" +
							"NoPadding",
							"IAIK");
		// The key is always wrapped as DESede, whatever algorithm name is passed.
		Key algoKey =  new SecretKey(key, "DESede");
		AlgorithmParameterSpec param = new IvParameterSpec(iv);
		des.init(opmode, algoKey, param);

		return des.doFinal(data);
	}

	protected static byte[] encrypt(String algorithm, String mode,
									byte[] key, byte[] iv,
									byte[] plainData)
		throws GeneralSecurityException {

		return exec(Cipher.ENCRYPT_MODE, algorithm, mode, key, iv, plainData);
	}
	protected static byte[] decrypt(String algorithm, String mode,
									byte[] key, byte[] iv,
									byte[] cipherData)
		throws GeneralSecurityException {
		return exec(Cipher.DECRYPT_MODE, algorithm, mode, key, iv, cipherData);
	}

	//--------------------------------------------------
	// アクセサ
	//--------------------------------------------------
	private static void setIsInitialized(boolean isInitialized) {
		_isInitialized = isInitialized;
	}
	protected static boolean isInitialized() {
		return _isInitialized;
	}

    //****************************************************************************
    //**
    //**		main()
    //**
    //****************************************************************************
    public static void main(String[] args) {

        // Sample password and text pairs, encrypted one by one and printed.
        String[] passwords =
        { "password1", "password2",  "PASSWORD1","Password4"   };

        String[] texts =
        { "text1", "text2", "TEXT1", "Text4aaaaa" };


        String result;

        Des3CipherEx cipher = new Des3CipherEx();

        for ( int n = 0; n < passwords.length; n++ ) {
            try {
                result =
                  cipher.encrypt(  passwords[n], texts[n]);
                System.out.println(new StringBuffer(String.valueOf(passwords[n])).append(",").append(texts[n]).append(",").append(result).append("."));

            }
            catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }

    }
}
