/*
 * Formats text for HTML output by overriding AnchorFormat hooks. Every character and mail address
 * is escaped with CHtmlHelper, and URLs become links only when the shared switch set by
 * setAnchorURL is on.
 */
package jp.co.pellarex.xgate.imode;

import jp.co.pellarex.text.AnchorFormat;

/**
 * HTML用Anchorタグの変換
 * <p>Description: URL, メールアドレスを変換<p>
 * CHtml用のタグ文字列変換も行う
 */

public class HtmlAnchorFormat extends AnchorFormat {

  /**
   * Static, so one call to setAnchorURL changes link output for every instance; it starts off.
   */
  static boolean _bAnchor = false;

  public static void setAnchorURL(boolean bool) {
    _bAnchor = bool;
  }


  /**
   * @param text String
   */
  public HtmlAnchorFormat(String text) {
    super(text);
  }


  protected String formatMailAddress(String mailaddress) {
    return CHtmlHelper.escapeText(mailaddress);
  }

  /**
   * A URL becomes a link only when the switch is on and the URL is at most 255 characters, so a
   * 256-character URL is written as escaped text. The escaped URL serves both as HREF and as link
   * text.
   */
  protected String formatURL(String url) {
    if (_bAnchor == false) {
      return CHtmlHelper.escapeText(url);
    }
    else if (url.length() > 255) {
      // 長すぎるURLはリンクにせずテキストとして出力する
      return CHtmlHelper.escapeText(url);
    }
    else {
      return new StringBuffer("<A HREF=\"").append(CHtmlHelper.escapeText(url)).append("\">").append(
          CHtmlHelper.escapeText(url)).append("</A>").toString();
    }
  }

  protected String formatChar(char ch) {
    return CHtmlHelper.escapeChar(ch);
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // テストコード
  public static void main(String[] arg){
    // Used when no argument is given; the first argument replaces it, and the formatted result is
    // printed between single quotes.
    String text = "当時は user@alpha.example, user@beta.example, user@example";
    if (arg.length > 0) text = arg[0];
    AnchorFormat fmt = new HtmlAnchorFormat(text);
    System.out.println(
        new StringBuffer("'").append(fmt.format()).append("'").toString());
  }


}
