/*
 * Decodes one attachment part into a stored file for MML display. visit asks the MML media checker
 * for a decoder class name, loads that class by reflection and decodes into the store path.
 * _fileID stays set only if decoding succeeds. getText then asks the same decoder for MML text at
 * the given URL plus the stored filename.
 */
package jp.co.pellarex.xgate.mml;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.media.MediaChecker;
import jp.co.pellarex.xgate.util.media.MediaDecoder;

public class MmlMediaConvertVisitor extends MediaVisitor
{
  public MmlMediaConvertVisitor(MessageUid uid, String subid) {
    super(uid, subid);
  }

  public String getText(String url) {
		return _decoder.getMmlText(url + getStoreFilename());
  }

  /** MimeContentを解析します。*/
  public void visit(SimpleContent message, int level) {
    // Plain text body parts are skipped; text parts marked as attachments are still decoded.
    if(message.isTextPart() && !message.isAttachmentPart()) return;

    // ファイルの復号
    try {
      String text = getAttachDataName(message);
      // The file id is the encrypted file title followed by the original extension, which is left
      // unencrypted.
      _fileID = CipherHelper.encrypt("wapGate", Text.getFileTitle(text), 1) + Text.getFileExt(text);
      MediaChecker mc =  MediaChecker.createMmlMediaChecker(message);
      Class c =Class.forName(mc.getClassName());
      _decoder = (MediaDecoder)c.newInstance();
      _decoder.setJavacatProperties(getJavacatProperties());
      if(!_decoder.decode(mc, getStoreFilePath())) {
        _fileID = null;
      }
      // The store path is registered with the temporary file manager even when decode returns
      // false, but not when an exception is thrown before this point.
      getTemporaryFileManager().add(getStoreFilePath());
    } catch(Exception e) {
      Logger.warn(e);
      _fileID = null;
    }
 		Logger.debug("decode >> " + _fileID);
  }
}
