/*
 * Holds raw header text with CRLF line ends and answers queries by rescanning it on every call. It
 * can find, unfold and decode a field, list field names, add, replace or remove fields, read the
 * multipart boundary and split address lists. Edits made through setHeader, removeHeader or
 * setHeaderText are therefore seen by the next query. Static helpers build header text the other
 * way: a mail-style date, a length-limited Base64 encoded-word line and a name-address pair.
 * Content-Type and Content-Disposition objects are built afresh from this header on each request.
 */
package jp.co.pellarex.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.ContentDisposition;
import jp.co.pellarex.mime.ContentTransferEncoding;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.mime.HeaderTextDecoder;
import jp.co.pellarex.mime.HeaderTextEncoder;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Text;

/**
 * MIMEヘッダーの解析を行うためのクラス
 */
public class MimeHeader extends MessageItem {
	public MimeHeader() {}

	public MimeHeader( String header) {
		_header = header;
	}

	/**
	 * Formats the current local time as "EEE, dd MMM yyyy HH:mm:ss" with English day and month
	 * names, then appends a signed hhmm zone offset. When the offset is zero nothing is appended.
	 */
	public static String getDate() {
		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		StringBuffer result = new StringBuffer( sdf.format(new Date()));
		// Raw offset plus daylight-saving offset, in milliseconds. For example, 32400000 gives
		// hour 9 and minute 0, so " +0900" is appended.
		int zone_offset = cal.get( Calendar.ZONE_OFFSET) + cal.get( Calendar.DST_OFFSET);

		if ( zone_offset != 0) {
			result.append( zone_offset > 0 ? " +" : " -");

			zone_offset = Math.abs( zone_offset);

			// Hours and minutes come from the absolute value, so the sign is written only once.
			// For example, -12600000 writes " -", then 12600000 gives hour 3 and minute 30,
			// producing "-0330".
			int hour   = zone_offset / (60 * 60 * 1000),
				minute = (zone_offset % (60 * 60 * 1000)) / (60 * 1000);

			if ( hour < 10) result.append("0");
			result.append( Integer.toString( hour));

			if ( minute < 10) result.append("0");
			result.append( Integer.toString( minute));
		}
		return result.toString();
	}

	/**
	 * Copies the header, dropping each field line that starts with name, compared
	 * case-insensitively as a prefix, together with its continuation lines, since isMatch carries
	 * over to lines that begin with a space or tab. Lines after the first empty line are copied
	 * verbatim.
	 */
	public void removeHeader( String name) throws IOException {
		StringBuffer buf = new StringBuffer();
		BufferedReader reader = new BufferedReader( new StringReader( _header));
		String line;
		boolean isMatch = false;
		while ( ( line = reader.readLine()) != null) {
			if ( line.length() == 0) {
				break;
			}
			if ( line.charAt( 0) != ' ' && line.charAt( 0) != '\t') {
				try {
					// A name longer than the line makes substring throw, and that counts as no
					// match.
					isMatch = line.substring( 0, name.length()).equalsIgnoreCase( name);
				} catch ( Exception exception) {
					isMatch = false;
				}
			}
			if ( !isMatch) {
				buf.append( line);
				buf.append( "\r\n");
			}
		}
		while ( ( line = reader.readLine()) != null) {
			buf.append( line);
			buf.append( "\r\n");
		}
		_header = buf.toString();
	}

	/**
	 * With isReplaceExistHeader true, each field line starting with name is replaced in place by
	 * "name: value" and its continuation lines are dropped; if nothing matches, nothing is added.
	 * With false, matching fields are removed, and "name: value" is written only when the scan
	 * reaches an empty line.
	 */
	public void setHeader( String name, String value, boolean isReplaceExistHeader) throws IOException {
		StringBuffer buf = new StringBuffer();
		BufferedReader reader = new BufferedReader( new StringReader( _header));
		String line;
		boolean isMatch = false;
		while ( ( line = reader.readLine()) != null) {
			if ( line.length() == 0) {
				if ( !isReplaceExistHeader) {
					buf.append( name + ": " + value + "\r\n");
				}
				break;
			}
			if ( line.charAt( 0) != ' ' && line.charAt( 0) != '\t') {
				try {
					isMatch = line.substring( 0, name.length()).equalsIgnoreCase( name);
					if ( isMatch && isReplaceExistHeader) {
						buf.append( name + ": " + value + "\r\n");
					}
				} catch ( Exception exception) {
					isMatch = false;
				}
			}
			if ( !isMatch) {
				buf.append( line);
				buf.append( "\r\n");
			}
		}
		// Whatever follows the first empty line is copied unchanged.
		while ( ( line = reader.readLine()) != null) {
			buf.append( line);
			buf.append( "\r\n");
		}
		_header = buf.toString();
	}

	/**
	 * 指定された名前のヘッダーが含まれているか?<br><br>
	 */
	public boolean containsHeader( String name) {
		// Compares whole names case-insensitively against getHeaderNames, unlike the prefix match
		// used by setHeader and removeHeader.
		Enumeration enumeration = getHeaderNames();
		String s;
		do {
			if ( !enumeration.hasMoreElements()) {
				return false;
			}
			s = enumeration.nextElement().toString();
		} while ( !s.equalsIgnoreCase( name));
		return true;
	}
	
	/**
	 * A name is the text before the first colon on a line that does not begin with whitespace.
	 * Lines without a colon are skipped, scanning stops at the first empty line, duplicates are
	 * kept, and a read error yields the names gathered so far.
	 */
	public Enumeration getHeaderNames() {
		Vector list = new Vector();
		try {
			BufferedReader reader = new BufferedReader( new StringReader( _header));
			String line;
			while ( ( line = reader.readLine()) != null) {
				if ( line.length() == 0) {
					break;
				}
				if ( line.charAt( 0) != ' ' && line.charAt( 0) != '\t') {
					int pos = line.indexOf( ':');
					if ( pos == -1) {
						continue;
					}
					list.addElement( line.substring( 0, pos));
				}
			}
		} catch ( Exception exception) {
		}
		return list.elements();
	}

	/**
	 *                  FROM, TO, CC等のメールアドレス複数の切り出し
	 *                
	 * <pre>
	 * Syntax of mail-address-list = mail-address-or-group *("," mail-address-or-group)
	 * E.g.
	 *   "A" <a@host>,B<b@host>,  "C" <c@host>,  "D" <d@host>  "E" <e@host>   F <f@host>
	 *     negligible             negligible      negligible             negligible
	 * </pre>
	 * 
	 * @param headerName FROM, TO, CC等のヘッダー名
	 * @return 複数のメールアドレスクラス
	 */
	public MailAddress[] extractMailAddresses( String headerName) {
		String headerValue = extract( headerName);
		return splitMailAddresses( headerValue);
	}
	
	/**
	 * Splits on commas only outside double quotes and outside parenthesised comments, which may
	 * nest through nCommentLevel. A backslash skips the next character in every state. For
	 * example, "\"A, B\" <a@h>, c@h" yields "\"A, B\" <a@h>" and "c@h". Null or empty input gives
	 * an empty array.
	 */
	public static MailAddress[] splitMailAddresses( String headerValue) {
		if ((headerValue == null) || (0 == headerValue.length())) {
			return new MailAddress[0];
		}
		
		ArrayList elements = new ArrayList();
		
		StringCharacterIterator it = new StringCharacterIterator( headerValue);
		int elementStartPos = 0;
		boolean bInQuote = false;
		int nCommentLevel = 0;
		
		// The loop runs up to the iterator's DONE character, which the ',' case treats as a final
		// separator so the last address is emitted.
		for ( char c = it.first();; c = it.next()) {
			if (bInQuote) {
				switch (c) {
				case '"':
					bInQuote = false;
					break;
					
				case '\\':
					// Consuming the escaped character keeps an escaped quote, parenthesis or comma
					// from changing state.
					c = it.next();
					break;
				}
			}
			else if (0 < nCommentLevel) {
				switch (c) {
				case '(':
					++nCommentLevel;
					break;
					
				case ')':
					--nCommentLevel;
					break;
					
				case '\\':
					c = it.next();
					break;
				}
			}
			else {
				switch (c) {
				case '"':
					bInQuote = true;
					break;
					
				case '(':
					++nCommentLevel;
					break;
					
				case ',':
				case CharacterIterator.DONE:
					// getIndex points at the comma, or at the text length on DONE, so the
					// separator is excluded, and the next element starts one past it. Zero-length
					// spans, as between two adjacent commas, are skipped.
					int len = it.getIndex() - elementStartPos;
					if (len > 0) {
						String element = headerValue.substring( elementStartPos, it.getIndex());
						element = element.trim();
						
						MailAddress address = new MailAddress( element);
						elements.add( address);
					}
					elementStartPos = it.getIndex() + 1;
					break;
					
				case '\\':
					c = it.next();
					break;
				}
			}
			
			// Tests current() rather than c because escape handling may already have advanced the
			// iterator.
			if (CharacterIterator.DONE == it.current()) {
				break;
			}
		}
		
		MailAddress[] result = new MailAddress[elements.size()];
		for (int n=0; n<elements.size(); ++n) {
			result[n] = (MailAddress)elements.get( n);
		}
		return result;
	}

	/**
	 * ビジタパターン用のI/F
	 */
	public void accept( MessageVisitor visitor, int level) {
		visitor.visit( this, level);
	}

	public String getSectionType() {
		return "MIME";
	}
	
	public String getSubject() {
		return extract( "subject", true);
	}
	
	/**
	 * Appends a colon unless one is present, so "Subject" and "Subject:" look up the same field.
	 * An absent field gives an empty string rather than null. With isDecodeEncodingValue true, the
	 * value passes through the shared decoder.
	 */
	public String extract( String fieldName, boolean isDecodeEncodingValue) {
		fieldName = fieldName.trim();
		try {
			if ( fieldName.charAt(fieldName.length()-1)!=':') {
				fieldName += ":";
			}
		} catch ( Exception e) {}
		
		String text = unfoldingOnce( fieldName);
		if ( text==null) {
			return "";
		}
		
		if ( isDecodeEncodingValue) {
			return decoder.decode( text);
		} else {
			return text;
		}
	}
	
	public String extract( String fieldName) {
		return extract( fieldName, true);
	}

	public void setHeaderText( String text) {
		_header = text;
	}

	public String toString() {
		return _header;
	}

	/**
	 * Returns the value of the first case-insensitive "name:" that begins a line, or null when
	 * there is none. Continuation lines are joined on, with their leading whitespace and all tabs
	 * removed. For example, "Subject: ab\r\n cd\r\nX: y" gives "abcd".
	 */
	String unfoldingOnce( String fieldName)
	{
		StringBuffer result = new StringBuffer();
		int pos = -1;
		
		fieldName = fieldName.toLowerCase();
		String headerLower = _header.toLowerCase();

		for ( int start=0; start<_header.length(); ++start) {
			pos = headerLower.indexOf( fieldName, start);

			// Position 0 is the start of the header, so a match there also begins a line.
			if ( pos == -1 || pos == 0) {
				break;
			}
			else if ( _header.charAt( pos - 1) == '\r' || _header.charAt( pos - 1) == '\n') {
				break;
			}
			// The reset leaves pos at -1 if the loop ends without finding a match that begins a
			// line.
			pos = -1;
		}
		
		if ( pos == -1) {
			// null を返すこと
			return null;
		}

		// Moves past "name:" to the start of the value.
		pos += fieldName.length();
		
		StringCharacterIterator it = new StringCharacterIterator( _header, pos);
		char ch = it.current();
		
		while ( ch != '\0') {
			// 最初の空白をスキップ
			while ( ch == ' ' || ch == '\t') {
				ch = it.next();
			}
			// 次のCRまで、結合する。
			while ( ch != '\r' && ch != '\n' && ch != CharacterIterator.DONE) {
				// Spaces inside the value are kept, while tabs are dropped.
				if ( ch!='\t') {
					result.append( ch);
				}
				ch = it.next();
			}

			// Only a CR leads on to the continuation check; a bare LF or the end of the text ends
			// the value.
			if ( ch != '\r') {
				break;
			}
			
			try {
				// Skips the CR and the character assumed to be its LF. An index beyond the end
				// makes setIndex throw, which ends the value.
				ch = it.setIndex( it.getIndex() + 2);
			} catch ( Exception e) {
				break;
			}

			// A following line that begins with a space or tab is a continuation; anything else is
			// the next field.
			if ( ch != ' ' && ch != '\t') {
				break;
			}
		}

		return result.toString();
	}

	/**
	 * Returns null for a non-multipart type and "-" when the boundary parameter is missing.
	 * Surrounding quotes are removed by dropping the first and last characters when the first is
	 * '"', so "\"abc\"" becomes "abc". A value that is empty after trimming makes charAt throw,
	 * and "" is returned.
	 */
	public String getBoundary() {
		ContentType ct = new ContentType( this);
		
		if ( !ct.isType( "multipart")) {
			return null;
		}
		
		String boundary = ct.getParameterValue( "Boundary");
		
		if ( boundary==null) {
			boundary = "-";
		} else {
			// Consideration: "
			boundary = boundary.trim();
			try {
				if ( boundary.charAt(0)=='"') {
					// Maybe ending char is '"'.
					boundary = boundary.substring( 1, boundary.length() - 1);
				}
			} catch ( Exception exception) {
			}
		}
		
		return boundary;
	}

	/**
	 * 指定されたcharset、data、name から、長さ制限あり、
	 * エンコードされたヘッダーラインを作成して返す
	 * @param 　name		    ヘッダー名
	 * @param   value		    ヘッダーの抽出内容
	 * @param charset			文字セット名
	 * @return					エンコードされたヘッダーライン
	 */
	public static String makeHeaderLine( String name, String value, String charset) {
		
		// The first pass cuts "name: value" into pieces. An ASCII run stays as it is, and each
		// following run of non-ASCII characters and spaces becomes one or more "=?CHARSET?B?...?="
		// words. The second pass joins the pieces into CRLF-ended lines. Any exception, such as an
		// unknown charset, returns "".
		try {
			//Base64 encode.
			String src = name + ": " + value;
			String target;
	
			Vector lines = new Vector();
			
			while ( src.length() > 0) {
				
				String line = new String();
				// Takes the longest leading run of characters below 0x80. If that run is the whole
				// remaining text, it becomes the last piece.
				for ( int n = 0; n < src.length() && src.charAt( n) < 0x80; n++) {
					line += src.charAt( n);
				}
	
				if ( line.length() == src.length()) {
					// No character to be encoded.
					lines.addElement( line);
					break;
				}
	
				src = src.substring( line.length());
				target = new String();
				// Spaces are collected along with the non-ASCII characters, so spaces between
				// encoded words are encoded too rather than left bare.
				for ( int n = 0; n < src.length() && (src.charAt( n) >= 0x80 || src.charAt( n) == ' '); n++) {
					// Include continuous space characters for following character.
					target += src.charAt( n);
				}
				src = src.substring( target.length());
				
				String encoding = Charset.getJavaEncoding( charset);
				
				int n = 1;
				String enc;
				do {
					String part = target.substring( 0, n);
					enc = "=?" + charset.toUpperCase() + "?B?"
						+ Base64.encode( part.getBytes( encoding)) + "?=";

					int max_len = 60 - line.length();
					// The encoded prefix grows one character at a time. It is emitted once its
					// word exceeds the room left under 60 characters after this round's ASCII
					// prefix, or once it covers the whole run.
					if ( enc.length() > max_len || n == target.length()) {
						line += enc;
						lines.addElement( line);
						line = "";
						target = target.substring( n);
						break;
					}
					n++;
				} while( true);

				// Remaining characters are processed in the next round.
				src = target + src;
			}
	
			String result = new String();
			String line = new String();
			int lineCount = 0;

			for ( int n = 0; n < lines.size(); n++) {
				// Pieces are added to the current line while the total stays under 65 characters;
				// otherwise the collected line is flushed and a new one starts with this piece.
				if ( line.length() + ((String)lines.elementAt( n)).length() < 65) {
					line += ((String)lines.elementAt( n));
				} else {
					// The first output line has no indent, while later lines start with a space so
					// that they read as continuations, which unfoldingOnce joins back together.
					if ( lineCount == 0) {
						result += line + "\r\n";
					} else {
						result += " " + line + "\r\n";
					}
					lineCount++;
					line = (String)lines.elementAt( n);
				}
			}
			if ( line.length() > 0) {
				if ( lineCount == 0) {
					result += line + "\r\n";
				} else {
					result += " " + line + "\r\n";
				}
			}
			return result;
		} catch ( Exception e) {
			return "";
		}
	}

	public ContentType getContentType() {
		return new ContentType( this);
	}

	public ContentDisposition getContentDisposition() {
		return new ContentDisposition( this);
	}

	public ContentTransferEncoding getContentTransferEncoding() {
		// extract decodes the value and gives "" when the field is absent, and that string goes to
		// valueOf.
		return ContentTransferEncoding.valueOf( extract( "Content-Transfer-Encoding"));
	}

	/**
	 * 名前<アドレス>の組み合わせに、ヘッダーテキストを作成
	 * @param name		名前部分（charset無しで指定）
	 * @param address	アドレス部分
	 * @param charset   文字セット
	 * @return			ヘッダーテキスト部分
	 */
	public static String makeFrom( String name, String address, Charset charset) {
		//case with double quotation marks.
		String specials = "()<>@,;:\\\".[]";

		// An empty name gives only "<address>". An ASCII name is quoted, with QuotedPair escaping,
		// when Text.searchString matches it against the specials set. A non-ASCII name is encoded
		// by HeaderTextEncoder in the given charset.
		if ( Text.isEmpty( name)) {
			return "<" + address + ">";
		}
		if ( Code.isAscii( name)) {
			if ( Text.searchString( name, specials)) {
				return "\"" + QuotedPair.encode( name) + "\" <" + address + ">";
			}
			return name + " <" + address + ">";
		}
		// 非ＡＳＣＩＩの場合
		HeaderTextEncoder encoder = new HeaderTextEncoder();
		String enc = encoder.simpleEncode( name, charset);
		return enc + " <" + address + ">";
	}
	
	public static void main( String[] args) {
		// Prints a decoded folded Subject, then the addresses split from a list whose parentheses
		// are backslash-escaped and so are not read as comments.
		MimeHeader header = new MimeHeader( "Subject: =?ISO-2022-JP?B?ifCW8Y54iYeDVIFbg3KDWA==?=\r\n aaa\r\n");
		System.out.println( header.extract( "subject"));

		MailAddress[] addrs = MimeHeader.splitMailAddresses( "hoge2\\(aaaa2\\)<master2@mail.example>,hoge3\\(aaaa3\\)<master3@mail.example>");
		for (int n=0; n<addrs.length; ++n) {
			System.out.println( addrs[n].getAddress());
		}
		System.out.println( "---");
	}

	/**
	 * One decoder per header instance, used by every decoding extract call.
	 */
	HeaderTextDecoder decoder = new HeaderTextDecoder();
	static final String ENC_END = "?=";
	/**
	 * Raw header text, empty by default, so lookups on a default-built header return "" or no
	 * names.
	 */
	String _header = new String();
}
