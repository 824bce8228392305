/*
 * Renders an ordinary mail body as HDML by filling the hooks of MessageDisplayVisitor. Escaping
 * goes through HdmlHelper, body text through HdmlAnchorFormat, header lines become <LINE> items,
 * and attachments get GOSUB links to the servlet. Page size, attachment convert size, attachment
 * display and the mobile download limit are static fields that HdmlWriter sets. Each constructor
 * copies them into the new visitor, so a change applies only to visitors created afterwards.
 */
package jp.co.pellarex.xgate.wap;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.URLString;
import jp.co.pellarex.xgate.MessageDisplayVisitor;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.media.MediaChecker;

/**
 * <P>メール本体のHDML変換クラス
 */
public class HdmlTextConvertVisitor extends MessageDisplayVisitor
{
  /**
   * 最大ファイルサイズ
   */
  static int _maxPageLength = 500;

  /**
   * 最大変換ファイルサイズ (default:300k)
   */
  static long _maxConvertAttachmentFileSize = 300 * 1024;

  /**
   * 添付ファイル表示フラグ
   */
  static boolean _isShowAttachment = false;

  /**
   * 添付ファイルリンクを表示する最大文字数
   */
  static final int MAX_ATTACH_LENGTH = 1050;
  /**
   * The link length budget is larger for colour terminals: 8000 against 1050.
   */
  static final int MAX_ATTACH_LENGTH_COLOR = 8000;

  /**
   * 最大ファイルサイズ設定
   */
  public static void setMaxSize(int max)
  {
    // Values can only be raised: setMaxSize(300) leaves 500, while setMaxSize(800) sets 800.
    if (max >= _maxPageLength)
      _maxPageLength = max;
  }

  /**
   * 最大ファイルサイズ設定
   */
  public static void setMaxConvertSize(long max)
  {
    // Same rule: any value below the current 307200 is ignored.
    if (max >= _maxConvertAttachmentFileSize)
      _maxConvertAttachmentFileSize = max;
  }

  /**
   * 最大ファイルサイズ取得
   */
  public static int getMaxSize()
  {
    return _maxPageLength;
  }

  /**
   * 添付ファイル表示
   */
  public static void setAttachProc(boolean bproc)
  {
    _isShowAttachment = bproc;
  }

  /**
   * 携帯最大ダウンロードファイルサイズ (default:0)
   */
  static long _maxAttachmentDownloadSizeMobile = 0;
  /**
   * 添付ファイルの最大ダウンロードサイズ制限
   */
  public static void setAttachmentMaxDownloadSizeMobile(long size)
  {
    _maxAttachmentDownloadSizeMobile = size;
  }

  /**
   * コンストラクタ
   */
  public HdmlTextConvertVisitor(int page, boolean iscolor)
  {
    super(page, iscolor);

    // 最大ファイルサイズ設定
    setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);

    // 添付ファイル関連設定
    setAttachment(_isShowAttachment,
                  iscolor ? MAX_ATTACH_LENGTH_COLOR : MAX_ATTACH_LENGTH);

    // 添付ファイルの最大ダウンロードサイズ設定
    setMaxDownloadSizeMobile(_maxAttachmentDownloadSizeMobile);
  }

  /**
   * コンストラクタ
   * <P>最大ページ数の指定が可能
   */
  public HdmlTextConvertVisitor(MessageUid uid, int page, XGateContext terminal)
  {
    super(uid, page, terminal);

    // 最大ファイルサイズ設定
    setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);

    // 添付ファイル関連設定
    setAttachment(_isShowAttachment,
                  terminal.isColor() ? MAX_ATTACH_LENGTH_COLOR : MAX_ATTACH_LENGTH);

    // 添付ファイルの最大ダウンロードサイズ設定
    setMaxDownloadSizeMobile(_maxAttachmentDownloadSizeMobile);
  }

  /**
   * WRAPタグ取得
   */
  public String getWRAP()
  {
    return "<WRAP>";
  }

  /**
   * テキストエスケープ
   */
  public String escapeText(String str)
  {
    return HdmlHelper.escapeText(str);
  }

  /**
   * テキスト装飾
   */
  public String format(String str)
  {
    // Each call builds a new formatter, so anchor output follows the current static flag of
    // HdmlAnchorFormat.
    return new HdmlAnchorFormat(str).format();
  }


  /**
   * Mediaチェッカー生成
   */
  public MediaChecker createMediaChecker(SimpleContent message)
  {
    // Passes this visitor's own colour setting, so png is accepted only for colour terminals.
    return MediaChecker.createHdmlMediaChecker(message, isColor());
  }

  /**
   * 添付ファイル表示リンクタグ取得
   */
  public String getAttachmentTag(SimpleContent message)
  {
    // Only the opening tag is built here. It points at SHOW_ATTACHMENT with the part's section
    // name, while ##uid##, %%rand%% and %%insertsubno%% stay as literal tokens.
    return new StringBuffer("<A TASK=GOSUB LABEL=%%button_attachment%% DEST=\"").
      append(new URLString("%%servlet%%").add("cmd","SHOW_ATTACHMENT").
             add("uid","##uid##").
             add("part",message.getBody().getSectionName()).
             add("randkey","%%rand%%").
             toString()).
      append("%%insertsubno%%").
      append("\">").
      toString();
  }

  /**
   * ヘッダの各行のテキスト取得
   */
  public String getHeaderText(String header, String value)
  {
    // Header name and value are joined with no separator, so the header argument must carry its
    // own ": ".
    return new StringBuffer("<LINE>").append(header).append(value).toString();
  }

  /**
   * 水平線
   */
  public String getHR()
  {
    return "";
  }

  /**
   * ダウンロード用HDMLタグ取得処理(携帯用)
   */
  protected String getDownloadAnchorTagMobile(SimpleContent message)
  {
    // A complete anchor with the fixed label and text "download", pointing at DOWNLOAD_ATTACH_FILE
    // for this part.
    return new StringBuffer("<A TASK=GOSUB LABEL=download DEST=\"").
        append( new URLString("%%servlet%%").add("cmd", "DOWNLOAD_ATTACH_FILE").
                add("uid", "##uid##").
                add("part", message.getBody().getSectionName()).
                add("randkey","%%rand%%").
                toString()).
        append("%%insertsubno%%").
        append("\">").
        append("download").
        append("</a>")
    .toString();
    }
}
