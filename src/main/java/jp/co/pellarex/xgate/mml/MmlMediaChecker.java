/*
 * Decides whether an attachment can be shown on MML handsets: PNG and JPEG are accepted directly,
 * and any other type only if it appears in the extra extension-to-MIME table filled by
 * addMimeType. The table is a static Hashtable created on first use and shared by all instances.
 * Each instance wraps one SimpleContent in a Media built with that table, and the Media supplies
 * the type checks and the decoder class name.
 */
package jp.co.pellarex.xgate.mml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.xgate.util.media.Media;
import jp.co.pellarex.xgate.util.media.MediaChecker;

public class MmlMediaChecker extends MediaChecker
{
  private Media _media;
  private SimpleContent _msg;

  //--- extension from mime table
  static Hashtable _extraMimeTable = null;

  public static void addMimeType(String ext, String type) {
    if(_extraMimeTable == null) {
      _extraMimeTable = new Hashtable();
    }
    // The first type registered for an extension wins; later calls with the same extension are
    // ignored.
    if(!_extraMimeTable.containsKey(ext)) {
      _extraMimeTable.put(ext, type);
    }
  }

  public MmlMediaChecker(SimpleContent msg) {
    _msg = msg;
    _media = new Media(_msg, _extraMimeTable);
System.out.println("media >> " + _media.getType() + "/" + _media.getSubType());
  }

  public boolean canWrite() {
    if (_media.isType("image/png"))  return true;
    if (_media.isType("image/jpeg")) return true;

    return canConvert();
  }
  /**
   * Each table value may list several MIME types separated by commas, and the content is
   * convertible when any one of them matches; for example, "image/gif,image/bmp" accepts a GIF. A
   * null or empty table means nothing beyond PNG and JPEG passes.
   */
  public boolean canConvert() {
    if(_extraMimeTable == null) return false;
    if(_extraMimeTable.size() == 0) return false;

    Enumeration en = _extraMimeTable.keys();
    while(en.hasMoreElements()) {
      String ext = (String)en.nextElement();
      StringTokenizer token = new StringTokenizer((String)_extraMimeTable.get(ext), ",");
      while(token.hasMoreTokens()) {
        if(_media.isType(token.nextToken())) {
          return true;
        }
      }
    }
    return false;
  }
  public String getClassName() {
    return _media.getClassName();
  }
  public SimpleContent getContent() { return _msg; }
}
