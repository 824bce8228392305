package jp.co.pellarex.mail;

/**
 * Every method is a no-op, so a subclass overrides only the node types it needs. Which visit
 * overload runs depends on the static type of the node each accept passes in.
 */
public class MessageVisitor {
	// テキストの取得
	public String getText() { return null;}
	
	// 次ページが存在するかどうか。
	public boolean isExistNextPage() { return false;}
	
	/**
	 * メール分解時に呼び出される。<br><br>
	 * 
	 * @param message
	 * @param level
	 */
	public void visit( CapsuledContent message, int level) {}
	
	/**
	 * メール分解時に呼び出される。<br><br>
	 * 
	 * @param message
	 * @param level
	 */
	public void visit( SimpleContent message, int level) {}

	/**
	 * メール分解時に呼び出される。<br><br>
	 * 
	 * @param message
	 * @param level
	 */
	public void visit( MultiPartContent message, int level) {}

	/**
	 * メール分解時に呼び出される。<br><br>
	 * 
	 * @param header
	 * @param level
	 */
	public void visit( MimeHeader header, int level) {}

	/**
	 * メール分解時に呼び出される。<br><br>
	 * 
	 * @param header
	 * @param level
	 */
	public void visit( MessageHeader header, int level) {}
	
	/**
	 * メール分解時に呼び出される。<br><br>
	 * 
	 * @param body
	 * @param level
	 */
	public void visit( MessageBody body, int level) {}

}
