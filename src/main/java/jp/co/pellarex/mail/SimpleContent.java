package jp.co.pellarex.mail;

import jp.co.pellarex.mime.ContentDisposition;

/**
 * 簡単コンテンツ
 * 
 * メッセージパートをそのまま本文として保持する。
 * 
 */

public abstract class SimpleContent extends MimeContent
{
	/**
	 * ファイル名が取得出来ない場合のデフォルトファイル名
	 */
	public static final String FILE_NO_NAME = "(MIME DATA)";

	/**
	 * 代替候補パートであるかどうか
	 */
	private boolean isAlternativePart = false;

	/**
	 * The part size is left at -1.
	 */
	public static SimpleContent create(MimeHeader header, MessageBody body)
	{
		return new SimpleContentImpl(header, body);
	}

	/**
	 * 添付パートかどうか
	 */
	public final boolean isAttachmentPart()
	{
		ContentDisposition cd = getContentDisposition();
		return cd.isAttachment();
	}

	/**
	 * The Integer is unboxed in the constructor, so passing null throws NullPointerException.
	 */
	public static SimpleContent create(MimeHeader header, MessageBody body,
			Integer size)
	{
		return new SimpleContentImpl(header, body, size);
	}

	/**
	 * このコンテンツの Body を渡す。
	 */
	public abstract MessageBody getBody();

	/**
	 * テキストコンテンツ判定
	 * <p>
	 * コンテンツタイプとそれ以外の組み合わせで決める。 cf. RFC2045 5.2 参照。
	 * <p>
	 * 
	 * @return 本コンテンツの内容がテキストの場合は真
	 */
	public abstract boolean isTextPart();

	/**
	 * コンテンツ名 <br>
	 * 名前を持っていない場合は {@link #FILE_NO_NAME} を返す。
	 */
	public abstract String toString();

	/**
	 * コンテンツ名 <br>
	 * 名前を持っていない場合はnullを返す。
	 */
	public abstract String getFileName();

	/**
	 * パートのサイズを返す。 <br>
	 * cf. BODYSTRUCTURE参照
	 * 
	 * @return パートサイズ
	 * 
	 */
	public abstract int getSize();

	/**
	 * ビジタ受け入れ
	 * 
	 * @param visitor
	 *            訪問者
	 * @param level
	 *            階層レベル
	 */
	public void accept(MessageVisitor visitor, int level)
	{
		// The header and body are visited before the part itself.
		getHeader().accept(visitor, level);
		getBody().accept(visitor, level);
		visitor.visit(this, level);
	}

	public abstract void assignSectionName(String section);

	/**
	 * 本文の取出し．
	 * <p>
	 * 本文中では，割り当てられたTransfer Encording が解除され， ISO-2022-JP -> utf -16へと変換される．ISO-2022-JPを設定していない場合、デフォルトはISO-2022-JPを使用する。
	 * 
	 * @return 本文
	 */
	public abstract String getText();

	public abstract byte[] getBytes();

	/**
	 * 代替候補パートかどうかを設定する
	 */
	public void setAlternativePart(boolean b)
	{
		// The flag is false until set here.
		this.isAlternativePart = b;
	}

	/**
	 * 代替候補パートかどうか
	 */
	public boolean isAlternativePart()
	{
		return this.isAlternativePart;
	}

}
