/*
 * Header of a top-level message: it parses like MimeHeader but reports section type HEADER and
 * dispatches to the MessageHeader visitor overload.
 */
package jp.co.pellarex.mail;

public class MessageHeader extends MimeHeader {
	public MessageHeader( String header) {
		super( header);
	}

	@Override
	public String getSectionType() {
		return "HEADER";
	}
	
	@Override
	public void accept( MessageVisitor visitor, int level) {
		visitor.visit( this, level);
	}
}
