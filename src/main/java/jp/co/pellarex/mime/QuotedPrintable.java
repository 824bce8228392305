/*
 * Decodes Quoted-Printable text into bytes. decode reads the input line by line, joins lines that
 * end in a soft-break '=', and passes each logical line to decodeLine. decodeLine turns =XX hex
 * pairs into bytes and appends CRLF. decodeString runs the same state machine for header words,
 * but also maps '_' to a space and adds no CRLF.
 */
package jp.co.pellarex.mime;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

/**
 * QuotedPrintableデコーダクラス
 */
public class QuotedPrintable {
    /** 
     * Quoted-Printable形式の文字列をデコードする。
     */
    public static byte[] decode(String s) {
        try {
            BufferedReader lis = new BufferedReader(new StringReader(s));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            StringBuffer incomplete = new StringBuffer();
            
            String line; boolean need_more = false;
            
            while((line = lis.readLine()) != null){
                incomplete.append(line);
                need_more = false;
                // A trailing '=' is a soft line break. It is removed, and the next line is
                // appended before decoding.
                if(incomplete.length() > 0 && incomplete.charAt(incomplete.length() - 1) == '=') {
                    need_more = true;
                }
                if(need_more) {
                    incomplete.setLength(incomplete.length() - 1);
                } else {
                    byte[] bytes = decodeLine(incomplete.toString());
                    bos.write(bytes, 0, bytes.length);
                    incomplete.setLength(0);
                }
            }
            
            // If the input ends right after a soft break, the held text is still decoded rather
            // than lost.
            if(need_more) {
                byte[] bytes = decodeLine(incomplete.toString());
                bos.write(bytes, 0, bytes.length);
            }
            
            return bos.toByteArray();
        } catch(Exception e) {
            // Any failure makes the whole result null.
            return null;
        }
    }

    public static byte[] decodeLine(String basetext) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        final int START = 0;
        final int FIRST = 1;
        final int SECOND = 2;

        // state is START between escapes, FIRST after '=' and SECOND after the first hex digit.
        // For "a=3Db", the bytes written are 0x61, 0x3D, 0x62, then CR and LF.
        int state = START;
        char fragment[] = new char[2];
        
        for(int i = 0; i < basetext.length(); i++) {
            char ch = basetext.charAt(i);

            if(ch == '\r') {            // 終了
                break;
            }
            
            // A '=' always restarts an escape. In "==41", the first '=' is dropped and a single
            // 0x41 byte is written.
            if(ch == '=') {
                state = FIRST;
            } else if(state == FIRST) {
                fragment[0] = ch;
                state = SECOND;
            } else if(state == SECOND) {
                fragment[1] = ch;
                String s = new String(fragment);
                try {
                byte b = (byte)Integer.parseInt(s, 16);

                bs.write(b);
                state = START;
                } catch(NumberFormatException e) {
                    state = START;
                    bs.write('=');
                    bs.write((byte)fragment[0]);
                    bs.write((byte)fragment[1]);
                }
            } else {
                // ByteArrayOutputStream.write keeps only the low eight bits of each char.
                bs.write(ch);
            }
        }
        // No CRLF is added when the line ends in a lone '=', since that marks a soft break.
        if(state != FIRST) {
            bs.write('\r'); bs.write('\n');
        }
        return bs.toByteArray();
    }

    /**
     * HeaderTextDecoder calls this for Q-encoded words. Like decodeLine, it stops at the first CR.
     */
    public static byte[] decodeString(String basetext) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        final int START = 0;
        final int FIRST = 1;
        final int SECOND = 2;

        int state = START;
        char fragment[] = new char[2];
        
        for(int i = 0; i < basetext.length(); i++) {
            char ch = basetext.charAt(i);

            if(ch == '\r') {            // 終了
                break;
            }
            
            if(ch == '=') {
                state = FIRST;
            } else if(state == FIRST) {
                fragment[0] = ch;
                state = SECOND;
            } else if(state == SECOND) {
                fragment[1] = ch;
                String s = new String(fragment);
                try {
                byte b = (byte)Integer.parseInt(s, 16);

                bs.write(b);
                state = START;
                } catch(NumberFormatException e) {
                    state = START;
                    bs.write('=');
                    bs.write((byte)fragment[0]);
                    bs.write((byte)fragment[1]);
                }
            } else if(ch == '_') {
                bs.write(' ');
            }else {
                bs.write(ch);
            }
        }
        return bs.toByteArray();
    }
}
