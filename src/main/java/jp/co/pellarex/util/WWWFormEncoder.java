/*
 * Percent-encodes text for web form submission with URLEncoder, using MS932 bytes, and rethrows
 * the unsupported-charset checked exception as an unchecked one.
 */
package jp.co.pellarex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class WWWFormEncoder {

    private WWWFormEncoder() {
    }

    /**
     * Web フォームで使用可能な文字にエンコードします。
     * @param s 変換文字列
     * @return エンコード後の文字列
     */
    public static String encode(final String s) {
        try {
           return URLEncoder.encode(s, "MS932");
        } catch (final UnsupportedEncodingException e) {
           throw new RuntimeException();
        }
    }
}
