/*
 * Keeps an ordered list of MailboxAlias entries, each pairing an alias with a mailbox name, and
 * converts it to and from text. toString(index, true) writes one entry as alias,mailbox,
 * Base64-encoding ASCII text and header-encoding other text. add(line, true) undoes that encoding,
 * so an encoded entry fed back restores the pair. toString(boolean) joins all entries with
 * semicolons.
 */
package jp.co.pellarex.xgate;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.HeaderTextDecoder;
import jp.co.pellarex.mime.HeaderTextEncoder;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.StringSplitter;
import jp.co.pellarex.xgate.account.MailboxAlias;

/**
 * AliasTableクラスは、メールボックスエイリアスのリストを保持・処理します
 */
public class AliasTable {
    /** エイリアスリスト */
    private ArrayList aliasArray = new ArrayList();

    /**
     * エイリアスリストの登録件数を取得する
     * @return エントリ数
     */
    public int size() {
        return aliasArray.size();
    }

    /**
     * エイリアスリストを全件消去する
     */
    public void clear() {
        aliasArray.clear();
    }

    /**
     * 指定されたインデックス位置のエイリアスエントリを取得する
     *
     * @param  index     インデックス位置
     * @return MailboxAlias エイリアスの表すデータ構造
     */
    public MailboxAlias get(int index) {
        // An index at or past the end gives a new empty MailboxAlias instead of an exception. A
        // negative index still reaches ArrayList.get and throws.
        if(index >= size()) return new MailboxAlias();

        return (MailboxAlias)aliasArray.get(index);
    }

    /**
     * 指定されたインデックス位置にあるエイリアス表記を取得する
     *
     * @param  index インデックス位置
     * @return String エイリアス名（存在しない場合は null）
     */
    public String getAliasName(int index) {
        if(index >= size()) return null;

        return (get(index)).getAliasName();
    }

    /**
     * 指定されたインデックス位置にあるメールボックス名を取得する
     * @param index インデックス位置
     * @return String 元のメールボックス名（存在しない場合は null）
     */
    public String getMailboxName(int index) {
        if(index >= size()) return null;

        return (get(index)).getMailboxName();
    }

    /**
     * 新規のエイリアスエントリをエイリアステーブルに追加する
     * @param aliasName エイリアス文字列
     * @param mailboxName 元のメールボックス名
     */
    public void add(String aliasName, String mailboxName) {
        if(aliasName==null || mailboxName==null) return;

        // MailboxAlias takes the mailbox name first and the alias second, the reverse of this
        // method's parameters.
        MailboxAlias alias = new MailboxAlias(mailboxName, aliasName);
        aliasArray.add(alias);
    }

    /**
     * 文字列がBase64でエンコードされていれば、デコードする
     *
     * @param  token Base64エンコードの可能性がある入力文字列
     * @return String デコードされた文字列
     */
    private String decodeToken(String token) {
        // ヘッダ形式でエンコードされている（２バイト文字）場合
        if(token.startsWith("=")) {
            // A leading '=' marks header encoding, which is what toString uses for non-ASCII
            // names.
            return (new HeaderTextDecoder()).decode(token);
        }

        // Base64でデコードする
        try {
            // Other tokens are treated as Base64. The decoded bytes are read as JIS, which gives
            // the same characters for ASCII text.
            return new String(Base64.decodeLine(token), "JIS");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * 指定されたデータをエイリアス形式に分解してテーブル中に追加
     *
     * @param line テーブルへの登録データ
     * @param decode 文字列のデコードを実施するかどうか
     */
    public void add(String line, boolean decode) {
        // Only the first two comma-separated fields are used, as alias then mailbox, and a line
        // with fewer fields is ignored. For example, "a,box" adds alias a for mailbox box.
        String[] tokens = StringSplitter.split(line, ",");
        if(tokens.length < 2) return;

        if(decode) {
            add(decodeToken(tokens[0]), decodeToken(tokens[1]));
        } else {
            add(tokens[0], tokens[1]);
        }
    }

    /**
     * 指定されたインデックス位置のエントリを文字列として出力する
     * @param index インデックス位置
     * @param isEncodeUTF8 エンコードするかどうか
     * @return String 「エイリアス名,メールボックス名」の形式
     */
    public String toString(int index, boolean isEncodeUTF8) {
        return toString(index, isEncodeUTF8, Charset.UTF8);
    }

    /**
     * 指定されたインデックス位置のエントリを文字列として出力する
     *
     * @param  index インデックス位置
     * @param  isEncode エンコードするかどうか
     * @param  charset 非ASCII文字列のエンコードに用いる文字セット
     * @return String 「エイリアス名,メールボックス名」の形式
     */
    private String toString(int index, boolean isEncode, Charset charset) {
        if(index >= size()) return null;

        // エイリアス名
        String key = getAliasName(index);
        if(key == null) return null;

        // 元のメールボックス名
        String value = getMailboxName(index);
        if(value == null) return null;

        try {
            // ASCII text is Base64-encoded from its ISO-8859-1 bytes, and other text is
            // header-encoded in the given charset. decodeToken tells the two forms apart by a
            // leading '='.
            if(isEncode) {
                StringBuffer sb = new StringBuffer();
                HeaderTextEncoder encoder = new HeaderTextEncoder();

                // エイリアスをエンコードして追加する
                if(Code.isAscii(key))
                {
                    sb.append(Base64.encode(key.getBytes("8859_1")));
                }
                else
                {
                    sb.append(encoder.simpleEncode(key, charset));
                }

                sb.append(",");

                // 元のメールボックス名をエンコードして追加する
                if(Code.isAscii(value))
                {
                    sb.append(Base64.encode(value.getBytes("8859_1")));
                }
                else
                {
                    sb.append(encoder.simpleEncode(value, charset));
                }

                return sb.toString();
            } else {
                return new StringBuffer(key).append(",").append(value).toString();
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * エイリアステーブル全体を文字列として出力する
     * （各エントリは ";" で区切られる）
     *
     * @param  isEncodeUTF8 エンコードするかどうか
     * @return String エイリアステーブルの文字列表現
     */
    public String toString(boolean isEncodeUTF8) {
        int size = size();
        String line = null, result;
        // Entries whose text is null are skipped. The result is null when the table is empty or
        // nothing was written. For example, plain entries a→box1 and b→box2 give a,box1;b,box2.
        for(int n=0; n<size; n++) {
            result = toString(n, isEncodeUTF8);
            if(result != null) {
                if(line == null) {
                    line = result;
                } else {
                    line = new StringBuffer(line).append(";").append(result).toString();
                }
            }
        }
        return line;
    }

    /**
     * エイリアステーブルのインスタンスを配列MailboxAlias[]へ変換する
     *
     * @return MailboxAlias[] エイリアス情報の配列
     */
    public MailboxAlias[] toArray() {
        MailboxAlias result[] = new MailboxAlias[size()];

        // The array holds the same MailboxAlias objects the table stores, not copies made here.
        for(int n=0; n < size(); n++) {
            result[n] = get(n);
        }

        return result;
    }
}
