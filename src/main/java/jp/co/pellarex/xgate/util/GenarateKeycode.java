/*
 * Command-line helper that encrypts its first argument with its second through CipherHelper and
 * prints the result after a fixed scheme prefix.
 */
package jp.co.pellarex.xgate.util;

import java.security.GeneralSecurityException;

import jp.co.pellarex.util.CipherHelper;

public class GenarateKeycode
{
    public static void main(String[] args) {
    	// Fewer than two arguments print the usage and exit with status 1; any extra arguments are
    	// ignored.
    	if (args.length < 2) {
    		System.out.println("Parameter error.");
    		System.out.println("usgae: java -jar xgate.jar jp.co.pellarex.xgate.util.GenarateKeycode [password] [keycode]");
    		System.exit(1);
    	}

    	try {
    		System.out.println(
                    "Code:{pbedes3}"
                    + CipherHelper.encrypt(args[0], args[1], 1));
    	} catch (GeneralSecurityException e) {
    		e.printStackTrace();
    	}
    	// Status 0 is returned even when a GeneralSecurityException was printed.
    	System.exit(0);
    }
}
