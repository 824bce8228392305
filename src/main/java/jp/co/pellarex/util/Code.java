/*
 * Converts between Java Unicode strings and "raw" strings in which each char holds one byte (0x00
 * to 0xFF), using ISO-8859-1 as the carrier because it maps every byte value to the char of the
 * same number and back without loss. toRawString and convFromUnicode encode text with a named
 * charset and wrap the bytes this way; toUnicode reverses it, falling back to the JDK's
 * JISAutoDetect decoder when no charset is named; conv chains both. The String-name toUnicode,
 * convFromUnicode and conv log failures and return their input, while the byte-array toUnicode
 * returns null. It also checks strings for non-ASCII and control characters.
 */
package jp.co.pellarex.util;

import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import jp.co.pellarex.mime.Charset;

//********************************************************
//**
//**    Code
//**
//**     文字コード変換
//**
//********************************************************
public class Code {

    /**
     * "8859_1" is Java's alias for ISO-8859-1; bytes round-trip through it intact, e.g. byte 0xE3
     * becomes char U+00E3 and back.
     */
    private static final String ENCODING_RAW = "8859_1";

    public static String toUnicode( String str ) {
        // An empty charset name selects automatic detection in the two-argument overload.
        return toUnicode( str, "" );
    }

    public static final String toRawString( String text, String encoding )
    throws UnsupportedEncodingException {
        return new String(text.getBytes( encoding ), ENCODING_RAW );
    }

    public static final String toRawString( byte bytes[] ) {
        try {
            return new String(bytes, ENCODING_RAW );
        }
        catch( UnsupportedEncodingException ex ) {
            // ISO-8859-1 is a charset every Java platform must support, so this wrap only
            // satisfies the checked exception.
            throw new RuntimeException( ex.getMessage() );
        }
    }

    public static final byte[] getRawBytes(String text) {
        try {
            return text.getBytes( ENCODING_RAW );
        } catch ( UnsupportedEncodingException ex ) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public static final String toRawString( String text, Charset charset )
    throws UnsupportedEncodingException {
        return toRawString( text, charset.getJavaEncoding() );
    }

    // Rawな文字列をUnicodeな文字列に変換
    public static String toUnicode( String str, Charset charset )
                                          throws UnsupportedEncodingException {
        // 不正な引数
        if( str == null ) return str;

        // 文字列が空または無意味
        if( str.length() == 0 ) return str;

        // Unlike the overload taking a charset name, a bad encoding here is thrown to the caller
        // rather than logged and swallowed.
        String encoding = charset.getJavaEncoding();
        return new String( str.getBytes(ENCODING_RAW), encoding);
    }

    // Rawな文字列をUnicodeな文字列に変換
    public static String toUnicode( String str, String sourceCharCode ) {
        try {
            // 不正な引数
            if( str == null ) return str;

            // 文字列が空または無意味
            if( str.length() == 0 ) return str;

            // 文字コードの自動判断に任せる
            if( sourceCharCode == null || sourceCharCode.length() == 0 ) {
                // JISAutoDetect is a JDK decoder that guesses among the Japanese encodings from
                // the bytes themselves.
                return new String( str.getBytes( ENCODING_RAW ), "JISAutoDetect" );
            }
            else {
                return new String( str.getBytes( ENCODING_RAW ), sourceCharCode );
            }
        }
        catch( Exception ex ) {
            Logger.warn( ex );
            // On any failure, including an unknown charset name, the raw input comes back
            // unchanged.
            return str;
        }
    }


    // Rawなバイト配列をUnicodeな文字列に変換
    public static String toUnicode( byte[] data, int start, int length, String sourceCharCode ) {
        try {
            // 文字コードの自動判断に任せる
            if( sourceCharCode == null || sourceCharCode.length() == 0 ) {
                return new String( data, start, length, "JISAutoDetect" );
            }
            else {
                return new String( data, start, length, sourceCharCode );
            }
        }
        catch( Exception ex ) {
            Logger.warn( ex );
            // This overload returns null on failure, unlike the String overloads, so callers must
            // check for it.
            return null;
        }
    }

    // Unicodeな文字列を指定文字コードに変換
    public static String convFromUnicode( String str, String destCharCode ) {
        try {
            // The result is raw: one char per encoded byte, ready to be written out as bytes
            // through ISO-8859-1.
            return new String( str.getBytes( destCharCode ), ENCODING_RAW );
        }
        catch( Exception ex ) {
            Logger.warn( ex );
            return str;
        }
    }

    // 文字列を任意の文字コードに変換する。
    public static String conv( String str, String sourceCharCode, String destCharCode ) {
        try {
            // java内処理はUnicode 前提、Rawな文字列を引数に受け取った場合は、
            // 生バイトの上位バイトが0である前提で変換処理
            String strUnicode = new String( str.getBytes( ENCODING_RAW ), sourceCharCode );
            // For example, a raw EUC-JP string is decoded to Unicode with sourceCharCode and
            // re-encoded with destCharCode, still as one char per byte.
            return new String( strUnicode.getBytes( destCharCode ), ENCODING_RAW );
        } catch ( Exception ex ) {
            Logger.warn( ex );
            return str;
        }
    }

    // 文字列の文字コードを表示
    public static void printCharCode( String text ) {
        System.out.println( "--- by printCharCode ---" );
        for( int n = 0; n < text.length(); n++ ) {
            // Prints each char beside its UTF-16 code unit in hex.
            int hex = text.charAt(n);

            System.out.println( new StringBuffer(String.valueOf(text.charAt(n))).append(" :[").append(Integer.toHexString(hex)).append("]"));
        }
    }

    //****************************************************************************
    //**		isAscii
    //****************************************************************************
    public static boolean isAscii( String text ) {

        for( int n = 0; n < text.length(); n++ ) {
            char c = text.charAt(n);
            // Stops at the first char above 0x80; an empty string counts as ASCII.
            if( c > 0x80 ) {
                return false;
            }
        }
        return true;
    }

    //****************************************************************************
    //**		haveControlCode
    //****************************************************************************
    public static boolean haveControlCode( String text ) {

        StringCharacterIterator it = new StringCharacterIterator( text );
        // An empty string yields DONE at once, so it has no control codes; tab, CR and LF are
        // below 0x20 and do count.
        for( char c = it.first(); c != CharacterIterator.DONE; c = it.next() ) {
            if( c < 0x20 ) {
                return true;
            }
        }
        return false;
    }

}
