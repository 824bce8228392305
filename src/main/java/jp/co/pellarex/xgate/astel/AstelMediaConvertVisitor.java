/*
 * Converts a non-text mail part. It builds an encrypted file ID from the attachment name and
 * instantiates the decoder class named by the media checker. It then decodes into the store file
 * and registers that file with the temporary file manager. getText later reads the decoder's CHTML
 * output.
 */
package jp.co.pellarex.xgate.astel;

import java.security.GeneralSecurityException;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.util.media.MediaChecker;
import jp.co.pellarex.xgate.util.media.MediaDecoder;

public class AstelMediaConvertVisitor extends MediaVisitor {

	public AstelMediaConvertVisitor(MessageUid uid, String subid) {
		super(uid, subid);
	}

	/**
	 * Only meaningful after visit has set _decoder. The store filename is appended to the given
	 * base URL.
	 */
	public String getText(String url) {
		return _decoder.getCHtmlText(new StringBuffer()
			.append(url)
			.append(getStoreFilename())
			.toString());
	}

	public void visit(SimpleContent message, int level) {
		if (message.isTextPart()) {
			return;
		}

		String text = getAttachDataName(message);

		try {
			// Only the file title is encrypted; the extension is appended in clear, so the ID
			// keeps the original extension.
			_fileID = new StringBuffer()
			.append(CipherHelper.encrypt(
				"CIPHER_KEY_PLACEHOLDER",
				Text.getFileTitle(text),
				1))
				.append(Text.getFileExt(text))
			.toString();
		}
		catch (GeneralSecurityException e) {
			Logger.error(e);
			_fileID = null;
		}

		MediaChecker mc = MediaChecker.createAstelMediaChecker(message);

		try {
			Class c = Class.forName(mc.getClassName());
			_decoder = (MediaDecoder)c.newInstance();

			// A failed decode leaves the file ID null, the same result as an encryption or
			// class-loading failure. The store file is still registered for cleanup.
			if (!_decoder.decode(mc, getStoreFilePath())) {
				_fileID = null;
			}

			getTemporaryFileManager().add(getStoreFilePath());
		} catch (Exception e) {
			Logger.warn(e);
			_fileID = null;
		}
		System.out.println(new StringBuffer()
			.append("decode >> ")
			.append(_fileID)
			.toString()
		);
	}
}
