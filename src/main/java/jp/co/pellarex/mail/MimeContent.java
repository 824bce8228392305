/*
 * Parsed content that owns a MimeHeader and reads Content-Type, Content-Disposition and
 * Content-Transfer-Encoding from it. The header must be set, through setHeader or a subclass
 * constructor, before those getters run, since they dereference it directly.
 */
package jp.co.pellarex.mail;

import jp.co.pellarex.mime.ContentDisposition;
import jp.co.pellarex.mime.ContentTransferEncoding;
import jp.co.pellarex.mime.ContentType;

abstract public class MimeContent extends MessageItem {
	public void setHeader( MimeHeader header) {
		_header = header;
	}

	public MimeHeader getHeader() {
		return _header;
	}

	public String toString() {
		return "Message";
	}

	/**
	 * @return コンテントヘッダのContent-Typeを返す。
	 */
	public ContentType getContentType() {
		return _header.getContentType();
	}

	/**
	 * @return コンテントヘッダのContent-Dispositionを返す。
	 */
	public ContentDisposition getContentDisposition() {
		return _header.getContentDisposition();
	}

	/**
	 * @return コンテントヘッダのContent-Transfer-Encodingを返す。
	 */
	public ContentTransferEncoding getContentTransferEncoding() {
		return _header.getContentTransferEncoding();
	}

	/**
	 * Does nothing here; MultiPartContent overrides it to number its parts.
	 */
	public void assignSectionName( String baseSection) {
	}

	protected MimeHeader _header;
}
