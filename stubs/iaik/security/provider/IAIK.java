// Stand-in for the commercial IAIK JCE provider (iaik.security.provider.IAIK):
// registers under the name "IAIK" and hands "DESede" on to the JDK's own SunJCE cipher.
// Only what jp.co.pellarex.util.Des3CipherEx uses.
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {

	public IAIK() {
		super("IAIK", 1.0, "stand-in for IAIK JCE: DESede by the JDK (SunJCE)");
		put("Cipher.DESede", "com.sun.crypto.provider.DESedeCipher");
	}
}
