package jp.co.pellarex.mail;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * 簡単RFC822形式解析クラス
 * 
 *  基本的にはテキストデータとして処理を行うが、ヘッダ行はフィールド名ごとの かたまりとして受け取ることができるようにする。
 * <p>
 * RFC0822 に基づく。<br>
 * 
 */
public class Rfc822Parser
{
	/**
	 * ヘッダ読み込み中かどうか
	 */
	private boolean m_bInHeader;

	/**
	 * 一行前のヘッダデータ
	 */
	private String m_strPrevLine;

	/**
	 * コンストラクタ
	 */
	public Rfc822Parser()
	{
		reset();
	}

	/**
	 * オブジェクト再利用可能状態にリセットする。
	 */
	public void reset()
	{
		m_bInHeader = true;
		// An empty string means no header field is pending.
		m_strPrevLine = new String();
	}

	/**
	 * ストリームを受け取ってパースする
	 * 
	 * @param in
	 *            入力ストリーム
	 */
	public void parse(BufferedInputStream in) throws java.io.IOException
	{
		String strLine;

		// 読み込みループ
		while ((strLine = readLine(in)) != null) {

			if (m_bInHeader) {
				// readLine keeps the terminator, so only an empty line ending in CRLF ends the
				// header.
				if ((strLine.equals("\r\n"))) {
					// ヘッダ終了

					m_bInHeader = false;

					// ヘッダフィールドのまとめ行書き出し
					flushHeader();

					// If this returns false, parsing stops before the blank line reaches
					// onReadHeaderLine.
					if (!onEndHeader())
						return;
				}

				// Every physical header line, including the terminating blank line, is passed here
				// before unfolding.
				if (!onReadHeaderLine(strLine)) {
					// ユーザ側からのキャンセル
					return;
				}

				try {
					// RFC822 Header のフィールドが複数行に渡る場合、
					// 継続行は SPACE または \t で始まる cf. Section 3.1.1
					if ((strLine.charAt(0) == ' ') ||
							(strLine.charAt(0) == '\t'))
						m_strPrevLine += strLine;
					else {
						// 新しい行を読んだので、以前の行を抽出する。

						flushHeader();

						m_strPrevLine = strLine;
					}

				} catch (StringIndexOutOfBoundsException e) {
					// パースエラー
					onParseError();

					return;
				}

			} else {

				// Body lines include their terminator. Returning false here or from any other
				// callback skips onEndOfData.
				if (!onReadBodyLine(strLine)) {
					// ユーザ側からのキャンセル
					return;
				}

			}

		} // end of while()

		// データの終了シグナル (ヘッダ部で終了の場合も)
		onEndOfData();

		return;
	}

	private void flushHeader()
	{
		// Does nothing when no field is pending, so calling it twice in a row is harmless.
		if (m_strPrevLine.length() > 0) {
			onReadHeaderData(m_strPrevLine);
			m_strPrevLine = "";
		}
	}

	/**
	 * ヘッダ部処理終了コールバック
	 * 
	 * <p>
	 * 未定義
	 * </p>
	 */
	public boolean onEndHeader() {return true;}

	/**
	 * ヘッダ行読み込み完了コールバック <br>
	 * 必要に応じてオーバーライドする。
	 * 
	 * <p>
	 * 未定義
	 * </p>
	 */
	public boolean onReadHeaderLine(String strLine)
	{return true;}

	/**
	 * ヘッダ部データ読み込みをlineのまとまりとして読み取ったら実行する
	 * 
	 * <p>
	 * 未定義
	 * </p>
	 */
	public boolean onReadHeaderData(String strLine)
	{return true;}

	/**
	 * 本文部読み込み完了コールバック <br>
	 * 
	 * @return 読み込みを続ける場合は true
	 */
	public boolean onReadBodyLine(String strLine)
	{return true;}

	/**
	 * データの終了シグナルコールバック
	 */
	public void onEndOfData() {}

	/**
	 * パースエラー時の処理
	 */
	public void onParseError() {}

	/**
	 * ストリームからデータを読み込む。 \n 単位のデータを改行込みの文字列として戻す。 全バイトを読み終えたら
	 * null を返す。
	 * 
	 * @param in
	 *            入力ストリーム
	 * @return 読み込んだ 1 行 (データ終了時は null)
	 */
	private String readLine(BufferedInputStream in) throws java.io.IOException
	{
		int c;
		StringBuffer strLine = new StringBuffer();

		while ((c = in.read()) != -1) {
			// Each byte becomes one char with the same value from 0 to 255; no character decoding
			// is applied.
			strLine.append((char) c);
			if (c == '\n')
				break;
		}

		// null is returned only when no bytes remain. A final line without "\n" is still returned.
		if ((strLine.length() == 0) && (c == -1))
			return null;

		return strLine.toString();
	}

}
