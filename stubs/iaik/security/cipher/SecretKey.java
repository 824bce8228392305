// Stand-in for IAIK JCE's iaik.security.cipher.SecretKey, handing on to the JDK:
// a raw key (javax.crypto.spec.SecretKeySpec); a 16-byte DESede key (two-key triple DES)
// is widened to K1|K2|K1 as the JDK's DESede needs 24 bytes.
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends SecretKeySpec {

	public SecretKey(byte[] key, String algorithm) {
		super(widen(key, algorithm), algorithm);
	}

	private static byte[] widen(byte[] key, String algorithm) {
		if (key.length != 16 || !"DESede".equalsIgnoreCase(algorithm))
			return key;
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		return k;
	}
}
