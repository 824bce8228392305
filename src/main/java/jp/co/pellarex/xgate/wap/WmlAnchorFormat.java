/*
 * WML counterpart of HdmlAnchorFormat. Every escape goes through WmlHelper with a per-instance
 * flag from the constructor. A URL becomes an <a href> link only when the static flag is set and
 * the URL is at most 255 characters.
 */
package jp.co.pellarex.xgate.wap;

import jp.co.pellarex.text.AnchorFormat;

public class WmlAnchorFormat extends AnchorFormat {

  /**
   * Shared by all instances and off by default, so URLs stay plain until setAnchorURL(true) is
   * called.
   */
  static boolean _bAnchor = false;

  public static void setAnchorURL(boolean bool) {
    _bAnchor = bool;
  }

  private boolean _isNokia = false;

  /**
   * コンストラクタ
   */
  public WmlAnchorFormat(String text,boolean isNokia) {
    super(text);
    // This flag is passed to every WmlHelper call made by this instance.
    _isNokia = isNokia;
  }

  protected String formatMailAddress(String mailaddress) {
    return WmlHelper.escapeText(mailaddress,_isNokia);
  }

  // URL装飾処理
  protected String formatURL(String url) {
    if(!_bAnchor)
      return WmlHelper.escapeText(url,_isNokia);

    if(url.length() > 255)
      return WmlHelper.escapeText(url,_isNokia);

    // The escaped URL serves as both the href and the visible text, so quotes in it cannot end the
    // attribute.
    return
      new StringBuffer("<a href=\"").
      append(WmlHelper.escapeText(url,_isNokia)).append("\">").
      append(WmlHelper.escapeText(url,_isNokia)).
      append("</a>").
      toString();
  }

  // エスケープ処理メソッド
  protected String formatChar(char ch) {
    return WmlHelper.escapeChar(ch,_isNokia);
  }

  /**
   * 動作テスト用コード
   */
  public static void main(String[] arg) {
    String text = "こんなhttp://www.sample.example/ hoge someone@sample.example";
    AnchorFormat fmt = new HdmlAnchorFormat(text);
    System.out.println(new StringBuffer("'").append(fmt.format()).append("'").toString());
  }

}
