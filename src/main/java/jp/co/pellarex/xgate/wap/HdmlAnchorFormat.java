/*
 * Turns plain text into HDML by supplying AnchorFormat's hooks. Mail addresses and single
 * characters are always escaped through HdmlHelper. A URL becomes a GOSUB anchor only when the
 * shared static anchor flag is on. The flag is process-wide, so setAnchorURL affects every
 * instance, including ones created later by HdmlTextConvertVisitor.format.
 */
package jp.co.pellarex.xgate.wap;

import jp.co.pellarex.text.AnchorFormat;

public class HdmlAnchorFormat extends AnchorFormat {

  // ハイパーテキストモード
  static boolean _isAnchor = false;

  public static void setAnchorURL(boolean bool) {
    _isAnchor = bool;
  }

  /**
   * コンストラクタ
   */
  public HdmlAnchorFormat(String text) {
    super(text);
  }

  // エスケープ処理メソッド
  protected String formatMailAddress(String mailaddress) {
    return HdmlHelper.escapeText(mailaddress);
  }

  // URL装飾処理
  protected String formatURL(String url) {
    // ハイパーテキストモード
    if(!_isAnchor)
      return HdmlHelper.escapeText(url);

    // 長すぎるURLはリンクにしない
    if(url.length() > 255)
      return HdmlHelper.escapeText(url);

    // The same escaped URL is used both as DEST and as the visible link text, so a '"' in it
    // becomes &quot; and cannot end the attribute early.
    return
      new StringBuffer("<A TASK=GOSUB DEST=\"").
      append(HdmlHelper.escapeText(url)).append("\">").
      append(HdmlHelper.escapeText(url)).
      append("</A>").
      toString();
  }

  // エスケープ処理メソッド
  protected String formatChar(char ch) {
    return HdmlHelper.escapeChar(ch);
  }

  /**
   * 動作テスト用コード
   */
  public static void main(String[] arg) {
    String text = "こんなhttp://www.sample.example/ hoge someone@sample.example";
    AnchorFormat fmt = new HdmlAnchorFormat(text);
    // The result is wrapped in single quotes so leading or trailing spaces in the output are
    // visible.
    System.out.println(new StringBuffer("'").append(fmt.format()).append("'").toString());
  }

}
