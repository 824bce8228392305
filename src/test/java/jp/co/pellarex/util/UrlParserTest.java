/*
 * Round-trip check: each sample word, from plain alphanumerics to underscores, backslashes, plus
 * signs and e-mail addresses, must come back unchanged when passed through UrlParser.encode and
 * then decode.
 */
package jp.co.pellarex.util;

import junit.framework.TestCase;

public class UrlParserTest extends TestCase {

    public UrlParserTest (String arg0) {
        super(arg0);
    }
    
    public void testEncode() {
        String[] words = {
            "aaaa", "1111", "\\aaa", "-aaa_", "-aaa__", "+aaa", "_+aaa-",
            "someone@mail.example", "a_user@corp.example"
        };
        for (int cnt = 0; cnt < words.length; cnt++) {
            String s = UrlParser.encode(words[cnt]);
            System.out.println(">>" + s);
            String d = UrlParser.decode(s);
            System.out.println(">>" + s + ">>" + d);

            assertEquals(words[cnt], d);
            System.out.println("pass");
            
        }
    }
}
