/*
 * Thin static wrappers that hand HTML escaping of strings and single characters to HtmlHelper,
 * giving the imode classes one local entry point.
 */
package jp.co.pellarex.xgate.imode;

import jp.co.pellarex.mail.HtmlHelper;

/**
 * HTMLヘルパーユーティリティ
 *
 */
public class CHtmlHelper {
    /**
     * HTMLエンコードする。
     * @param line
     */
    public static String escapeText( String line ) {
        return HtmlHelper.escapeText(line);
    }

    /**
     * HTMLエンコードする。
     * @param ch
     */
    public static String escapeChar( char ch ) {
       return HtmlHelper.escapeChar(ch);
    }
}
