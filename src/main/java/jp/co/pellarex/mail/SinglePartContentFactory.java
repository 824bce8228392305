/*
 * Parses a single-part body by passing every line to one inner factory, chosen from the header's
 * Content-Type. For message/rfc822, a MessageFactory parses the enclosed mail as a full message,
 * and getProduct wraps the result in CapsuledContent. Any other type uses a MessageBodyFactory,
 * and the result becomes a SimpleContent.
 */
package jp.co.pellarex.mail;

import jp.co.pellarex.mime.ContentType;

/**
 * 単一パートコンテンツの構文解析用クラス <p/>
 */

class SinglePartContentFactory extends MessageItemFactory
{
	protected MimeHeader m_header;

	protected MessageItemFactory m_textFactory = null;

	protected boolean m_bCapsuledMessage;

	/**
	 * コンストラクタ 空メッセージを取得する場合
	 */
	public SinglePartContentFactory()
	{}

	/**
	 * コンストラクタ
	 * 
	 * @param header
	 *            パートのヘッダ
	 */
	public SinglePartContentFactory(MimeHeader header)
	{
		m_header = header;

		ContentType contentType = new ContentType(m_header);

		// The type and subtype are compared without regard to case, so MESSAGE/RFC822 also counts
		// as an enclosed mail.
		if (contentType.getType().equalsIgnoreCase("message")
				&& contentType.getSubType().equalsIgnoreCase("rfc822")) {
			// カプセル化されたメールはメッセージとして解析する
			m_bCapsuledMessage = true;
			m_textFactory = new MessageFactory();
		} else {
			m_bCapsuledMessage = false;
			m_textFactory = new MessageBodyFactory();
		}
	}

	/**
	 * 行を解釈する。
	 */
	public void interpret(String line) throws MessageFactoryException
	{
		m_textFactory.interpret(line);
	}

	/**
	 * 本文などを含めた構造化されたコンテンツを生成する。
	 * 
	 * @return 新しいコンテンツ
	 */
	public MessageItem getProduct()
	{
		// The no-argument constructor leaves the factory null, so the product is null.
		if (m_textFactory == null)
			return null;

		if (m_bCapsuledMessage)
			return new CapsuledContent(m_header,
					(MimeContent) m_textFactory.getProduct());
		else
			return SimpleContent.create(m_header,
					(MessageBody) m_textFactory.getProduct());
	}

}
