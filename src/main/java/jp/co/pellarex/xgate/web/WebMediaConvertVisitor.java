/*
 * Decodes one attachment part into a stored file for the PC mail screen. visit skips plain text
 * bodies, derives an encrypted file name, picks a decoder and runs it; _fileID ends up holding
 * that name, or null on failure. getText uses the decoder chosen in visit, so visit must run
 * first.
 */
package jp.co.pellarex.xgate.web;

import java.security.GeneralSecurityException;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.media.MediaChecker;
import jp.co.pellarex.xgate.util.media.MediaDecoder;
import jp.co.pellarex.xgate.util.media.WebMediaDecoder;

/**
 * PCメール画面で添付ファイルをデコード（変換）する。<br>
 */
public class WebMediaConvertVisitor extends MediaVisitor
{
	
	/**
	 * コンストラクタ
	 * @param uid MessageUid メッセージのUid
	 * @param subid String 決められたMessageSubID
	 */
	public WebMediaConvertVisitor(MessageUid uid, String subid){
		super(uid, subid);
	}

	public String getText(String url){
		return _decoder.getMmlText(url + getStoreFilename());
	}
	
	private String createFileName(String fileTitle) 
	throws GeneralSecurityException{
		//-------------------------------------------------------------------
		// 「添付ファイルデータ変換」オンの場合、"down_"をつけないようにする
		//-------------------------------------------------------------------
		String fileNamePrefix = "down_";
		// With conversion on the prefix is empty; otherwise every stored name starts with "down_"
		// followed by the encrypted title.
		if(isConvert()) {
			fileNamePrefix = "";
		}
		
		String fileTitleEncrypted = CipherHelper.encrypt(
			"wapGate", Text.getFileTitle(fileTitle), 1);
		return new StringBuffer().append(fileNamePrefix).append(fileTitleEncrypted).toString();
	}
	
	public void visit(SimpleContent message, int level){
		if(message.isTextPart() && !message.isAttachmentPart())
			return;
		try{
			// ファイルタイトルを取得する
			String filenameAll = getAttachDataName(message);
			// ファイルタイトルを暗号化する
			String filetitle = createFileName(filenameAll);
			// The extension is taken from the plain title and appended after encryption, so the
			// stored name keeps its file type.
			_fileID = filetitle + Text.getFileExt(filenameAll);
			MediaChecker mc = MediaChecker.createWebMediaChecker(message);

			if(isConvert()){
        // The decoder class is loaded by the name the media checker gives, so it must have a
        // public no-argument constructor and implement MediaDecoder.
        Class decoderClass = Class.forName(mc.getClassName());
        _decoder = (MediaDecoder)decoderClass.newInstance();
        _decoder.setJavacatProperties(getJavacatProperties());
			} else {
        _decoder = new WebMediaDecoder();
			}

      if(!_decoder.decode(mc, getStoreFilePath())){
				_fileID = null;
			}
	    // The store path is registered even when decode returns false; an exception skips this
	    // step.
	    getTemporaryFileManager().add(getStoreFilePath());
		} catch (Exception e) {
			Logger.error(e);
			_fileID = null;
		}
		Logger.info("[WebMediaConvertVisitor.visit] decode >> " + _fileID);
	}
	
	
}
