/*
 * Base for WAP writers: it offers no media visitor (null) and places the base URL under "wap/",
 * also registering it as the %%baseurl%% default tag.
 */
package jp.co.pellarex.xgate.wap;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.GateWriter;

public class WapWriter extends GateWriter {

  public MediaVisitor getMediaVisitor(MessageUid uid, String subid)
  {
    return null;
  }

  /**
   * ベースURLを設定
   */
  public void setBaseURL(String url)
  {
    // ベースURLの設定
    _baseURL = url + "wap/";

    // ベースURLのタグへの登録
    addDefaultTag("%%baseurl%%", _baseURL);
  }
}
