/*
 * Multipart container holding the part header, an ordered list of child items, and optional text
 * from before and after the parts. Visitors see the header at the current level, each part one
 * level deeper, and the container itself last. assignSectionName numbers the children "1.", "2."
 * and so on under the given prefix, and setAlternative marks only the direct SimpleContent
 * children.
 */
package jp.co.pellarex.mail;

import java.util.Vector;

/**
 *  各区切りごとに、ＭＩＭＥの解析:
 *  Multipart/*に対応する。
 */
public class MultiPartContent extends MimeContent {
	public MultiPartContent() {
	}
	
	public MultiPartContent( MimeHeader header) {
		_header = header;
	}

	/**
	 * ビジタパターン用のI/F
	 */
	public void accept( MessageVisitor visitor, int level) {
		// ヘッダーの出力
		getHeader().accept( visitor, level);
		
		// 本文の出力
		for ( int n=0; n<_parts.size(); ++n) {
			MessageItem item = (MessageItem)_parts.elementAt( n);
			item.accept( visitor, level + 1);
		}
		visitor.visit( this, level);
	}

	void setPreText( MessageItem item) {
		try {
			// An item that is not a MessageBody is ignored and leaves the field unchanged.
			_front_comment = (MessageBody)item;
		} catch ( ClassCastException exception) {}
	}

	void setAfterText( MessageItem item) {
		try {
			_after_comment = (MessageBody)item;
		} catch ( ClassCastException exception) {}
	}

	public void addPart( MessageItem part) {
		_parts.addElement( part);
	}

	public String toString() {
		return "Message";
	}

	public Vector getParts() {
		return _parts;
	}

	/*
	 * MESSAGE/MULTIPART内のセクション番号の設定
	 */
	public void assignSectionName( String baseSection) {
		// The header's name is the prefix plus its section type. For example, base "" gives "MIME"
		// for the header and "1.", "2." as the parts' prefixes.
		_header.setSectionName( baseSection + _header.getSectionType());
	
		for ( int n=0; n < _parts.size(); ++n) {
			// addPart accepts any MessageItem, but a part that is not a MimeContent throws
			// ClassCastException here.
			MimeContent msg = (MimeContent)_parts.elementAt( n);
			msg.assignSectionName( baseSection + Integer.toString( n + 1, 10) + ".");
		}
	}

	/**
	 * メッセージアイテム内に存在する シングルメッセージを、
	 * alternative = true or false に 設定する。<br>
	 * 
	 * @param b
	 */
	public void setAlternative( boolean b) {
		for ( int n=0; n < _parts.size(); ++n) {
			MimeContent msg = (MimeContent)_parts.elementAt( n);

			// Nested multiparts are not descended into.
			if ( msg instanceof SimpleContent) {
				((SimpleContent)msg).setAlternativePart( b);
			}
		}
	}

	private Vector _parts = new Vector();
	private MessageBody _front_comment;
	private MessageBody _after_comment;
}
