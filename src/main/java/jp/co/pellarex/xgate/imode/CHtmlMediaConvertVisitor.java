/*
 * Decodes one attachment part of a mail into a stored file for mobile display. For each visited
 * part that is non-text or an attachment, it builds a file ID from the encrypted attachment title
 * plus its original extension, loads the decoder class named by the media checker by reflection,
 * and writes the decoded file. getText then asks that decoder for compact HTML, so it needs a
 * prior visit. A failure at any step leaves the file ID null.
 */
package jp.co.pellarex.xgate.imode;

import java.security.GeneralSecurityException;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.media.MediaChecker;
import jp.co.pellarex.xgate.util.media.MediaDecoder;

/**
 * 添付ファイルコンバートビジター。
 *
 */
public class CHtmlMediaConvertVisitor extends MediaVisitor {

    /**
     * インスタンス生成
     *
     * @param uid
     * @param subid
     */
    public CHtmlMediaConvertVisitor( MessageUid uid, String subid ) {
        super(uid,subid);
    }

    public CHtmlMediaConvertVisitor( MessageUid uid ) {
        super(uid,"");
    }

    public String getText( String url ) {
        return _decoder.getCHtmlText(url+getStoreFilename());
    }
    /**
     * 添付ファイルをデコード出力する。
     * @param message
     */
    public void visit( SimpleContent message, int level ) {
        if( message.isTextPart() && !message.isAttachmentPart() ) {
            return;
        }

        // 添付ファイルIDを生成する。
        String text = getAttachDataName(message);
        try {
            // Only the file title is encrypted; the extension is appended as is, so the ID keeps
            // the original file type.
            _fileID = CipherHelper.encrypt("wapGate",Text.getFileTitle(text),1)+Text.getFileExt(text);
        } catch (GeneralSecurityException e) {
            Logger.error(e);
            _fileID = null;
        }

        MediaChecker checker = MediaChecker.createCHtmlMediaChecker(message);
        try {
            Class decoderClass = Class.forName(checker.getClassName());
            _decoder = (MediaDecoder)decoderClass.newInstance();

            // javacat のコンフィグを渡す(出力時に文字コードに参照する)
            _decoder.setJavacatProperties(getJavacatProperties());

            if( !_decoder.decode(checker,getStoreFilePath()) ) {
                _fileID = null;
            }
            // The stored path is registered for temporary-file cleanup even when decode returned
            // false.
            getTemporaryFileManager().add(getStoreFilePath());
        }
        catch( Exception e ) {
            Logger.warn(e);
            _fileID = null;
        }

        Logger.debug("decode >> "+_fileID);
    }
}
