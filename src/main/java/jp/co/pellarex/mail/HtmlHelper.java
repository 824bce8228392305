/*
 * Escapes plain text for HTML one character at a time: markup characters become entities, and
 * spaces and tabs become non-breaking spaces so spacing survives.
 */
package jp.co.pellarex.mail;

public class HtmlHelper {
	static public String escapeText(String line) {
		if( line==null ) return "";
		StringBuffer sb = new StringBuffer();
		for( int n=0; n<line.length(); n++ ) {
			String s = escapeChar( line.charAt(n));
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * A full-width space (U+3000) and a tab each become two &nbsp;, and "a<b" becomes "a&lt;b".
	 */
	static public String escapeChar(char ch) {
		if( ch==' ' )
			return "&nbsp;";
		if( ch=='\u3000' )
			return "&nbsp;&nbsp;";
		if( ch=='<' )
			return "&lt;";
		if( ch=='>' )
			return "&gt;";
		if( ch=='\"' )
			return "&quot;";
		if( ch=='&' )
			return "&amp;";
		if( ch=='\t' ) {
			return "&nbsp;&nbsp;";
		}
			
		char[] chars = { ch };
		
		return new String( chars );
	}
}
