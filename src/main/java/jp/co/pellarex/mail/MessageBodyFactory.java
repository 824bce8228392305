/*
 * Collects body lines and adds CRLF after each one, including the last; getProduct wraps the text
 * gathered so far in a new MessageBody.
 */
package jp.co.pellarex.mail;

class MessageBodyFactory extends MessageItemFactory {
	protected StringBuffer buffer;
	
	public MessageBodyFactory() {
		buffer = new StringBuffer();
	}
	
	public void interpret(String line) {
		buffer.append(line);
		buffer.append("\r\n");
	}

	public MessageItem getProduct() {
		return new MessageBody(buffer.toString());
	}
}
