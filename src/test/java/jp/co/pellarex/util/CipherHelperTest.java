package jp.co.pellarex.util;

import java.io.File;

import jp.co.pellarex.xgate.XGateTestCase;
import junit.framework.TestCase;

/** CipherHelper: the {des3} and {pbedes3} ciphers of stored passwords, and its command line. */
public class CipherHelperTest extends TestCase {

	/** "CipherHelper E" shows both ciphers' round trips; "D" takes prefixed text, and bare text as {pbedes3}. */
	public void testCommandLine() throws Exception {
		String out = cipher(new String[] { "E", "secret", "mail-pass" });
		// (?s) lets .* span lines; the bracketed prefixed hex is taken from the output.
		String pbe = out.replaceAll("(?s).*\\[(\\{pbedes3\\}[0-9a-f]+)\\].*", "$1");
		String des3 = out.replaceAll("(?s).*\\[(\\{des3\\}[0-9a-f]+)\\].*", "$1");
		assertTrue(out, out.indexOf("(mail-pass)") > 0 && out.indexOf("[mail-pass]") > 0);
		assertTrue(out, cipher(new String[] { "D", "secret", pbe }).endsWith("[mail-pass]\n"));
		assertTrue(cipher(new String[] { "D", "secret", des3 }).endsWith("[mail-pass]\n"));
		// 9 is the length of {pbedes3}: bare hex is read as {pbedes3}.
		assertTrue(cipher(new String[] { "D", "secret", pbe.substring(9) }).endsWith("[mail-pass]\n"));
	}

	/** {pbedes3} keeps Japanese text; plain (unprefixed) stored text is taken as it is; a wrong passphrase fails. */
	public void testPbedes3() throws Exception {
		String enc = CipherHelper.encryptWithPrefix("合言葉", "メールの暗証", CipherHelper.PBEDES3);
		assertTrue(enc, enc.matches("\\{pbedes3\\}[0-9a-f]+"));
		assertEquals("メールの暗証", CipherHelper.decryptWithPrefix("合言葉", enc));
		// Unprefixed text is returned as stored.
		assertEquals("plain", CipherHelper.decryptWithPrefix("合言葉", "plain"));
		try {
			// A wrong passphrase throws instead of returning garbage.
			CipherHelper.decryptWithPrefix("違う", enc);
			fail();
		} catch (java.security.GeneralSecurityException e) {
		}
	}

	private static String cipher(String[] args) throws Exception {
		// Runs the class's main in a separate JVM to capture its output.
		return XGateTestCase.java(new File("."), "jp.co.pellarex.util.CipherHelper", args);
	}
}
