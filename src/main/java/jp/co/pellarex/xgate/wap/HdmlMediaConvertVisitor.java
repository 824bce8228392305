/*
 * Converts one non-text attachment for HDML display. visit builds a file ID from the encrypted
 * attachment title plus its extension, then gets a decoder class name from an HDML MediaChecker.
 * It creates that class reflectively and decodes into the store path, keeping _fileID only when
 * decoding succeeds. getText asks the same decoder for HDML that points at the stored file, so it
 * needs a successful visit first.
 */
package jp.co.pellarex.xgate.wap;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.media.MediaChecker;
import jp.co.pellarex.xgate.util.media.MediaDecoder;

/**
 * <P>メディアコンバータクラス
 */
public class HdmlMediaConvertVisitor extends MediaVisitor
{
  /**
   * HDML用コンストラクタ
   * @param uid MessageUID
   * @param subid sub ID
   */
  public HdmlMediaConvertVisitor(MessageUid uid, String subid)
  {
    super(uid, subid);
  }

  /**
   * デコード結果のHDMLテキスト取得
   */
  public String getText(String url)
  {
    // The URL prefix is joined directly to the store file name, so it should end with a separator.
    return _decoder.getHdmlText(url+getStoreFilename());
  }

  /**
   * メディア部分を処理する場合のコンテントのメソッド
   * @param message メッセージ
   * @param level 階層の深さ
   */
  public void visit(SimpleContent message, int level)
  {
    // テキスト出力部分はスキップ
    if (message.isTextPart())
      return;

    try
    {
      // 添付ファイル名取得
      String attachName = getAttachDataName(message);

      // ファイルID作成
      _fileID = CipherHelper.encrypt(
        "wapGate",
        Text.getFileTitle(attachName),
        1) + Text.getFileExt(attachName);

      // メディアチェッカージェネレート
      MediaChecker mc = MediaChecker.createHdmlMediaChecker(message, true);

      // デコードクラス生成
      Class c = Class.forName(mc.getClassName());
      _decoder = (MediaDecoder)c.newInstance();

      // デコード処理
      if (!_decoder.decode(mc, getStoreFilePath()))
        _fileID = null;

      // 削除ファイルマネージャに登録
      getTemporaryFileManager().add(getStoreFilePath());
    }
    catch(Exception e)
    {
      Logger.error(e);
      // Any failure, including class lookup, instantiation or the cast, leaves no file ID.
      _fileID = null;
    }

    System.out.println("decode >> "+_fileID);
  }
}
