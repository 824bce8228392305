/*
 * Decides whether an attachment can be shown on an HDML terminal. A Media built from the content
 * and the shared extension table supplies the type. canWrite accepts bmp, png on colour terminals,
 * and text/plain directly; otherwise canConvert looks for the type among the configured
 * convertible types. Each constructor hands the table as it stands to Media, so addMimeType calls
 * must come before checkers are built.
 */
package jp.co.pellarex.xgate.wap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.xgate.util.media.Media;
import jp.co.pellarex.xgate.util.media.MediaChecker;

public class HdmlMediaChecker extends MediaChecker
{
  /**
   * Media
   */
  private Media _media;

  /**
   * Content
   */
  private SimpleContent _msg;

  /**
   * カラー端末か否か
   */
  private boolean _isColor = false;

  /**
   *コンバート対象拡張子
   */
  static Hashtable _extraMimeTable = null;

  /**
   * コンバート対象拡張子の設定
   */
  public static void addMimeType(String ext, String type)
  {
    if (_extraMimeTable == null)
      _extraMimeTable = new Hashtable();

    // The first registration for an extension wins, and later ones for the same key are ignored.
    if (!_extraMimeTable.containsKey(ext))
      _extraMimeTable.put(ext, type);
  }

  /**
   * コンストラクタ
   */
  public HdmlMediaChecker(SimpleContent msg, boolean iscolor)
  {
    this._msg = msg;

    // The table may still be null here if nothing was registered.
    _media = new Media(_msg, _extraMimeTable);

    this._isColor = iscolor;

    // Prints the detected type to standard output on every construction.
    System.out.println("media >> "+_media.getType()+"/"+_media.getSubType());
  }

  /**
   * 対応フォーマットか否か判定するメソッド
   */
  public boolean canWrite()
  {
    // bmpは常にOK
    if (_media.isType("image/bmp"))
      return true;

    // カラーの場合のみpngがOK
    if (_media.isType("image/png") && _isColor)
      return true;

    // テキストファイルはOK
    if (_media.isType("text/plain"))
      return true;

    return canConvert();
  }

  /**
   * コンバート対象か否か判定するメソッド
   */
  public boolean canConvert()
  {
    if (_extraMimeTable == null || _extraMimeTable.size() == 0)
      return false;

    // Every extension's list is scanned, so the key does not matter. For example, "doc" mapped to
    // "application/msword,application/rtf" matches either type.
    Enumeration enu = _extraMimeTable.keys();

    for(;enu.hasMoreElements();)
    {
      String ext = (String)enu.nextElement();

      StringTokenizer tokens = new StringTokenizer((String)_extraMimeTable.get(ext), ",");

      for(;tokens.hasMoreTokens();)
      {
        if (_media.isType(tokens.nextToken()))
          return true;
      }
    }

    return false;
  }

  /**
   * コンバータクラス名を取得するメソッド
   */
  public String getClassName()
  {
    // This class name is loaded reflectively by HdmlMediaConvertVisitor to create the decoder.
    return _media.getClassName();
  }

  /**
   * Content取得
   */
  public SimpleContent getContent()
  {
    return _msg;
  }
}
