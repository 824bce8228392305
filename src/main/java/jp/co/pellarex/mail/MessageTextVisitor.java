package jp.co.pellarex.mail;

/**
 * メッセージのText部分から取得する
 */
public class MessageTextVisitor extends MessageVisitor {
	public String getText() { return _buffer;}
	
	private String _buffer = null;
	
	/**
	 * METHOD NAME	: visit<br>
	 * <br>
	 * DESCRIPTION<br>
	 * 		単数ContentはここでVisitorを実行する<br>
	 * 
	 * @param message
	 * @param level
	 */
	public void visit( SimpleContent message, int level) {
		if ( message.isTextPart()) {
			// Only the first text part visited is kept and later ones are ignored. The result
			// stays null when no part is text.
			if ( _buffer==null) {
				_buffer = message.getText();
			}
		}
	}
}
