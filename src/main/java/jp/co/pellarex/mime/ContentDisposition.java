/*
 * Parses a Content-Disposition value with ContentType.parse, keeping the disposition type and the
 * decoded parameters.
 */
package jp.co.pellarex.mime;

import java.util.Hashtable;

import jp.co.pellarex.mail.MimeHeader;

/**
 * Content-Disposition ヘッダ (inline/attachment; filename=...) の解析
 */
public class ContentDisposition {
	private String _type;
	private Hashtable _params;

	public ContentDisposition(MimeHeader header) {
		StringBuffer first = new StringBuffer();
		// The first item is the disposition type; the other items become parameters with
		// lower-cased keys.
		_params = ContentType.parse(header.extract("Content-Disposition", false), first);
		_type = first.toString().trim();
	}

	/** filename パラメータ (デコード済み)。なければ null */
	public String getFileName() {
		return (String) _params.get("filename");
	}

	public boolean isAttachment() {
		// The check ignores case; inline or an empty type gives false.
		return _type.equalsIgnoreCase("attachment");
	}
}
