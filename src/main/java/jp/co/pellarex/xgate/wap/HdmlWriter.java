/*
 * Configures and drives HDML output for the gateway. Setters forward limits and flags into the
 * static fields of HdmlTextConvertVisitor, HdmlMediaChecker and HdmlAnchorFormat. getVisitor picks
 * the error or text visitor for each message, and the remaining methods build HDML-specific URLs,
 * anchors and template extracts. Because these settings are static, every HdmlWriter shares them,
 * and they must be applied before visitors are created.
 */
package jp.co.pellarex.xgate.wap;

import java.util.Enumeration;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.InsensitiveProperties;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.MessageDest;
import jp.co.pellarex.xgate.XGateContext;

public class HdmlWriter extends WapWriter
{
  /**
   * 本文要約最大サイズを設定
   */
  public void setMaxTextLength(int len)
  {
    // Follows the raise-only rule of HdmlTextConvertVisitor.setMaxSize, so a smaller length has no
    // effect.
    HdmlTextConvertVisitor.setMaxSize(len);
  }

  /**
   * 本文要約最大サイズを取得
   */
  public int getMaxTextLength()
  {
    return HdmlTextConvertVisitor.getMaxSize();
  }

  /**
   * テキストのエスケープ処理
   */
  public String escapeText(String text)
  {
    return HdmlHelper.escapeText(text);
  }

  /**
   * 添付ファイル表示
   */
  public void setIsShowAttachment(boolean battach)
  {
    super.setIsShowAttachment(battach);

    // Both the base class and the text visitor's static flag are updated, so the two stay in step.
    HdmlTextConvertVisitor.setAttachProc(battach);
  }

  /**
   * コンバータクラス読み込み
   */
  public void loadConvertType(String filename)
  {
    InsensitiveProperties table = new InsensitiveProperties();

    try
    {
      table.load(filename);
    }
    catch(Exception e)
    {
      Logger.error(e);
      // If loading fails, the error is logged and no types are registered.
      return;
    }

    for(Enumeration enu = table.keys(); enu.hasMoreElements();)
    {
      String ext =
        (String)enu.nextElement();

      String type =
        table.getProperty(ext);

      // Each key is an extension and its value a comma-separated type list. Because addMimeType
      // keeps the first value, an extension already registered is not replaced.
      HdmlMediaChecker.addMimeType(ext, type);
    }
  }

  /**
   * コンバート可能ファイルサイズを設定
   */
  public void setMaxConvertLength(long len)
  {
    HdmlTextConvertVisitor.setMaxConvertSize(len);
  }

  // 携帯最大ダウンロードファイルサイズを設定
  public void setMaxDownloadSizeMobile(long len)
  {
    HdmlTextConvertVisitor.setAttachmentMaxDownloadSizeMobile(len);
  }

  public String getIndexURL()
  {
    return getBaseURL()+"index.hdml";
  }

  public String getContentType()
  {
    return "text/x-hdml";
  }

  /**
   * HDML変換に使用するVisitorを取得
   */
  public MessageVisitor getVisitor(MimeContent message, int page, boolean iscolor)
  {
    ContentType ctype =
      message.getContentType();

    // エラーメール
    if (ctype.isDeliveryStatusReport())
      return new HdmlErrorConvertVisitor(page);

    // 通常メール
    return new HdmlTextConvertVisitor(page, iscolor);
  }

  /**
   * HDML変換に使用するVisitorを取得
   */
  public MessageVisitor getVisitor(MimeContent message,
                                   MessageUid uid,
                                   int page,
                                   XGateContext terminal)
  {
    ContentType ctype =
      message.getContentType();

    // エラーメール
    if (!isCustomerTBS() && ctype.isDeliveryStatusReport())
      return new HdmlErrorConvertVisitor(page);

    // 通常メール
    return new HdmlTextConvertVisitor(uid, page, terminal);
  }

  /**
   * HDML変換に使用するMediaVisitorを取得
   */
  public MediaVisitor getMediaVisitor(MessageUid uid, String subid)
  {
    return new HdmlMediaConvertVisitor(uid, subid);
  }

  /**
   * アンカーモードの設定
   */
  public void setAnchorURL(boolean bool)
  {
    HdmlAnchorFormat.setAnchorURL(bool);
  }

  /**
   * 拡張子の取得
   */
  public String getFileExt()
  {
    return ".hdml";
  }

  /**
   * テンプレートファイル(HDMLファイル)からHDML部分のみ取得するメソッド
   */
  public String includeFile(String[] template)
  {
    // どこから書き出すかのフラグ
    boolean bappend = false;

    // Copies only the lines strictly between the first line containing "<HDML" and the next
    // containing "</HDML", ignoring case, each followed by CRLF. The marker lines are dropped. For
    // example, ["x","<hdml version=3.0>","a","</hdml>"] gives "a\r\n". A null array or missing
    // marker gives "".
    StringBuffer result = new StringBuffer();

    for(int n=0; template!=null&&n<template.length; ++n)
    {
      if (Text.indexOfIgnoreCase(template[n], "<HDML") >= 0)
      {
        bappend = true;
      }
      else if (Text.indexOfIgnoreCase(template[n], "</HDML") >= 0)
      {
        bappend = false;
        break;
      }
      else if (bappend)
      {
        result.append(template[n]+"\r\n");
      }
    }

    return result.toString();

  }

  /**
   * GETメソッドのファイル部分の取得
   */
  public String getMessageDest(String cmd)
  {
    MessageDest dest = new MessageDest(cmd);

    return getMessageDestString(dest);
  }

  /**
   * GETメソッドのファイル部分の取得
   */
  public String getMessageDest(String cmd, MessageUid uid)
  {
    MessageDest dest = new MessageDest(cmd, uid);

    return getMessageDestString(dest);
  }

  /**
   * GETメソッドのファイル部分の取得
   */
  public String getMessageDest(String cmd, MessageUid uid, int page)
  {
    MessageDest dest = new MessageDest(cmd, uid, page);

    return getMessageDestString(dest);
  }

  /**
   * GETメソッドのファイル部分の取得
   */
  public String getImageDest(String cmd, MessageUid uid, String filename)
  {
    // The filename is ignored; the result equals getMessageDest(cmd, uid).
    return getMessageDest(cmd, uid);
  }

  /**
   * GETメソッドのファイル部分の取得
   */
  public String getMessageDestString(MessageDest dest)
  {
    // For example, cmd "LIST" with a uid and page 2 gives "%%servlet%%?cmd=LIST&uid=<encoded
    // uid>&page=2&subno=##subno##". A null uid or a page of -1 omits that parameter.
    StringBuffer sb = new StringBuffer("%%servlet%%?cmd="+dest.cmd);

    if(dest.uid != null)
      sb.append("&uid="+dest.uid.toEncodeString());

    if(dest.page > -1)
      sb.append("&page="+dest.page);

    sb.append("&subno=##subno##");

    return sb.toString();
  }

  /**
   * アンカータグの作成
   */
  public String getAnchor(String label, String task, String dest, String text)
  {
    // Label and dest are quoted and task is not. All values are inserted without escaping, so
    // callers must pass HDML-ready text.
    return "<A LABEL=\"" + label + "\" TASK=" + task + " DEST=\"" + dest +"\">" + text + "</A>";
  }

  public String getAnchor(String label, String task, String dest, int cnt, String text)
  {
    // The numeric cnt becomes the ACCESSKEY attribute; otherwise this matches the four-argument
    // form.
    return "<A ACCESSKEY=\"" + cnt + "\" LABEL=\"" + label + "\" TASK=" + task + " DEST=\"" + dest +"\">" + text + "</A>";
  }

  public String getAnchor(String label, String task, String dest, String mark, String text)
  {
    return "<A ACCESSKEY=\"" + mark + "\" LABEL=\"" + label + "\" TASK=" + task + " DEST=\"" + dest +"\">" + text + "</A>";
  }

  public void setBaseURL(String url)
  {
    // ベースURLの設定
    _baseURL = url + "wap/";

    // ベースURLのタグへの登録
    addDefaultTag("%%baseurl%%", _baseURL);
  }
}
