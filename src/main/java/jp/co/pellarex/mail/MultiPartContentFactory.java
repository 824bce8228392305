/*
 * Parses a multipart MIME entity one line at a time with a small state machine. Header lines, when
 * the no-argument constructor is used, are gathered until an empty line and then parsed to get the
 * boundary strings. Lines before the first delimiter go to the preamble factory, lines between
 * delimiters go to a new MessageFactory for each part, and lines after the closing delimiter go to
 * the epilogue factory. getProduct then builds a MultiPartContent from all these factories'
 * products, with the parts in the order they were read.
 */
package jp.co.pellarex.mail;

import java.util.Enumeration;
import java.util.Vector;

/**
 * マルチパートコンテンツファクトリ
 * 
 *  メッセージをパースし、マルチパートコンテンツのオブジェクトを生成する。 <br>
 * 必要数の {@link MessageFactory} を 持つ。
 * 
 */
class MultiPartContentFactory extends MessageItemFactory
{
	/**
	 * ヘッダ行処理中の場合
	 */
	static final int ST_HEADER = 0;

	/**
	 * 前文を読み込み中の場合
	 */
	static final int ST_PRETEXT = 1;

	/**
	 * 本文を読み込み中の場合
	 */
	static final int ST_CONTENTS = 2;

	/**
	 * あとがきを読み込み中の場合
	 */
	static final int ST_AFTERTEXT = 3;

	/**
	 * DATA BODYの終わりを読み込み中の場合
	 */
	static final int ST_END = 4;

	/**
	 * 解析処理状態
	 */
	protected int m_status;

	/**
	 * パート間の区切りを表す文字列
	 */
	protected String m_strBoundary;

	/**
	 * マルチパートテキスト終了を表す文字列
	 */
	protected String m_strEndBoundary;

	/**
	 * ヘッダ行格納領域 文字列の形でのとりまとめ
	 */
	protected String m_headerText;

	/**
	 * ヘッダフィールド
	 */
	protected MimeHeader m_header;

	/**
	 * Collects the preamble, meaning every line before the first boundary delimiter.
	 */
	protected MessageBodyFactory m_preTextFactory = new MessageBodyFactory();

	/**
	 * Collects the epilogue, meaning lines after the closing delimiter, except a lone "." line.
	 */
	protected MessageBodyFactory m_afterTextFactory = new MessageBodyFactory();

	/**
	 * 各コンテンツを解析するファクトリコレクション (vector 形式)
	 */
	protected Vector m_partFactories = new Vector();

	/**
	 * 現在解析中のコンテンツオブジェクトファクトリ
	 */
	protected MessageFactory m_curContentFactory;

	/**
	 * コンストラクタ
	 * 
	 *  ヘッダ行の解析から開始する。
	 * 
	 */
	public MultiPartContentFactory()
	{
		// Without a header argument, interpret must first collect header text until an empty line
		// arrives.
		m_status = ST_HEADER;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param header
	 *            マルチパート要素のヘッダデータ
	 */
	public MultiPartContentFactory(MimeHeader header)
	{
		m_header = header;
		// The header is already parsed, so parsing starts at the preamble and the
		// header-collecting state is skipped.
		m_status = ST_PRETEXT;
		makeBoundary(header);
	}

	/**
	 * バウンダリ定義文字列の生成
	 * 
	 * @param header
	 *            ヘッダデータ
	 */
	protected void makeBoundary(MimeHeader header)
	{
		String boundary = header.getBoundary();

		if (boundary == null)
			return;

		// For example, boundary abc gives the delimiter "--abc" and the close delimiter "--abc--".
		// isBoundary matches these by exact equality only.
		m_strBoundary = "--" + boundary;
		m_strEndBoundary = "--" + boundary + "--";
	}

	/**
	 * 行解析
	 * 
	 * 現在の状態を参照し、行の状態を判定&蓄積する。 ヘッダ処理中は空行が来るまでヘッダ行を蓄積する。
	 * 
	 * @param line
	 *            テキストデータの 1 行
	 */
	public void interpret(String line) throws MessageFactoryException
	{
		int nBoundaryState;

		switch (m_status) {
			case ST_HEADER:
				// An empty line ends the header block; the gathered text is parsed and the
				// boundary is derived from it.
				if (line.length() == 0) {
					// ヘッダ部があるとき

					m_header = new MimeHeader(m_headerText);
					m_status = ST_PRETEXT;
					makeBoundary(m_header);

				} else {
					// ヘッダ部を蓄積する。

					if (m_headerText == null)
						m_headerText = "";
					// Each line is joined back with CRLF, so MimeHeader gets the text in its
					// original multi-line header form.
					m_headerText += line;
					m_headerText += "\r\n";
				}
				break;

			case ST_PRETEXT:
				// 前文の処理中

				nBoundaryState = isBoundary(line);

				// The first delimiter opens the first part; its factory is built with the true
				// flag, while later parts use the no-argument constructor.
				if (nBoundaryState == BOUNDARY) {
					// マルチパートコンテンツの最初である。

					m_status = ST_CONTENTS;

					// コンテンツ型ファクトリの生成
					m_curContentFactory = new MessageFactory(true);
					// Part factories are stored in the order they appear, and getProduct emits the
					// parts in that same order.
					m_partFactories.addElement(m_curContentFactory);

				} else if (nBoundaryState == END_BOUNDARY) {
					// それより下は処理しないが、一応遷移だけはさせる。

					m_status = ST_AFTERTEXT;

				} else {
					// 今までどおりプリテキストとして処理をする。

					m_preTextFactory.interpret(line);
				}
				break;

			case ST_CONTENTS:
				// コンテンツ処理中

				nBoundaryState = isBoundary(line);

				// A further delimiter closes the current part by replacing m_curContentFactory.
				// The finished factory stays in m_partFactories.
				if (nBoundaryState == BOUNDARY) {
					// 次のコンテンツの区切りがある。

					m_status = ST_CONTENTS;

					// コンテンツ型ファクトリの生成
					m_curContentFactory = new MessageFactory();
					m_partFactories.addElement(m_curContentFactory);

				} else if (nBoundaryState == END_BOUNDARY) {
					// それより下は破棄する。

					m_status = ST_AFTERTEXT;

				} else {
					// 今までどおりコンテンツとして処理をする。

					m_curContentFactory.interpret(line);
				}
				break;

			case ST_AFTERTEXT:
				// A lone "." line is dropped and the state stays in the epilogue.
				if (line.equals(".")) {
					// 終端行はあとがきに取り込まない。
					m_status = ST_AFTERTEXT;
				} else {
					// あとがきのテキストをそのまま取り込む。

					m_afterTextFactory.interpret(line);

				}
				break;

			case ST_END:
				// すでにDATA BODYが終了した。
				break;

			default:
				// 未定義の状態の場合
				break;
		}
	}

	/**
	 * 構造化されたコンテンツを生成する。
	 * 
	 * @return 本文などを含めた構造化されたコンテンツを生成する。
	 */
	public MessageItem getProduct()
	{
		// Works in any state; if no delimiter was seen, the result has only a preamble and no
		// parts.
		MultiPartContent content = new MultiPartContent(m_header);

		content.setPreText(m_preTextFactory.getProduct());
		content.setAfterText(m_afterTextFactory.getProduct());

		Enumeration epart = m_partFactories.elements();
		while (epart.hasMoreElements()) {
			MessageItemFactory factory = (MessageItemFactory) epart
					.nextElement();

			content.addPart(factory.getProduct());
		}

		return content;
	}

	// 境界線 (マルチパートのテキスト同士の区切り) か否か
	static final int NOT_BOUNDARY = 0;
	static final int BOUNDARY = 1;
	static final int END_BOUNDARY = 2;

	/**
	 * 指定文字列が、境界線か否かチェック RFC2045 $5, RFC2046 $5 による
	 * 
	 * @param line
	 *            判定する文字列
	 * @return 真 BOUNDARY , END_BOUNDARY (最後のバウンダリの場合) 偽 NOT_BOUNDARY
	 */
	protected int isBoundary(String line)
	{
		// The delimiter is checked before the close delimiter; because equality is exact, the
		// order does not change the result.
		if (m_strBoundary.equals(line)) {
			return BOUNDARY;
		}

		if (m_strEndBoundary.equals(line)) {
			return END_BOUNDARY;
		}

		return NOT_BOUNDARY;
	}

}
