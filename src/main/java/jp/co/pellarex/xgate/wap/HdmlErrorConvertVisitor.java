/*
 * Renders a delivery-status report mail as HDML. The message header visit emits fixed error
 * subject and sender lines. The delivery-status part is parsed into key/value pairs, and only an
 * Action of "failed" adds the error notice. The returned headers, or the embedded rfc822 message,
 * supply the subject, To and CC of the failed mail. Every visit ignores parts deeper than level 1,
 * and output builds up through the inherited appendText, so the order of the visit calls decides
 * the order of lines on the page.
 */
package jp.co.pellarex.xgate.wap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import jp.co.pellarex.mail.CapsuledContent;
import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.MessageDisplayVisitor;

/**
 * <P>配信ステータスレポートメールのHDML変換クラス
 */
public class HdmlErrorConvertVisitor extends MessageDisplayVisitor
{
  /**
   * 最大ファイルサイズ
   */
  static int _maxPageLength = 500;

  /**
   * 最大ファイルサイズ設定
   */
  public static void setMaxSize(int max)
  {
    _maxPageLength = max;
  }

  /**
   * コンストラクタ
   * <P>最大ページ数の指定が可能
   */
  public HdmlErrorConvertVisitor(int page)
  {
    super(page, false);

    // 最大ファイルサイズ設定
    setMaxData(_maxPageLength, 0);
  }

  /**
   * エスケープ処理
   */
  public String escapeText(String str)
  {
    return HdmlHelper.escapeText(str);
  }

  /**
   * MimeMessage変換
   */
  public void visit(SimpleContent message, int level)
  {
    // Contentはスキップ
    if (level > 1 || !message.isTextPart())
      return;

    ContentType ctype = message.getContentType();

    // message Contentの場合
    if (ctype.isType("message") || ctype.isType("text"))
    {
      // 配信ステータスレポートの場合
      if (ctype.isSubType("delivery-status"))
      {
        BufferedReader reader = new BufferedReader(new StringReader(message.getText()));
        // A line such as "Action: failed" yields key "Action" and value "failed".
        Hashtable hash = parseStatus(reader);

        String str = (String)hash.get("Action");

        // 配信失敗していない場合は無視
        if (str == null || !str.equalsIgnoreCase("failed"))
          return;

        // 配信失敗情報を追加
        appendText("<WRAP>");
        // The notice is the literal %%error_mail_text%% token followed by a line break.
        appendText("%%error_mail_text%%<BR>");
      }
      // 配信失敗メール中のヘッダの場合
      else if (ctype.isSubType("rfc822-headers"))
      {
        // ヘッダーテキストからヘッダ領域を生成
        MimeHeader header = new MimeHeader(message.getText());

        // 各ヘッダ情報の取得
        String    subject = header.getSubject();
        String        to  = getToAddress(header);
        String        cc  = getCcAddress(header);

        // エラーとなった１通目のmessageヘッダをそのまま表示する
        appendText(HdmlHelper.escapeText("%%subject%%: "+subject)+"<BR>");
        appendText(HdmlHelper.escapeText("%%to%%: "+to)+"<BR>");
        // The CC line is written only when the CC string is non-empty.
        if (cc.length() > 0)
          appendText(HdmlHelper.escapeText("CC: "+cc)+"<BR>");
      }
    }
  }

  /**
   * CapsuledContent変換
   */
  public void visit(CapsuledContent message, int level)
  {
    if (level > 1)
      return;

    ContentType ctype = message.getContentType();

    if (!ctype.isType("message"))
      return;

    // 配信失敗メール本体
    if (ctype.isSubType("rfc822"))
    {
      // The subject, To and CC shown here come from the embedded message's own header, not from
      // the report's header.
      MimeHeader header = message.getInnnerMessage().getHeader();

      // 各ヘッダ情報の取得
      String    subject = header.getSubject();
      String        to  = getToAddress(header);
      String        cc  = getCcAddress(header);

      // エラーとなった１通目のmessageヘッダをそのまま表示する
      appendText(HdmlHelper.escapeText("%%subject%%: "+subject)+"<BR>");
      appendText(HdmlHelper.escapeText("%%to%%: "+to)+"<BR>");
      if(cc!=null)
        appendText(HdmlHelper.escapeText("CC: "+cc)+"<BR>");

      return;
    }
  }

  /**
   * 配信ステータス情報分析
   */
  protected Hashtable parseStatus(BufferedReader reader)
  {
    // Each line is split at its first colon, so "X: a:b" gives key "X" and value "a:b". Keys keep
    // their case and spacing, while values are trimmed. A repeated key keeps its last value, and
    // lines without a colon are skipped.
    Hashtable hash = new Hashtable();

    try
    {
      String line;

      while((line = reader.readLine()) != null)
      {
        // コロンで分割
        int idx = line.indexOf(":");

        if (idx < 0)
          continue;

        String key = line.substring(0, idx);
        String val = line.substring(idx+1);

        hash.put(key, val.trim());
      }
    }
    catch(IOException e)
    {
      // On a read error, the error is logged and the pairs parsed so far are returned.
      Logger.error(e);
    }

    return hash;
  }

  /**
   * MessageHeader変換
   */
  public void visit(MessageHeader header, int level)
  {
    if (level > 1)
      return;

    // エラーメール用ヘッダを表示
    appendText("<LINE>%%subject%%: %%error_mail_subject%%");
    appendText("<LINE>%%from%%: %%error_mail_from%%");
    appendText("<BR>");
  }

  /**
   * An empty string means no horizontal rule appears between parts.
   */
  public String getHR()
  {
    return "";
  }
}
