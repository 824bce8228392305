/*
 * Checked exception signalling that an unknown language was requested.
 */
package jp.co.pellarex.xgate.util;

/**
 * 未知の言語を指定したことを表すクラス。<br>
 */
public class UnknownLaguageException extends Exception {

	/**
	 * デフォルトコンストラクタ。<br>
	 */
	public UnknownLaguageException() {
		super();
	}

	/**
	 * 文字列を使ったコンストラクタ。<br>
	 * @param message メッセージ
	 */
	public UnknownLaguageException( String message ) {
		super( message );
	}
}
