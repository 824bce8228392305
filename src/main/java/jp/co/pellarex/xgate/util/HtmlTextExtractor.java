/*
 * Pulls readable text out of an HTML document by running Swing's ParserDelegator with a callback
 * that appends to a StringBuffer. Text is kept only while a flag is on: an opening html tag turns
 * it on and the closing tag turns it off, while meta start and end tags switch it off and back on.
 * Newlines are added for br and p reported as simple tags, for the end of title, p and div, and
 * for the parser's end-of-line callback.
 */
package jp.co.pellarex.xgate.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * HTML文書からテキスト部分を抽出する。
 */
public class HtmlTextExtractor {

	static class MyHTMLParserCallBack extends HTMLEditorKit.ParserCallback {
		
		private boolean isPrint;
		private StringBuffer out;
		
		final HtmlTextExtractor owner;
		
		public MyHTMLParserCallBack(HtmlTextExtractor owner, StringBuffer out) {
			super();
			this.owner = owner;
			this.isPrint = false;
			this.out = out;
		}
		
		public void handleEndOfLineString(String s) {
			out.append("\n");
		}
		
		public void handleText(char[] data, int pos) {
			if (!isPrint) {
				return;
			}
			for (int n = 0; n < data.length; n++) {
				// Character 160 is the non-breaking space, so text from &nbsp; is dropped rather
				// than copied.
				if (data[n] != 160) {
					out.append(data[n]);
				}
			}
		}
		
		public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
			if (tag.equals(HTML.Tag.META)) {
				isPrint = false;
			}
			if (tag.equals(HTML.Tag.HTML)) {
				isPrint = true;
			}
		}
		
		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
			// Called for tags without content; a br or p reported here adds one newline.
			if (tag.equals(HTML.Tag.BR) || tag.equals(HTML.Tag.P)) {
				out.append("\n");
			}
		}
		
		public void handleEndTag(HTML.Tag tag, int pos) {
			if (tag.equals(HTML.Tag.META)) {
				isPrint = true;
			}
			if (tag.equals(HTML.Tag.HTML)) {
				isPrint = false;
			}
			// Closing these block-level tags ends a line, so each title, paragraph or div starts
			// on its own line.
			if (tag.equals(HTML.Tag.TITLE) ||
				tag.equals(HTML.Tag.P) ||
				tag.equals(HTML.Tag.DIV))
			{
				out.append("\n");
			}
		}
		
	}
	

	public StringBuffer extract(Reader reader) throws IOException {
		StringBuffer out = new StringBuffer();
		ParserDelegator delegator = new ParserDelegator();
		MyHTMLParserCallBack cb = new MyHTMLParserCallBack(this, out);
		// Passing true makes the parser ignore any charset declaration in the document, since the
		// Reader already supplies decoded characters.
		delegator.parse(reader, cb, true);
		
		return out;
	}

	public static void main(String[] args) {
		try {
			// Runs extract on a fixed local file; the returned text is not printed.
			FileReader reader = new FileReader("c:\\temp\\word.html");
			HtmlTextExtractor ex = new HtmlTextExtractor();
			ex.extract(reader);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
