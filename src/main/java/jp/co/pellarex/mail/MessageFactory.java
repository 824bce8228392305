/*
 * Parses one mail message fed line by line. Header lines are gathered until the first empty line.
 * That text then becomes a MimeHeader or a MessageHeader, and a multipart or single-part factory
 * is chosen by whether the header yields a boundary. Every later line goes to that factory. The
 * Create methods drive interpret over text or a Reader and return the product as MimeContent, or
 * null on empty input, on a parse or read error, or when the product is another type. m_status,
 * m_headerText and m_factory persist across calls, so one instance builds one message.
 */
package jp.co.pellarex.mail;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * MessageItemのインスタンスを生成(Factory Method パターン)。
 */
public class MessageFactory extends MessageItemFactory {
	/**
	 * @param isMimePart ヘッダーをMimeHeaderとして解析する場合true,
	 *                   MessageHeaderとして解析する場合、false
	 */
	public MessageFactory( boolean isMimePart) {
		m_isMimePart = isMimePart;
		m_factory = null;
		// Parsing starts in header mode, and m_factory stays null until the header-ending empty
		// line arrives, so getProduct returns null before then.
		m_status = ST_HEADER;
	}

	/**
	 * isMimePartをfalseとするコンストラクター
	 */
	public MessageFactory() {
		this(false);
	}

	/* (非 Javadoc)
	 * @see jp.co.pellarex.mail.MessageItemFactory#getProduct()
	 */
	public MessageItem getProduct() {
		// Still null while no empty line has been interpreted.
		if ( m_factory==null) {
			return null;
		} else {
			return m_factory.getProduct();
		}
	}

	public void parse( BufferedInputStream in) {}

	/* (非 Javadoc)
	 * @see jp.co.pellarex.mail.MessageItemFactory#interpret(java.lang.String)
	 */
	public void interpret( String line) throws MessageFactoryException {
		switch( m_status) {
		case ST_HEADER:
			// The empty line that ends the header is kept as a trailing CRLF, so the header text
			// closes with a blank line just as it did in the message.
			if ( line.length()==0) {
				m_headerText += "\r\n";
				m_status = ST_BODY;
				MimeHeader header;

				if ( m_isMimePart) {
					header = new MimeHeader( m_headerText);
				} else {
					header = new MessageHeader( m_headerText);
				}
				// section
				String strBoundary = header.getBoundary();
				// getBoundary returns null for any non-multipart Content-Type, which selects the
				// single-part factory.
				if ( strBoundary!=null) {
					// 分割
					m_factory = new MultiPartContentFactory( header);
				} else {
					// 未分割
					m_factory = new SinglePartContentFactory( header);
				}
			} else {
				// readLine strips terminators, so CRLF is restored to keep the field and
				// continuation-line boundaries that MimeHeader relies on.
				m_headerText += line;
				m_headerText += "\r\n";
			}
			break;
		case ST_BODY:
			// Body lines, empty ones included, go unchanged to the factory chosen above.
			m_factory.interpret( line);
			break;
		default:
		}
	}
	
	/**
	 * 自動判別機能を持ったメッセージーアイテムの作成<br>
	 */
	public MimeContent Create( String messageText) {
		try {
			// Empty text returns null before any parsing, and any exception below also ends as
			// null.
			if ( messageText.length()==0) {
				return null;
			}
			StringReader srcReader = new StringReader( messageText);
			return Create( srcReader);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Readerから解析されたMimeContentを返す<br>
	 */
	public MimeContent Create( Reader in) {
		MimeContent messageItem = null;
		try {
			BufferedReader reader = new BufferedReader( in);
			String line;
			
			// Every line is consumed before the product is read, so a multipart factory has seen
			// the whole body.
			while( (line=reader.readLine())!=null) {
				this.interpret( line);
			}
			messageItem = getMessageItem();
		} catch( MessageFactoryException e) {
			return null;
		} catch( IOException e) {
			return null;
		}
		return messageItem;
	}

	/**
	 * 作成されたメッセージアイテムの取得<br>
	 */
	public MimeContent getMessageItem() {
		MessageItem item = getProduct();
		if ( item==null) {
			return null;
		}
		try {
			// A product that is not a MimeContent gives null through the caught
			// ClassCastException.
			MimeContent message = (MimeContent) item;
			return message;
		} catch( ClassCastException e) {
			return null;
		}
	}


	static final int ST_HEADER = 0;
	static final int ST_BODY = 1;
	private boolean m_isMimePart;
	protected int   m_status;
	protected String m_headerText = new String();
	protected MessageItemFactory	m_factory;
}
