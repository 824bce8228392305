/*
 * Decodes the MIME encoded-words (=?charset?method?text?=) in a header value and keeps the text
 * between them as it is. decode cuts each word out by finding its '?' marks and passes it to
 * decodeEncoding, which applies Q or B decoding and turns the bytes into a String with the Java
 * encoding of the named Charset.
 */
package jp.co.pellarex.mime;

import jp.co.pellarex.util.StringUtil;

public class HeaderTextDecoder {
    public HeaderTextDecoder() {
    }

    public String decode(String basetext) {
        if(basetext == null) {
            return null;
        }

        String text = basetext;
        int start = -1;
        String result = new String();
        
        // Each pass handles one word. The text before the word goes into result, the decoded word
        // follows it, and text becomes the part after the word. For "Hi =?cs?Q?x?= yo", start is 3
        // and the fourth '?' is at 11, so end is 13. The word is "=?cs?Q?x?=", and " yo" is left
        // for the next pass.
        while((start = text.indexOf("=?")) != -1) {
            int end = start;

            int cnt = 0;
            for(cnt = 0; cnt < 4; cnt++) {
                end = text.indexOf("?", end + 1);
                if(end == -1) {
                    break;
                }
            }
            // If fewer than four '?' follow "=?", the rest of the text, including this word, is
            // appended without decoding.
            if(end == -1) {
                break;
            }

            end += 2;                           // とりあえず?=を含める

            // If the final '?' is the last character, there is no room for "?=", and the whole
            // original input is returned undecoded.
            if(end > text.length()) {
                return basetext;
            }

            String code = decodeEncoding(text.substring(start, end));

            String head = new String();
            if(start != 0) {
                head = text.substring(0, start);
            }
            
            String foot = new String();
            if(end < text.length()) {
                foot = text.substring(end, text.length());
            }
            result = new StringBuffer(result).append(head).append(code).toString();

            text = foot;
        }
        if(text.length() > 0) {
                result = new StringBuffer(result).append(text).toString();
            }
        return result;
    }

     ////////////////////////////////////////////////////////////////
    //
    // 実際のデコード部分
    //
    ////////////////////////////////////////////////////////////////
    private String decodeEncoding(String basetext) {
        try {
            String text = basetext.substring(2, basetext.length() - 2); // =?と?=を抜く

            int charset_end = text.indexOf("?");
            if(charset_end == -1) {
                return basetext;
            }

            Charset charset = Charset.valueOf(text.substring(0, charset_end));

            char encoding_method = text.charAt(charset_end + 1);
            // Skips the '?', the method letter and the next '?', which is not checked. For
            // "cs?Q?x", charset_end is 2 and code_text is "x".
            String code_text = text.substring(charset_end + 3, text.length());

            byte[] code = (byte[])null;
            switch(encoding_method) {
            case 'Q':
            case 'q':
                code = QuotedPrintable.decodeString(code_text);
                break;
            case 'B':
            case 'b':
                code = Base64.decodeLine(code_text);
                break;
            default:
                return basetext;
            }
            
            String char_encoding = charset.getJavaEncoding();
            
            return StringUtil.toString(code, char_encoding);
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Decodes a sample Subject line and prints the result.
     */
    public static void main(String args[]) {
        HeaderTextDecoder decoder = new HeaderTextDecoder();
        System.out.println(decoder.decode("Subject: =?iso-2022-jp?b?gXmPZJd2L5hBl42Beo7Qk+BXZWJtYWlsIHRlc3Qog2eBW4OBg5OP7pXxg1aDWINlg4CDWSk=?="));
    }
}
