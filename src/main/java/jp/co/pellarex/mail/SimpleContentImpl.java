/*
 * Holds one MIME part's header and its raw body text, and decodes them on request. getText undoes
 * Base64 or Quoted-Printable, then converts the result using the part's charset, with ISO-2022-JP
 * as the default. getBytes returns the decoded bytes. assignSectionName gives the header and the
 * body their IMAP FETCH section names. File names are looked up first in Content-Disposition and
 * then in the Content-Type name parameter.
 */
package jp.co.pellarex.mail;

import java.io.UnsupportedEncodingException;

import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.ContentDisposition;
import jp.co.pellarex.mime.ContentTransferEncoding;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.mime.QuotedPrintable;
import jp.co.pellarex.net.imap.ImapStringConverter;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;

/**
 * 簡単コンテンツ <br>
 * メッセージパートをそのまま本文として保持する。<br>
 */

class SimpleContentImpl extends SimpleContent
{
	private MessageBody _body;

	/**
	 * Stays -1 when the two-argument constructor is used, so getSize returns -1 when the size is
	 * unknown.
	 */
	private int _size = -1;

	/**
	 * コンストラクタ
	 * 
	 * @param header
	 *            ヘッダ部
	 * @param body
	 *            本文部
	 */
	SimpleContentImpl(MimeHeader header, MessageBody body)
	{
		Logger.assertTrue(body != null, this);
		Logger.assertTrue(header != null, this);

		_header = header;
		_body = body;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param header
	 *            ヘッダ部
	 * @param body
	 *            本文部
	 * @param size
	 *            パートのサイズ
	 */
	SimpleContentImpl(MimeHeader header, MessageBody body, Integer size)
	{
		Logger.assertTrue(body != null, this);
		Logger.assertTrue(header != null, this);

		_header = header;
		_body = body;
		// The Integer is auto-unboxed, so a null size throws NullPointerException.
		_size = size;
	}

	/**
	 * Body 属性値を渡す。
	 */
	public MessageBody getBody()
	{
		return _body;
	}

	/**
	 * 本文のサイズを返す。
	 * 
	 * @return 本文のサイズ
	 * 
	 */
	public int getSize()
	{
		return _size;
	}

	/**
	 * テキストコンテンツ判定
	 * <p>
	 * コンテンツタイプとそれ以外の組み合わせで決める。 cf. RFC2045 5.2 参照。
	 * <p>
	 * 
	 * @return 本コンテンツの内容がテキストの場合は真
	 */
	public boolean isTextPart()
	{
		ContentType ct = getContentType();

		// The text and message types, and a missing type, count as text; for example, image/png
		// returns false.
		if (ct.isType("text") || ct.isType("message")) {
			// コンテンツタイプ指定が text または message の場合はテキスト

		} else if (ct.getType().length() == 0) {
			// コンテンツタイプ未入力の場合もテキスト

		} else {

			return false;
		}

		return true;
	}

	/**
	 * コンテンツ名 <br>
	 * 名前を持っていない場合は FILE_NO_NAME を返す。
	 */
	public String toString()
	{
		ContentType ct = getContentType();
		ContentDisposition cd = getContentDisposition();
		// With no disposition, toString returns "noname". Otherwise it tries the disposition
		// filename, then the Content-Type name parameter, then FILE_NO_NAME.
		if (cd == null) {
			return "noname";
		}

		String fileName = cd.getFileName();
		if (fileName == null) {
			fileName = ct.getParameterValue("name");
		}
		if (fileName == null) {
			fileName = SimpleContent.FILE_NO_NAME;
		}
		return fileName;
	}

	/**
	 * セクション名を各オブジェクトに指定する。
	 * <p>
	 * RFC3501 6.4.5. FETCH Command [section-text] 参照
	 * 
	 * @param section
	 *            このコンテンツのセクション
	 */
	public void assignSectionName(String section)
	{
		// Example: with section "1.2." and section type "MIME", the header becomes "1.2.MIME" and
		// the body becomes "1.2". With type "HEADER", the body becomes "1.2.TEXT". An empty
		// section leaves the body's name unchanged.
		_header.setSectionName(section + _header.getSectionType());

		if (_header.getSectionType().equalsIgnoreCase("HEADER"))
			_body.setSectionName(section + "TEXT");
		else {

			// 末尾の「.」を除く
			if (section.length() > 0)
				_body.setSectionName(section.substring(0, section.length() - 1));
		}
	}

	/**
	 * 本文の取出し．
	 * <p>
	 * 本文中では，割り当てられたTransfer Encording が解除され， ISO-2022-JP -> utf -16へと変換される．ISO-2022-JPを設定していない場合、デフォルトはISO-2022-JPを使用する。
	 * 
	 * @return 本文
	 */
	public String getText()
	{
		if (_body == null)
			return null;

		Logger.assertTrue(_body != null, this);

		byte[] bytes = null;
		ContentType ct = new ContentType(_header);

		String text = null;

		// Non-text parts return null, so callers must use getBytes for binary content.
		if (!isTextPart())
			return text;

		// Content-Transfer-Encodingに従って変換する
		ContentTransferEncoding cte = _header.getContentTransferEncoding();

		// Encoding code 1 is handled as Base64 and 2 as Quoted-Printable. Any other code leaves
		// text null, so the raw body is used.
		if (cte.getEncoding() == 1) {

			// BASE64 のデコード
			bytes = Base64.decode(_body.toString());
			try {
				text = Code.toRawString(bytes);
			} catch (Exception e) {} // UnsupportedEncodingException 発生しない

		} else if (cte.getEncoding() == 2) {

			// QuotedPrintable のデコード
			bytes = QuotedPrintable.decode(_body.toString());
			try {
				text = Code.toRawString(bytes);
			} catch (Exception e) {} // UnsupportedEncodingException 発生しない
		}

		// Content-Transfer-Encodingの変換が失敗した場合
		if (text == null)
			text = _body.toString();

		// charset に従って取り出す。

		Charset charset = ct.getCharset();
		if (charset == null)
			charset = Charset.ISO_2022_JP;

		String char_encoding = charset.getJavaEncoding();

		ImapStringConverter converter = new ImapStringConverter();

		// The converter is given a Java encoding name, not the MIME charset label.
		String result = converter.convert(text, char_encoding);

		return result;
	}

	public byte[] getBytes()
	{
		// Returns null when there is no body or its text is null.
		if (_body == null || _body.toString() == null)
			return null;

		Logger.assertTrue(_body != null, this);

		byte[] bytes = null;

		// Content-Transfer-Encodingに従って変換する
		ContentTransferEncoding cte = _header.getContentTransferEncoding();

		if (cte.getEncoding() == 1) {

			// BASE64 のデコード
			bytes = Base64.decode(_body.toString());
			return bytes;

		} else if (cte.getEncoding() == 2) {

			// QuotedPrintable のデコード
			bytes = QuotedPrintable.decode(_body.toString());
			return bytes;
		}

		try {
			// ISO-8859-1 maps each character from 0 to 255 to one byte of the same value;
			// characters above 255 become '?'.
			bytes = _body.toString().getBytes("8859_1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString()); // should NOT HAPPEN
		}

		// それ以外のエンコーディングは本文をそのままバイト列にする
		return bytes;
	}

	public String getFileName()
	{
		ContentType ct = getContentType();
		ContentDisposition cd = getContentDisposition();

		// Unlike toString, this has no FILE_NO_NAME fallback and returns null when neither source
		// gives a name.
		String fileName = cd.getFileName();
		if (fileName == null) {
			fileName = ct.getParameterValue("name");
		}
		return fileName;
	}
}
