package jp.co.pellarex.xgate.util;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.ImapServer;
import jp.co.pellarex.xgate.SectionData;

/**
 * 仮想テキストを提供する抽象クラス。<br>
 * 
 * <br>仮想テキストは1つの文字列として扱われ、元データの擬似的なデータの複製となる。
 * 本クラスでは、仮想テキストの取得方法を規定する。
 */
public abstract class VirtualText {

	/**
	 * 管理する仮想テキストのファクトリメソッド。<br>
	 * IMAP 以外は未対応のため null を返す。<br>
	 * @param vt 管理したい仮想テキスト名
	 * @return VirtualText 仮想テキストクラス
	 */
	public static VirtualText createInstance( String vt ) {

		// Only "IMAP" gives an instance. "POP" and every other name return null, so callers must
		// check. Matching is case-sensitive and vt must not be null.
		if( vt.equals( "IMAP" ) ) return new ImapVirtualText();
		else if( vt.equals( "POP" ) ) return null;
		else return null;
	}

	/**
	 * ページ数を設定します。<br>
	 * @param page ページ数
	 */
	public abstract void setPage( int page );
	
	/**
	 * ページ単位で処理領域を切り替える。<br>
	 * @param uid 対象のメッセージUID
	 * @param content 対象のコンテント
	 */
	public abstract void setSection( MessageUid uid, SimpleContent content );
	
	/** 現在の表示行を返す */
	public abstract String getLine();
	/** 指定した表示行を返す **/
	public abstract String getLine( int showLine );
	/** 終了処理 **/
	public abstract void setEnd();
	/** ヘッダ情報を表示するかどうかの判断。<br>
	 * trueの場合は表示する。<br>
	 */
	public abstract boolean isShowHeader( Integer partSection );
	/** 現在の表示ページ **/
	public abstract int getShowPageNo();
	/** キャッシュページ数の設定 **/
	public abstract void setCachePageSize( int pageSize );
	/** キャッシュページ数の取得。<br>
	 * @return int
	 */
	public abstract int getCachePageSize();
	/** 読み込まれたデータサイズの設定 **/
	public abstract void setReadDataSize( int datasize );
	/** 読み込まれたデータサイズの取得 **/
	public abstract int getReadDataSize();
	/** 増分されたデータサイズの設定 **/
	public abstract void setAddDataSize( int dataSize );
	/** 増分されたデータサイズの取得 **/
	public abstract int getAddDataSize();
	/** セクションの取得 **/
	public abstract String getSectionName();

	/** UIDを取得する **/
	public abstract MessageUid getUid();

	/** サーバを取得する **/
	public abstract ImapServer getServer();
	/** サーバを設定する **/
	public abstract void setServer( ImapServer server );
	/** 添付ファイル名を設定する **/
	public abstract void setAttachFileName( String name );
	/** 添付ファイル名を取得する **/
	public abstract String getAttachFileName();

	public abstract SectionData getSectionData();

	public abstract String fetchPart( long size, String prefix, long offset, long bodyStructSize );
}
