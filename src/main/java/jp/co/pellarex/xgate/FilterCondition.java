/*
 * Represents one mail filter condition: a field type, a search text, and whether mail must contain
 * that text or must not. It is saved as type,value,flag text, where the value may be Base64 or
 * header-encoded. It is also turned into an IMAP SEARCH key as bytes. A static switch chooses, for
 * all instances at once, whether that key uses HEADER searches or the plain TO, CC, FROM and
 * SUBJECT keys.
 */
package jp.co.pellarex.xgate;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.HeaderTextDecoder;
import jp.co.pellarex.mime.HeaderTextEncoder;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/**
 * メール受信時のフィルター設定を構成する１つの条件をセットとして扱うクラス
 */
public class FilterCondition {
  public static final int NON = 0;
  public static final int TO  = 1;
  public static final int FROM  = 2;
  public static final int SUBJECT = 3;
  public static final int TO_FROM = 4;

  /**
   * Shared by all instances, so setSearchHeader changes how every later toSearchCommand call
   * builds its key.
   */
  public static boolean _isUseHeaderParameter = true;
  private int _type;
  private String _value;
  private boolean _include;

  public static void setSearchHeader(boolean b)
  {
    _isUseHeaderParameter = b;
  }

  /**
   * コンストラクタ
   */
  public FilterCondition() {
    this(NON, null, true);
  }

  /**
   * コンストラクタ２
   * @param type フィルター条件の種類を表す定数
   * @param value フィルター検索用の文字列
   * @param include 指定値を含む条件(true)か含まない条件(false)か
   */
  public FilterCondition(int type, String value, boolean include) {
    _type = type;
    // A null value becomes a single space, so getValue and the encoders never get null.
    if(value==null){
      _value = " ";
    }else{
      _value = value;
    }
    _include = include;
  }

  /**
   * コンストラクタ３（UTF-8のデータとして処理する）
   * @param line 保存されているパラメータ情報
   * @param base64 Base64文字列デコード有無指定フラグ
   */
  public FilterCondition(String line, boolean base64) {
    this(line, base64, Charset.UTF8);
  }

  /**
   * コンストラクタ４
   * @param line 保存されているパラメータ情報
   * @param base64 Base64文字列デコード有無指定フラグ
   * @param charset 文字セット
   */
  public FilterCondition(String line, boolean base64, Charset charset) {
    int type;
    String value = null;
    // Expects type,value,flag. A line with fewer fields makes nextToken throw
    // NoSuchElementException, and a type that does not parse becomes NON.
    StringTokenizer tokenizer = new StringTokenizer(line,",");
    //type
    type = Text.parseInt(tokenizer.nextToken(),NON);
    //value
    String t = tokenizer.nextToken();
    if (base64){
      if(t.startsWith("=")) {
        value = (new HeaderTextDecoder()).decode(t);
      } else {
        try
        {
          value = new String(Base64.decodeLine(t), "JIS");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
          throw new RuntimeException(e.getMessage());
        }
      }
      // If decoding gives nothing usable, the raw token is kept, so a value saved without encoding
      // still loads in base64 mode.
      if(value==null || value.trim().length()==0)
        value = t;
    } else {
      value = t;
    }
    //include
    boolean include = false;
    // A positive number means include; 0, a negative number or a non-number means exclude.
    if(Text.parseInt(tokenizer.nextToken(), 0)>0)
      include = true;

    _type = type;
    _value = value;
    _include = include;
  }

  /**
   * フィルター条件の種類を取得
   * @return フィルター条件の種類を表す定数
   */
  public int getType() { return _type; }

  /**
   * フィルター条件文字列を取得
   * @return フィルター条件文字列
   */
  public String getValue() { return _value; }

  /**
   * 指定値を含む条件であるかどうかを取得
   * @return true:含む false:含まない(NOT条件)
   */
  public boolean isInclude() { return _include; }

  /**
   * ダブルクォーテーションで囲まれたフィルタ文字列を取得
   * @return 囲まれたフィルタ文字列
   */
  public String getValueString() {
    return new StringBuffer("\"").append(_value).append("\"").toString();
  }

  /**
   * 指定文字列を指定のエンコードでバイト配列に変換し、さらにエスケープシーケンス
   * を挿入したものをダブルクォーテーションで囲んで返す
   * @param value 入力文字列
   * @param encoding    JAVA表記の文字エンコード名
   * @return 囲まれたフィルタ文字列
   */
  public static byte[] getQuotedValueBytes(String value, String encoding) {

    byte bytes[] = (byte[])null;
    try {
      bytes = value.getBytes(encoding);
    }catch(java.io.UnsupportedEncodingException e) {
      Logger.error(e);
      return null;
    }

    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write('"');

    // Each double-quote or backslash byte gets a backslash in front, as an IMAP quoted string
    // requires; for example, a"b becomes "a\"b".
    for(int n=0; n<bytes.length; n++) {
      if(bytes[n] == '"' || bytes[n] == '\\')
        o.write('\\');
      o.write(bytes[n]);
    }
    o.write('"');

    return o.toByteArray();
  }

  /**
   * IMAPのSEARCHコマンド用フィルターをバイト配列として取得
   * @param encoding JAVA表記の文字エンコード名
   * @return SEARCHコマンド用バイト配列
   * @throws java.io.UnsupportedEncodingException エンコード名が不正な場合
   */
  public byte[] toSearchCommand(String encoding)
  throws java.io.UnsupportedEncodingException {

    // The quoted bytes become a string through ISO-8859-1, which maps each byte to one char, so
    // getBytes with the same charset at the end gives the bytes back unchanged.
    String s, data = new String(getQuotedValueBytes(_value, encoding), "8859_1");
    if(_type == TO) {
      s = _include ? "" : "NOT ";
      // IMAP OR is written before its two keys, so a TO condition also searches CC: OR TO x CC x.
      s = s+"OR ";
      if(_isUseHeaderParameter)
        s = s+"HEADER TO "+data+" HEADER CC "+data;
      else
        s = s+"TO "+data+" CC "+data;
    } else if(_type == FROM) {
      s = _include ? "" : "NOT ";
      if(_isUseHeaderParameter)
        s = s+"HEADER FROM "+data;
      else
        s = s+"FROM "+data;
    } else if(_type == SUBJECT){
      s = _include ? "" : "NOT ";
      if(_isUseHeaderParameter)
        s = s+"HEADER SUBJECT "+data;
      else
        s = s+"SUBJECT "+data;
    } else if(_type == TO_FROM) {
      s = _include ? "" : "NOT ";
      // Two ORs nest three keys as OR(OR(to, cc), from). For example, with header mode off and
      // include false, the key is NOT OR OR TO "x" CC "x" FROM "x".
      s = s+"OR OR ";
      if(_isUseHeaderParameter)
        s = s+"HEADER TO "+data+" HEADER CC "+data+" HEADER FROM "+data;
      else
        s = s+"TO "+data+" CC "+data+" FROM "+data;
    } else {
      // NON and any unknown type give no search key.
      return null;
    }

    return s.getBytes("8859_1");
  }

  public String toString()
  {
    return toSaveString(true);
  }

  /**
   * 文字列形式へ出力
   * FilterCondition(String,boolean)でそのまま使用できる出力
   * 形式: 種類,値,含む(1)/含まない(0)
   * @param isEncodeBase64 Base64エンコードするかを指定
   * @return 文字列形式の出力
   */
  public String toSaveString(boolean isEncodeBase64)
  {
    return toSaveString(isEncodeBase64, Charset.UTF8);
  }

  /**
   * 文字列形式へ出力
   * FilterCondition(String,boolean)でそのまま使用できる出力
   * 形式: 種類,値,含む(1)/含まない(0)
   * @param isEncodeBase64   Base64エンコードするかを指定
   * @param charset 非ASCII文字列のエンコードに用いる文字セット
   * @return 文字列形式の出力
   */
  public String toSaveString(boolean isEncodeBase64, Charset charset)
  {
    // ASCII values are Base64-encoded, and Base64 has no comma, so the saved fields still split
    // correctly. Other values are header-encoded in the given charset. The line constructor undoes
    // both forms.
    if(isEncodeBase64){
      StringBuffer s = new StringBuffer(_type+",");
      if(Code.isAscii(_value))
      {
        try
        {
          s.append(Base64.encode(_value.getBytes("8859_1")));
        }
        catch (java.io.UnsupportedEncodingException e)
        {
          throw new RuntimeException(e.getMessage());
        }
      }
      else
      {
        HeaderTextEncoder encoder = new HeaderTextEncoder();
        s.append(encoder.simpleEncode(_value, charset));
      }
      s.append(","+(_include?"1":"0"));
      return s.toString();
    }else{
      return _type+","+_value+","+(_include?"1":"0");
    }
  }
}
