package jp.co.pellarex.xgate.util;

import jp.co.pellarex.net.MessageUid;

/**
 * メッセージ未発見例外。<br>
 */
public class MessageNotFoundException extends Exception {

	/** メッセージUID */
	private MessageUid uid;
	
	/**
	 * デフォルトコンストラクタ。<br>
	 */
	public MessageNotFoundException() {
		super();
	}

	/**
	 * メッセージを指定するコンストラクタ。<br>
	 * @param message メッセージ
	 */
	public MessageNotFoundException( String message ) {
		super( message );
	}

	/**
	 * コンストラクタ。<br>
	 * @param uid UID
	 */
	public MessageNotFoundException( MessageUid uid ) {
		super();
		
		// The uid is kept only in this field; this constructor leaves the exception message null.
		this.uid = uid;
	}
}
