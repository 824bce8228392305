/*
 * Prepares a non-text attachment for WAP display. Visiting such a part builds an encrypted file ID
 * from the attachment name and loads a decoder class named by an HDML media checker. It decodes
 * the part into the store path and registers that path for temporary-file handling. getText then
 * asks the same decoder for WML text.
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
 * WAP用にWML変換するビジター
 * 
 *
 */
public class WmlMediaConvertVisitor extends MediaVisitor {
	public WmlMediaConvertVisitor(MessageUid uid, String subid) {
		super(uid, subid);
	}

	public String getText(String url)
	{
		// Uses the decoder chosen by the last visit, so visit must run first.
		return _decoder.getWmlText(url + getStoreFilename());	
	}
	/**
	 * メッセージのビジター用メソッドです。
	 * @param	message		メッセージ
	 */
	public void visit(SimpleContent message, int level)
	{
		if (message.isTextPart()) return;

		try {
			String text = getAttachDataName(message);
			// Only the file title is encrypted; the extension from Text.getFileExt is appended
			// unencrypted.
			_fileID     = CipherHelper.encrypt("wapGate", 
						  Text.getFileTitle(text), 
				          1) + Text.getFileExt(text);
		      
			
			MediaChecker mc = MediaChecker.createHdmlMediaChecker(message, true);
			Class c = Class.forName(mc.getClassName());
			_decoder = (MediaDecoder) c.newInstance();
			// A failed decode or any exception clears _fileID. The store path is still registered
			// whenever decode returns, whether it succeeded or not.
			if (!_decoder.decode(mc, getStoreFilePath()))
				_fileID = null;
			getTemporaryFileManager().add(getStoreFilePath());
		}
		catch (Exception e) {Logger.error(e); _fileID = null;}
		
		System.out.println("decode >> " + _fileID);
	}
}
