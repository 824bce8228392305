/*
 * Converts between strings and bytes in Japanese encodings, with its own ISO-2022-JP handling.
 * getBytes and toString choose a path by encoding name, ignoring case: JIS names go through
 * toJIS/fromJIS, the SJIS-style names through MS932, and any other name straight to the JDK. toJIS
 * encodes the text as MS932, then rewrites each byte or pair into JIS with escape sequences.
 * fromJIS follows those escapes and builds MS932 bytes that are decoded once at the end.
 */
package jp.co.pellarex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.co.pellarex.mime.Charset;

public class StringUtil {

    public static byte[] getBytes(String s,String encoding) throws UnsupportedEncodingException {
        if("JIS".equalsIgnoreCase(encoding) || "ISO-2022-JP".equalsIgnoreCase(encoding)) {
            return toJIS(s);
        } else if("AU-EZ-SJIS".equalsIgnoreCase(encoding) || "SJIS".equalsIgnoreCase(encoding)) {
            // Text passes through Charset.MS932.toDisplayabletString before encoding; toJIS does
            // the same, but the plain JDK branch does not.
            s = Charset.MS932.toDisplayabletString(s);
            return s.getBytes("MS932");
        } else if("AU-Email-SJIS".equalsIgnoreCase(encoding)) {
            s = Charset.MS932.toDisplayabletString(s);
            return toEmailSJIS(s);
        } else {
            return s.getBytes(encoding);
        }
    }

    public static String toString(byte[] bytes,String encoding) throws UnsupportedEncodingException {
        if("JIS".equalsIgnoreCase(encoding) || "ISO-2022-JP".equalsIgnoreCase(encoding)) {
            return fromJIS(bytes).toString();
        } else if("AU-EZ-SJIS".equalsIgnoreCase(encoding) || "SJIS".equalsIgnoreCase(encoding)) {
            return new String(bytes,"MS932");
        } else if("AU-Email-SJIS".equalsIgnoreCase(encoding)) {
            return fromEmailSJIS(bytes).toString();
        } else {
            return new String(bytes,encoding);
        }
    }

    // Converts one Shift_JIS double-byte character to JIS in place
    private static void sj2jis1(int[] c){
        // Example: 0x88 0x9F has low1 false, add0 -0xE0 and add1 -0x7E, giving (0x88<<1)-0xE0 =
        // 0x30 and 0x9F-0x7E = 0x21. A trail byte below 0x9F takes one more off, so the first
        // output byte becomes odd.
        boolean low1 = c[1]<0x9f;
        int add0 = (c[0]<0xA0) ? -0xe0:-0x160;
        add0 = add0 - (low1?1:0);
        int add1 = low1 ? ((c[1]>0x7f)?-0x20:-0x1f):-0x7e;
        c[0] = (c[0]<<1)+ add0;
        c[1] += add1;
    }

    private static byte[] toJIS(String s) {
        s = Charset.MS932.toDisplayabletString(s);
        ByteArrayInputStream is = null;
        ByteArrayOutputStream os = null;
        int KANJI = 1;
        int KANA = 2;
        int ANSI = 0;
        // kmode holds the current shift state, so an escape is written only when the kind of byte
        // changes.
        int kmode = ANSI;
        byte[] KANJI_IN = {0x1b,0x24,0x42};
        byte[] ANSI_IN  = {0x1b,0x28,0x42};
        byte[] KANA_IN  = {0x1b,0x28,0x49};
        int[] c = new int[2];
        int ci;
        try {
            is = new ByteArrayInputStream(s.getBytes("MS932"));
            os = new ByteArrayOutputStream();
            while((ci=is.read()) != -1){
                // Below 0x80 is ASCII; 0xA1-0xDF is one-byte kana written with the high bit
                // cleared (0xB1 becomes 0x31). Any other high byte is a lead byte, and its trail
                // byte is read in the branch below.
                if((ci&0x80) == 0){
                    if(kmode!=ANSI){
                        kmode=ANSI;
                        os.write(ANSI_IN);
                    }
                    os.write(ci);
                } else if(0xA1<=ci&&ci<=0xdf){
                    if(kmode!=KANA){
                        os.write(KANA_IN);
                        kmode=KANA;
                    }
                    os.write(ci-0x80);
                }else{
                    if(kmode!=KANJI){
                        os.write(KANJI_IN);
                        kmode=KANJI;
                    }
                    c[0]=ci;
                    c[1]=is.read();
                    sj2jis1(c);
                    os.write(c[0]);
                    os.write(c[1]);
                }
            }
            // The output always ends in ASCII mode, adding a last escape if the final character
            // was kana or kanji.
            if(kmode!=ANSI){
                os.write(ANSI_IN);
            }
            return os.toByteArray();
        }catch (IOException e) {
            Logger.warn(e);
            return null;
        }
    }

    // Converts one JIS double-byte character to Shift_JIS in place
    private static void jis2sj1(int[] c){
        // Reverse of sj2jis1: an even first byte adds 0x7E to the second, and an odd one adds 0x1F
        // or 0x20, stepping past 0x7F. Example: 0x30 0x21 gives 0x9F and (0x30+0xE1)>>1 = 0x88;
        // 0x21 0x21 gives 0x81 0x40.
        c[1] += (c[0]&1)==0?0x7e:(c[1]<0x60)?0x1f:0x20;
        c[0] = ((c[0]<0x5f)?(c[0]+0xe1):(c[0]+0x161))>>1;
    }


    private static byte[] toEmailSJIS(String s)  throws UnsupportedEncodingException{
        return s.getBytes("MS932");
    }

    private static StringBuffer fromJIS(byte[] buffer) {
        final int KANJI = 1;
        final int OTHER = 0;
        final int ASCII = 2;
        final int KANA = 3;
        // mode starts as OTHER, so bytes before the first escape are buffered and decoded by the
        // JDK charset, not copied as ASCII.
        int mode = OTHER;
        int ESC = 0x1b;
        int[] c = new int[2];
        int ci;
        try {
            ByteArrayInputStream is= new ByteArrayInputStream(buffer);
            ByteArrayOutputStream os=new ByteArrayOutputStream();
            ByteArrayOutputStream otherBuffer = new ByteArrayOutputStream();

            while((ci=is.read()) != -1) {
                if(ci==ESC){
                    // Bytes collected under an unknown escape are decoded by the JDK and appended
                    // as MS932 before the mode changes, so the output stays in one byte encoding.
                    if(mode == OTHER && otherBuffer.size() > 0) {
                        String s = new String(otherBuffer.toByteArray(),"ISO-2022-JP");
                        os.write(s.getBytes("MS932"));
                    }
                    // Both bytes after ESC are read at once; the third test accepts three
                    // different escapes, all handled as one-byte copy.
                    c[0] = is.read();
                    c[1] = is.read();
                    if(c[0] == 0x24 && c[1] == 0x42){
                        mode = KANJI;
                    }
                    else if(c[0] == 0x28 && c[1] == 0x49){
                        mode = KANA;
                    }
                    else if(c[0] == 0x28 && c[1] == 0x42||c[0] == 0x28 && c[1] == 0x4a||c[0] == 0x28 && c[1] == 0x48){
                        mode = ASCII;
                    }
                    else{
                        // Unknown escape sequence: keep the raw bytes for the JDK decoder
                        mode = OTHER;
                        otherBuffer.reset();
                        otherBuffer.write(new byte[]{(byte)ci,(byte)c[0],(byte)c[1]});
                    }
                }
                else {
                    switch(mode){
                        case KANJI:
                            c[0]=ci;
                            // Kanji mode takes two bytes per character and turns them into a
                            // Shift_JIS pair.
                            c[1]=is.read();
                            jis2sj1(c);
                            os.write(c[0]);
                            os.write(c[1]);
                            break;
                        case ASCII:
                            os.write(ci);
                            break;
                        case KANA:
                            // Undoes the kana step in toJIS: 0x31 becomes 0xB1.
                            os.write(ci+0x80);
                            break;
                        default:
                            otherBuffer.write(new byte[]{(byte)ci});
                    }
                }
            }
            // Flush for input that ends while still under an unknown escape.
            if(mode == OTHER && otherBuffer.size() > 0) {
                String s = new String(otherBuffer.toByteArray(),"ISO-2022-JP");
                os.write(s.getBytes("MS932"));
            }
            StringBuffer sb = new StringBuffer(os.toString("MS932"));
            return sb;
        } catch (Exception e) {
            // Any failure is logged as a warning and null is returned to the caller.
            Logger.warn(e);
            return null;
        }
    }

    private static StringBuffer fromEmailSJIS(byte[] buffer) throws UnsupportedEncodingException {
        String os = new String(buffer,"MS932");
        StringBuffer sb = new StringBuffer(os);
        return sb;
    }

    public static StringBuffer toZenkakuKatakana(String s) {
        // Each character found in hankaku is replaced by the one at the same index in zenkaku
        // (both hold 62 characters); others are copied. The result has the same length as s, and s
        // must not be null.
        StringBuffer sb = new StringBuffer(s.length());
        String hankaku = "\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\u3002\uff62\uff63\uff64\uff65\uff9e\uff9f\uff70";
        String zenkaku = "\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f3\u30a1\u30a3\u30a5\u30a7\u30a9\u30e3\u30e5\u30e7\u30c3\u3002\u300c\u300d\u3001\u30fb\u309b\u309c\u30fc";
        for(int n=0;n<s.length();n++) {
            char c = s.charAt(n);
            int pos = hankaku.indexOf(c);
            if(pos == -1) {
                sb.append(c);
            } else {
                sb.append(zenkaku.charAt(pos));
            }
        }
        return sb;
    }

    /**
     * Manual check: round-trips a sample through SJIS and ISO-2022-JP and times 10,000 decodes
     * here against 10,000 by the JDK.
     */
    public static void main(String[] args) {
        System.out.println("\uff71\uff72\uff73\uff74\uff75");
        class Dumper{
            void dump(byte[] bytes){
                for(int n=0;n<bytes.length;n++){
                    // Integer.toHexString sign-extends the byte, so values from 0x80 up print as
                    // ffffff80 and so on.
                    System.out.print(Integer.toHexString(bytes[n]) + ",");
                }
                System.out.println();
            }
        }
        Dumper dumper = new Dumper();
        try {
            String testStrint = "\uff71\uff72\uff73\uff74\uff75\u3042\u3044\u3046\u3048\u304aaa\u611f\u3058\uff76\uff77\u2460\u2461aaa\uff76\u2460\uff5e";
            byte[] bytes = StringUtil.getBytes(testStrint,"SJIS");
            System.out.println(StringUtil.toString(bytes,"SJIS"));

            System.out.println("-----");
            bytes = StringUtil.getBytes(testStrint,"ISO-2022-JP");
            long start = 0;
            start = System.currentTimeMillis();
            for(int n=0;n<10000;n++){
                String testString2 = StringUtil.toString(bytes,"ISO-2022-JP");
            }
            System.out.println("StringUtil="+(System.currentTimeMillis()-start));

            start = System.currentTimeMillis();
            for(int n=0;n<10000;n++){
                String testString2 = new String(bytes,"ISO-2022-JP");
            }
            System.out.println("Java="+(System.currentTimeMillis()-start));

            for(int n=0;n<bytes.length;n++){
                System.out.print(Integer.toHexString(bytes[n]) + ",");
            }
            System.out.println();
            System.out.println(StringUtil.toString(bytes,"ISO-2022-JP"));

            System.out.println("-----2");
            // Bytes from the JDK's own ISO-2022-JP encoder, to check that fromJIS also reads them.
            bytes = testStrint.getBytes("ISO-2022-JP");
            for(int n=0;n<bytes.length;n++){
                System.out.print(Integer.toHexString(bytes[n]) + ",");
            }
            System.out.println();
            System.out.println(StringUtil.toString(bytes,"ISO-2022-JP"));

            System.out.println(new String(bytes,"ISO-2022-jp"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("===");
    }
}
