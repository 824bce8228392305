/*
 * Wraps one address header value such as "Name <user@host>" and derives from it the bare address,
 * its local part and domain, and the display name. getAddress parses the value once with a small
 * scanner and caches the result, and the other getters build on it.
 */
package jp.co.pellarex.mail;

import java.text.StringCharacterIterator;

public class MailAddress {
	private String	_value;
	/**
	 * Cached result of extractAddressField; null until getAddress is first called.
	 */
	private String _address;
	
	public MailAddress(String address) {
		_value = address;
	}

	public MailAddress(MailAddress address) {
		_value = address._value;
	}
	
	public String toString()
	{
		return _value;
	}
	
	/**
	 * Deletes every occurrence of w, searching again from the start each time; an empty w returns
	 * the input unchanged, because indexOf would always match it.
	 */
	private String removeString(String str,String w)
	{
		if( w.length()==0 ) return str;
		int pos;
		while( (pos=str.indexOf(w))!=-1 ) {
			
			try {
				StringBuffer buf = new StringBuffer(str.substring(0,pos));
				buf.append(str.substring(pos+w.length()));
				str = buf.toString();
			}
			catch( StringIndexOutOfBoundsException e ) {
				str = str.substring(0,pos);
			}
		}
		return str;
	}
	
	/**
	 * Works like removeString but puts one space in place of each occurrence, so "a(b)c" handled
	 * for "(" and then ")" becomes "a b c".
	 */
	private String replaceSpace(String str,String w)
	{
		int pos;
		while( (pos=str.indexOf(w))!=-1 ) {
			
			try {
				StringBuffer buf = new StringBuffer(str.substring(0,pos));
				buf.append(" ");
				buf.append(str.substring(pos+w.length()));
				str = buf.toString();
			}
			catch( StringIndexOutOfBoundsException e ) {
				str = str.substring(0,pos);
			}
		}
		return str;
	}
	
	/**
	 * Both splits use the first @; without one, the local part and the domain are empty strings.
	 */
	public String getLocalPart()
	{
		String email = getAddress();
		int pos = email.indexOf("@");
		if( pos==-1 )
			return "";
		return email.substring(0,pos);
	}
	
	public String getDomain()
	{
		String email = getAddress();
		int pos = email.indexOf("@");
		if( pos==-1 )
			return "";
		return email.substring(pos+1);
	}
	
	/**
	 * Takes the raw value minus the address, then removes "<>" pairs, turns parentheses into
	 * spaces, removes quotes and backslashes, and trims: "\"Taro\" <t@x>" becomes "\"Taro\" <>",
	 * then "\"Taro\" ", then "Taro".
	 */
	public String getNickname()
	{
		String email = getAddress();
		String str = new String(_value);
		
		str = removeString( str,email );
		str = removeString( str,"<>" );
		str = replaceSpace( str,"(" );
		str = replaceSpace( str,")" );
		str = removeString( str,"\"" );
		str = removeString( str,"\\" );
		return str.trim();
	}
	
	public String getAddress() {
		if( _address==null )
			_address = extractAddressField( _value );
		return _address;
	}
	
	/**
	 * Outside quotes it keeps plain text, drops parenthesized comments (nesting is counted), and
	 * keeps quoted text without its quotes. The first <...> wins: its content is scanned again
	 * recursively, or an empty string is returned if no > follows. Without angle brackets the
	 * collected text is the result, so "user@host (Name)" gives "user@host " with a trailing
	 * space.
	 */
	private String extractAddressField( String field )
	{
		StringCharacterIterator it = new StringCharacterIterator(field);
		StringBuffer candidate = new StringBuffer();
		boolean isInQuote = false;
		int nCommentLevel = 0;
		while(true) {
			if( isInQuote ) {
				switch( it.current() )
				{
					case '"':
						isInQuote=false;
						break;
					// Inside quotes, a backslash and the character after it are both kept.
					case '\\':
						candidate.append( it.current() );
						candidate.append( it.next() );
						break;
					default:
						candidate.append( it.current() );
						break;
				}
			}
			else if( nCommentLevel>0 ) {
				switch( it.current() )
				{
					case '(':
						++nCommentLevel;
						break;
					case ')':
						--nCommentLevel;
						break;
					case '\\':
						it.next();
						break;
					default:
						break;
				}
			}
			else {
				switch( it.current() )
				{
					case '(':
						++nCommentLevel;
						break;
					case '"':
						isInQuote=true;
						break;
					case '<':
						{
							StringBuffer address = new StringBuffer();
							while( it.next() != StringCharacterIterator.DONE ) {
								if( it.current()!='>' ) {
									address.append( it.current() );
									continue;
								}
								return extractAddressField( address.toString() );
							}
							return "";
						}
					// Outside quotes, a backslash keeps only the character after it.
					case '\\':
						it.next();
						candidate.append( it.current() );
						break;
					case StringCharacterIterator.DONE:
						return candidate.toString();
					default:
						candidate.append( it.current() );
						break;
				}
			}
			// Reaching the end inside a quote or a comment gives an empty string.
			if( it.current()==StringCharacterIterator.DONE ) return "";
			it.next();
		}
	}
	/**
	 * Prints the address and nickname of a sample whose parentheses are escaped, so they are not
	 * read as a comment.
	 */
	public static void main( String[] args )
	{
		MailAddress ad = new MailAddress("hoge\\(aaaa\\)<user@mail.example>");
		System.out.println( ad.getAddress() );
		System.out.println( ad.getNickname() );
	}
}
