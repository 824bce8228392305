/*
 * Turns plain text into compact HTML in which mail addresses, phone numbers and URLs can become
 * links, while other characters are HTML-escaped. The formatting pass inherited from AnchorFormat
 * is tailored by overriding its hooks; each link hook first checks a class-wide switch and falls
 * back to escaped plain text when that switch is off. The switches are static, so one setter call
 * changes the output of every instance.
 */
package jp.co.pellarex.xgate.imode;

import jp.co.pellarex.net.URLString;
import jp.co.pellarex.text.AnchorFormat;

/**
 * <TT>ＣhtmlAnchorFormat</TT>
 */
public class CHtmlAnchorFormat extends AnchorFormat {
    /**
     * All three switches start off, so by default no links are produced.
     */
    static boolean _bAnchor = false;
    static boolean _bAnchorMailAddress = false;
    static boolean _bAnchorPhone = false;

    public static void setAnchorURL( boolean flag )  {
        _bAnchor = flag;
    }

    public static void setAnchorMailAddress( boolean flag )  {
        _bAnchorMailAddress = flag;
    }

    public static void setAnchorPhone( boolean flag ) {
        _bAnchorPhone = flag;
    }

    public CHtmlAnchorFormat( String text ) {
        super(text);
    }

    protected String formatMailAddress( String mailaddress ) {
        if( !_bAnchorMailAddress ) {
            return CHtmlHelper.escapeText(mailaddress);
        }
        // The link target is a %%servlet%% URL with cmd=SME, the ##uid## and ##subno## markers
        // kept literal, and the address as toAddress; the visible text is the escaped address.
        return new StringBuffer()
            .append("<A HREF=\"")
            .append(
              new URLString("%%servlet%%")
                .add("cmd","SME")
                .add("uid","##uid##")
                .add("subno","##subno##")
                .add("toAddress",mailaddress)
                .toString()
            )
            .append("\">")
            .append(CHtmlHelper.escapeText(mailaddress))
            .append("</A>")
            .toString();
    }

    protected String formatPhoneNumber( String phoneNumber ) {
        if( !_bAnchorPhone ) {
            return CHtmlHelper.escapeText(phoneNumber);
        }
        // 番号を半角数字と半角「-」に変更する。
        StringBuffer sb = new StringBuffer();
        // Fullwidth digits map to ASCII by their offset from '０', and both '－' and '‐' become '-';
        // for example '０３－１２３４' gives 03-1234.
        for( int i = 0; i < phoneNumber.length(); ++i ) {
            char ch = phoneNumber.charAt(i);
            if( '０' <= ch && ch <= '９' ) {
                char value = (char)(ch - '０');
                char dest = (char)('0' + value);
                // Appending the int value writes its decimal form, which is the single ASCII digit
                // because value is 0 to 9.
                sb.append((int)value);
            } else if( ch=='－' || ch=='‐' ) {
                sb.append('-');
            } else {
                sb.append(ch);
            }
        }
        String linkNumber = sb.toString();
        // 全角か半角カッコを除く。
        linkNumber = linkNumber.replaceAll("\\(","");
        linkNumber = linkNumber.replaceAll("\\)","");
        linkNumber = linkNumber.replaceAll("（","");
        linkNumber = linkNumber.replaceAll("）","");
        return new StringBuffer()
            .append("<A HREF=\"tel:").append(linkNumber).append("\">")
            .append(CHtmlHelper.escapeText(phoneNumber))
            .append("</A>")
            .toString();
    }

    protected String formatURL( String url ) {
        if( !_bAnchor ) {
            return CHtmlHelper.escapeText(url);
        }
        if( url.length()>255 ) {
            return url;
        }
        // Schemes that isLinkableScheme rejects stay escaped plain text.
        if( !isLinkableScheme(url) ) {
            return CHtmlHelper.escapeText(url);
        }
        return  new StringBuffer()
                    .append("<A HREF=\"")
                    .append(url)
                    .append("\">")
                    .append(CHtmlHelper.escapeText(url))
                    .append("</A>")
                    .toString();
    }

    /**
     * Characters outside any link are escaped one at a time through CHtmlHelper.
     */
    protected String formatChar( char ch ) {
        return CHtmlHelper.escapeChar(ch);
    }

    /**
     * Command-line check that formats the first argument, or a built-in sample, and prints the
     * result in single quotes. No switch is set here, so addresses come out as escaped text, not
     * links.
     */
    public static void main( String[] arg ) {
        String text = "当時は user@one.example, user@two.example, user@example";

        if( arg.length>0 ) {
            text = arg[0];
        }
        AnchorFormat fmt = new CHtmlAnchorFormat(text);
        System.out.println("\'"+fmt.format()+"\'");
    }


    /**
     * '.', '-' and '_' are never treated as invalid in an address's local part; every other
     * character gets the base class's verdict.
     */
    protected boolean isInvalidLocalAddressChar( char ch, String addressSpecial ) {
        if( ch=='.' || ch=='-' || ch=='_' ) {
            return false;
        }

        return super.isInvalidLocalAddressChar(ch,addressSpecial);
    }
}
