/*
 * Holds a message body as one string (null when built without text) and hands itself to the
 * visitor at the given level.
 */
package jp.co.pellarex.mail;

public class MessageBody extends MessageItem {
	private String body;
	
	public MessageBody(String text) {
		body = text;
	}

	public MessageBody() {
		body = null;
	}
	
	public void setData(String data) {
		body = data;
	}
	
	public String toString() {
		return body;
	}

	public void accept(MessageVisitor visitor,int level) {
		visitor.visit(this,level);
	}
}
