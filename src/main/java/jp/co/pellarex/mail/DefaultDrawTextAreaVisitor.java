/*
 * Writes a message's top-level content into a Swing text area: header fields become labelled
 * lines, then each simple part's text is appended, and anything nested deeper than level 1 is
 * skipped.
 */
package jp.co.pellarex.mail;

import javax.swing.JTextArea;

public class DefaultDrawTextAreaVisitor extends MessageVisitor {
		private JTextArea textArea;
    	
		public DefaultDrawTextAreaVisitor(JTextArea t) {
    		textArea = t;
    	}
    	
		public void visit(SimpleContent message,int level) {
			if( level>1 ) return;
			
			String s = message.getText();
			if( s!=null )
				textArea.append(s);
		}

		public void visit(MessageHeader header,int level)
		{
			if( level>1 ) return;
			
			// ヘッダ表示の作成 swing版
			String[][] header_tbl = {
				{ "Subject",	"題名: " },
				{ "From",		"発信者: " },
				{ "To",			"宛先: " },
				{ "Cc",			"写し: " },
				{ "Date",		"日時: " },
			};
			String result = new String();
			// Only fields with a non-empty value get a line; if none do, nothing is appended, not
			// even the blank separator line.
			for( int n=0; n<header_tbl.length; n++ ) {
				String value = header.extract(header_tbl[n][0]);
				if( value.length()!=0 ) {
					result += header_tbl[n][1] + value + "\r\n";
				}
			}
			if( result.length()>0 ) {
				textArea.append(result);
				textArea.append("\r\n");
			}
		}
}
