/*
 * Wraps an embedded message as one MIME part: it names its own section, passes numbering down to
 * the inner message, and visits the header, then the inner message one level deeper, then itself.
 */
package jp.co.pellarex.mail;

public class CapsuledContent extends MimeContent {
	private MimeContent _inner_message;

	
	public CapsuledContent(MimeHeader header, MimeContent message) {
		_header = header;
		_inner_message = message;
	}

	public void assignSectionName(String base_section) {
		_header.setSectionName(base_section+_header.getSectionType());
		// The header is named before this default applies, so at top level it gets only its
		// section type, while the inner message numbers under "1.".
		if( base_section.length()==0 ) base_section = "1.";
		_inner_message.assignSectionName(base_section);
	}
	
	public MimeContent getInnnerMessage()
	{
		return _inner_message;
	}
	
	public void accept(MessageVisitor visitor,int level) {
		getHeader().accept(visitor,level);
		_inner_message.accept( visitor,level+1);
		visitor.visit( this, level);
	}
}
