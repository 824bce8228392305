/*
 * Builds an HTML version of a message in one buffer while the visitor walks it. Each header
 * becomes a green table of Subject, From, To, Cc and Date, and each plain-text part becomes a
 * paragraph with a <BR> after every line. Parts deeper than level 1 are wrapped in BLOCKQUOTE
 * tags, opened by the header visit and closed after the text. Call getHtmlText after the walk to
 * get the result.
 */
package jp.co.pellarex.mail;

import java.io.BufferedReader;
import java.io.StringReader;

import jp.co.pellarex.text.HtmlAnchorFormat;
import jp.co.pellarex.util.Text;

public class HtmlTextConvertVisitor extends MessageVisitor {
	private StringBuffer _buffer = new StringBuffer();
	public String getHtmlText() {
		return _buffer.toString();
	}

	public String getAttachImageURL() {
		return null;
	}
	
	public String getAttachDataName(SimpleContent message) {
		return message.toString();
	}

	public void visit(SimpleContent message,int level) {
		{
			if( !message.isTextPart() )  // プレーンテキスト以外
				return;
		}
		String s = message.getText();
		try {
			BufferedReader in = new BufferedReader(new StringReader(s));
			String line;
			_buffer.append( "<P>" );
			String line2;
			
			while( (line=in.readLine())!=null ) {
				// Each line first passes through HtmlAnchorFormat; a line that then starts with >
				// or | counts as quoted and is shown in blue italics.
				line2 = (new HtmlAnchorFormat(line)).format();
				if( line2.length()>0 && (line2.charAt(0)=='>' || line2.charAt(0)=='|') ) {
					_buffer.append( "<FONT COLOR=\"#0000ff\"><I>" + line2 + "</I></FONT><BR>" );
				}
				else
					_buffer.append( line2 + "<BR>" );
			}
			_buffer.append( "</P>" );
			// Closes as many BLOCKQUOTE levels as the header visit at the same level opened; at
			// level 1 or below none are opened.
			if( level>1 ) {
				for(int n=0;n<level;n++) 
					_buffer.append("</BLOCKQUOTE>" );
			}
		}
		catch( Exception e )
		{
			
		}
	}

	final static String[][] headerTable =
	{
		{ "Subject","題名" },
		{ "From","発信者" },
		{ "To","宛先" },
		{ "Cc","写し" },
		{ "Date","日時" }
	};
	
	public void visit(MessageHeader header,int level) {
		if( level>1 ) {
			for(int n=0;n<level;n++) 
				_buffer.append("<BLOCKQUOTE>" );
		}

		_buffer.append( "<TABLE BORDER=\"0\" WIDTH=\"100%\" BGCOLOR=\"#CCFFCC\">" );
		for( int n=0; n<headerTable.length; n++ ) {
			String value = header.extract(headerTable[n][0]);
			// Fields with empty values get no row; values are HTML-escaped and labels come from
			// headerTable.
			if( value.length()!=0 ) {
				_buffer.append( "<TR>" );
				_buffer.append( "<TD WIDTH=\"7%\"><P ALIGN=\"RIGHT\"><B>" + headerTable[n][1] + "</B></TD>");
				_buffer.append( "<TD WIDTH=\"93%\">" + Text.escapeHtmlText(value) + "</TD>");
				_buffer.append( "</TR>" );
			}
		}
		_buffer.append( "</TABLE>");
	}
}
