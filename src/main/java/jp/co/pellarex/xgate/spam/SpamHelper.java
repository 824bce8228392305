/*
 * Breaks text into candidate words. splitTokens cuts each line on the DELIM characters, and
 * splitWordDetail cuts each piece again wherever the character class changes among hiragana,
 * katakana, other characters above 255, and everything else. Callers filter the results separately
 * with checkWord.
 */
package jp.co.pellarex.xgate.spam;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SpamHelper {
    /**
     * Each character is a separate StringTokenizer delimiter and is discarded. Comma and space are
     * among them, so no token contains the separators that WordProperty.getInstance splits on.
     */
    static final String DELIM =
        "\t~!@#$%^&*()_+=-[]{}'<>.,:; /\\\"　、。￣！?＠＃％＾＆＊＄（）＿＋＝－［］｛｝’＜＞．，：；　／￥”？【】《》『』「」■・★●◆※〔〕○";
    static final String HIRAGANA=
    "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわんをがぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽぁぃぅぇぉっょゅ";
    static final String KATAKANA=
    "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワンヲガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポァィゥェォーッョュ";

    static final int TYPE_UNKNOWN = 0;
    static final int TYPE_KATAKANA = 1;
    static final int TYPE_HIRAGANA = 2;
    static final int TYPE_ALPHA_OR_DIGIT = 4;
    static final int TYPE_OTHER = 5;
    static final int TYPE_ZENKAKU = 6;


    static boolean isHiragana( char c ) {
        if( HIRAGANA.indexOf(c)!=-1 ) return true;
        else return false;
    }

    static boolean isKatakana( char c ) {
        if( KATAKANA.indexOf(c)!=-1 ) return true;
        else return false;
    }
    /**
     * Any code above 255 counts, kana included, so the kana tests must run first.
     */
    static boolean isZenkaku( char c) {
        if( c>255) return true;
        else return false;
    }

    /**
     * Accepts lengths 2 to 20 with at least one non-digit: "123" is rejected, and "a1" is accepted
     * at its first character.
     */
    static boolean checkWord(String tok) {
        // 1文字以下と20文字を超えるものは単語にしない
        if( tok.length()<=1 ||tok.length()>20 ) return false;
        // 数字だけの単語は除外する
        for( int j=0;j<tok.length();j++){
            char c = tok.charAt(j);
            if( !Character.isDigit(c)) return true;
        }
        return false;
    }

    /**
     *
     * wordの型の違いでwords配列を追加します。
     */
    static void splitWordDetail(String word, List words ) {
        int type = TYPE_OTHER;
        StringBuffer cadidate = new StringBuffer();
        for( int i=0;i<word.length();i++){
            char c = word.charAt(i);
            int curType = TYPE_OTHER;
            if( isHiragana(c) ) {
                curType = TYPE_HIRAGANA;
            } else if( isKatakana(c) ) {
                curType = TYPE_KATAKANA;
            } else if( isZenkaku(c)) {
                curType = TYPE_ZENKAKU;
            }

            // A kana or wide run ends at any change of class, while a run of codes up to 255 ends
            // only when a higher character arrives. For example, "abcカナ" flushes "abc" at 'カ' and
            // flushes "カナ" after the loop.
            if ( (type==TYPE_HIRAGANA || type==TYPE_KATAKANA || type==TYPE_ZENKAKU) ) {
                if ( curType!=type ) {
                    words.add(cadidate.toString());
                    cadidate.setLength(0);
                }
            } else if( curType!=TYPE_OTHER) {
                words.add(cadidate.toString());
                cadidate.setLength(0);
            }
            cadidate.append(c);
            type = curType;
        }
        if ( cadidate.length()>0 ) words.add(cadidate.toString());
    }

    public static String[] splitTokens(String line) {
        StringTokenizer st = new StringTokenizer(line, DELIM );
        ArrayList list = new ArrayList();
        while( st.hasMoreTokens() ) {
            String word = st.nextToken();
            splitWordDetail(word,list);
        }
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }
}
