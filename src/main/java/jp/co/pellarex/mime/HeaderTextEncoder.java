/*
 * Turns header text into MIME B encoded-words in a given Charset. simpleEncode wraps the whole
 * value in one word unless every char encodes to a single byte. encode keeps the "Name: " prefix
 * and returns Content-Type and Content-Disposition unchanged with CRLF. Otherwise it writes the
 * leading one-byte chars as plain text, then splits the rest into encoded-words, one per
 * CRLF-ended line, with each later line starting with a space.
 */
package jp.co.pellarex.mime;

import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.StringUtil;

public class HeaderTextEncoder {
    public HeaderTextEncoder() {
    }

    public String simpleEncode(String basetext, Charset charset) {
        try {
            String encoding = charset.getJavaEncoding();

            byte[] bytes = StringUtil.getBytes(basetext, encoding);

            // Any char that takes more than one byte in this encoding makes the byte count exceed
            // the char count, which selects the encoded form.
            if(bytes.length == basetext.length()) { // ASCIIだけで構成
                return basetext;
            } else {
                return new StringBuffer("=?").append(charset).append("?B?").append(Base64.encode(bytes)).append("?=").toString();
            }
        } catch(UnsupportedEncodingException uee) {
            Logger.warn(uee);
            // Returns null when the Java encoding is not supported.
            return null;
        }
    }


    ////////////////////////////////////////////////////////////////
    //
    // ヘッダを行ごとのencoded-wordに分けてエンコード
    //
    ////////////////////////////////////////////////////////////////
    public String encode(String basetext, Charset charset) {
        basetext = basetext.trim();

        String tag_name = "";

        // Only the first ": " splits off the name. Without one, tag_name stays empty and the whole
        // text is encoded.
        int pos = basetext.indexOf(": ");
        if(pos != -1) {
            tag_name = basetext.substring(0, pos + 2);

            if(tag_name.equalsIgnoreCase("content-type: ")) {
                basetext = new StringBuffer(basetext).append("\r\n").toString();
                return basetext;
            }

            // Content-Dispositionの場合のエンコードはない
            if(tag_name.equalsIgnoreCase("content-disposition: ")) {
                basetext = new StringBuffer(basetext).append("\r\n").toString();
                return basetext;
            }

            basetext = basetext.substring(tag_name.length());
        }

        StringBuffer result = new StringBuffer();

        String java_encoding = charset.getJavaEncoding();
        StringCharacterIterator iterator = new StringCharacterIterator(basetext);

        // まずは先頭の英文部分の検出
        String body = new String();
        char ch;
        int counter = 0;

        // Stops at the first char that encodes to more than one byte, or returns null if encoding
        // fails. ch is left on that char, so the second loop starts with it.
        for(ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next()) {
            char[] ch_code = { ch };
            try {
                String s = new String(ch_code);
                byte[] bytes = StringUtil.getBytes(s, java_encoding);
                if(bytes.length > 1) {  // 2byte以上の文字が出たらここで終わり
                    break;
                }
            } catch(Exception e) {
                return null;
            }
            body = new StringBuffer(body).append(ch).toString();
        }
        if(body.length() > 0) {         // 英語部分が有る
            result.append(new StringBuffer(body).append("\r\n").toString());
            // counter counts the lines written. Once it is above zero, later words get a leading
            // space and the full 60-char limit.
            counter++;
        }

        String encode_header = new StringBuffer("=?").append(charset.toString()).append("?B?").toString();
        
        if(java_encoding == null) {
            return null;
        }
        // 残りの英語以外の部分を処理
        body = "";
        for(;;) {
            // Ends at once if the first loop used up all the text, so an all one-byte value
            // produces no encoded-word.
            if(ch == CharacterIterator.DONE && body.length() == 0) {
                break;
            }
            if(ch != CharacterIterator.DONE) {
                body = new StringBuffer(body).append(ch).toString();
            }

            String result_string = "";
            try {
                // The whole pending body is re-encoded after each char, so each word holds only
                // its own chars and can be decoded on its own.
                byte[] bytes = StringUtil.getBytes(body, java_encoding);
                result_string = new StringBuffer(encode_header).append(Base64.encode(bytes)).append("?=").toString();
            } catch(UnsupportedEncodingException e) {
                return null;
            }
            int len = 60;
            if(counter == 0) {
                // The first line shares its space with the tag. With "Subject: " (9 chars), the
                // limit there is 51.
                len -= tag_name.length();
            }
            // The char that pushed the word past the limit stays in it, so a written word can be
            // longer than len.
            if(result_string.length() > len || ch == CharacterIterator.DONE) {
                if(counter > 0) {
                    result.append(new StringBuffer(" ").append(result_string).append("\r\n").toString());
                } else {
                    result.append(new StringBuffer(result_string).append("\r\n").toString());
                }
                counter++;
                body = "";
                if(ch == CharacterIterator.DONE) {
                    break;
                }
            }
            ch = iterator.next();
        }
        return new StringBuffer(tag_name).append(result.toString()).toString();
    }

    /**
     * Encodes a sample Subject line with Charset.ISO_2022_JP and prints the result.
     */
    public static void main(String args[]) {

        String s = "Subject: aa感じのテストあああああああああああああいいいいいいいいいいいいいい";
        HeaderTextEncoder encoder = new HeaderTextEncoder();
        System.out.println(encoder.encode(s, Charset.ISO_2022_JP));
    }
}
