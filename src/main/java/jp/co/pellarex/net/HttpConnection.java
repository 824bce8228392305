/*
 * Sends one HTTP/1.0 GET or POST over a plain socket and keeps the response for later reads. A
 * caller may set cookies and a default port, then calls forward. forward builds the request line
 * and cookie header, adds the caller's header text and body, and writes them all at once.
 * readResponse then splits the reply into header text and body bytes. getInputStream,
 * getStatusCode, getStatusString, getContentType and getHeaderValue read that stored state, so
 * they only give results after a forward; reset clears it for reuse.
 */
package jp.co.pellarex.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

import jp.co.pellarex.mail.MimeHeader;

import org.apache.log4j.Category;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class HttpConnection {

	String _request = new String();

  static final int DEFAULT_PORT = 80;
  /**
   * Body bytes of the last response, or null when none was read or Content-Length was 0.
   */
  byte[] _response = null;
  /**
   * Header lines of the last response, each ending in CRLF, without the blank line that ends the
   * header.
   */
  String _responseHeader = null;

  int _defaultPort = DEFAULT_PORT;
  
  /**
   * Cookie name to value; a second setCookie with the same name replaces the first value.
   */
  Hashtable _cookies = new Hashtable();
  

    static Category _logger;
    static Class loggerClass;
        static {
	         // Looks up this class by name and uses its name as the log4j category.
	         Class c =  loggerClass;
             if (c == null) {
                 try {
                     c = Class.forName("jp.co.pellarex.net.HttpConnection");
                 } catch (ClassNotFoundException e) {
                     throw new NoClassDefFoundError(e.getMessage());
                 }
                 loggerClass = c;
             }
             _logger = Category.getInstance(c.getName());
        }
    

  /**
   * Clears the stored response, the port override and all cookies, so the object can be used for a
   * new request.
   */
  public void reset() {
  	_response = null;
  	_responseHeader = null;
	_defaultPort = DEFAULT_PORT;
	_cookies.clear();
  	}
  	
  public void setDefaultAccessPort(int port) {
	_defaultPort = port;
 	}

  public void setCookie(String name, String value ) {
  	_cookies.put( name, value );
  }
  public void setCookie( Cookie cookie ) {
  	_cookies.put( cookie.getName(), cookie.getValue() );
  }
  
    /**
     * Wraps the value in double quotes and puts a backslash before each quote inside it, e.g. a"b
     * becomes "a\"b".
     */
    private String getQuotedString( String s ) {
        StringBuffer buf = new StringBuffer();
        buf.append("\"");
        for ( int n = 0; n < s.length(); n++ ) {
            if (s.charAt(n)=='\"')buf.append("\\");
            buf.append(s.charAt(n));
        }
        buf.append("\"");
        return buf.toString();        
    }

  /**
   * Builds one header line such as Cookie: $Version="1"; sid="42" ending in CRLF, or null when no
   * cookie is set. Pairs come in Hashtable enumeration order, not the order they were set.
   */
  protected String getCookieResp() {
  	if ( _cookies.size() == 0 ) return null;
  	
  	StringBuffer buf = new StringBuffer();
  	buf.append( "Cookie: $Version=\"1\"" );
  	Enumeration e = _cookies.keys();
  	while ( e.hasMoreElements() ) {
  		String key = e.nextElement().toString();
  		buf.append( "; " + key + "=" + getQuotedString( (String)_cookies.get(key) ) );
  	}
  	
  	buf.append( "\r\n" );
  	return buf.toString();
  	}
  
  protected byte[] getGetReqeest( String url ) {
  	StringBuffer buf = new StringBuffer();
  	String xUrl =""; 

  	try
  	{
		//第1引数で指定された正規表現オブジェクトを生成
		RE  reHttp = new RE("^http\\x3a\\x2f\\x2f[a-zA-Z0-9\\x2d\\x2e\\x3a]+\\x2f");
		//第2引数で指定された文字列で、ターゲットとなる文字列の置換
 		xUrl = reHttp.subst(url,"/");
 		
 		// The string is unchanged only when the http pattern did not match, so the https form is
 		// tried next; if neither matches, the whole URL is sent as given.
 		if (xUrl.equals(url)){
			//第1引数で指定された正規表現オブジェクトを生成
			RE  reHttps = new RE("^https\\x3a\\x2f\\x2f[a-zA-Z0-9\\x2d\\x2e\\x3a]+\\x2f");
			//第2引数で指定された文字列で、ターゲットとなる文字列の置換
			xUrl = reHttps.subst(url,"/");
		}
		
 		System.out.println(" url[" + url + "]" );
 		System.out.println("xUrl[" + xUrl + "]" );
  	}
  	catch(RESyntaxException e)
  	{e.printStackTrace();}
	// Writes only the request line and an optional cookie line, with no closing blank line;
	// forward ends the header after the caller's own header text.
	buf.append( "GET " + xUrl.toString() + " HTTP/1.0\r\n" );
  	
  	String cookie = getCookieResp();
  	if ( cookie != null ) {
  		buf.append( cookie );
  	}
  	return buf.toString().getBytes();
  }

  /**
   * Same path rewrite as getGetReqeest, with POST in the request line.
   */
  protected byte[] getPostReqeest( String url ) {
	String xUrl =""; 
  	try
  	{
		//第1引数で指定された正規表現オブジェクトを生成
		RE  reHttp = new RE("^http\\x3a\\x2f\\x2f[a-zA-Z0-9\\x2d\\x2e\\x3a]+\\x2f");
		//第2引数で指定された文字列で、ターゲットとなる文字列の置換
 		xUrl = reHttp.subst(url,"/");
 		
 		if (xUrl.equals(url)){
			//第1引数で指定された正規表現オブジェクトを生成
			RE  reHttps = new RE("^https\\x3a\\x2f\\x2f[a-zA-Z0-9\\x2d\\x2e\\x3a]+\\x2f");
			//第2引数で指定された文字列で、ターゲットとなる文字列の置換
 			xUrl = reHttps.subst(url,"/");
  		}
 		System.out.println(" url[" + url + "]" );
 		System.out.println("xUrl[" + xUrl + "]" );
  	}
  	catch(RESyntaxException e)
  	{e.printStackTrace();}

	
  	StringBuffer buf = new StringBuffer();
	buf.append( "POST " + xUrl.toString() + " HTTP/1.0\r\n" );
  	String cookie = getCookieResp();
  	if ( cookie != null ) {
  		buf.append( cookie );
  	}
  	return buf.toString().getBytes();
  }
  
  /**
   * Line-based reader: lines before the first empty line become the header, the rest become the
   * body. The body is rejoined with CRLF and re-encoded as ISO-8859-1, so original line endings
   * are not kept byte for byte.
   */
  void readResponse2(InputStream in){
  	try{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "8859_1") );
		
		StringBuffer stringResponse = new StringBuffer();

		try{
			boolean  bHeader = true;
			String   line;
			while( (line = reader.readLine()) != null ){
				if ( bHeader ) {
					if ( line.length() == 0 ) {
						bHeader = false;
						_responseHeader = stringResponse.toString();
						stringResponse = new StringBuffer();
						continue;
					}
					stringResponse.append( line + "\r\n" );
					continue;
				}
				stringResponse.append( line + "\r\n" );
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(_responseHeader);
		System.out.println(stringResponse.toString());
		
  		_response = stringResponse.toString().getBytes("8859_1");
  	}
  	catch(UnsupportedEncodingException e ){
  		throw new RuntimeException( e.getMessage() );
  	}

	return;
  }

  /**
   * Reads the header byte by byte, one line at a time in cBuf. A line of exactly two bytes (CR LF)
   * ends the header and is not stored; every other line is added to results.
   */
  void readResponse( InputStream in ) {
      try{
          ByteArrayOutputStream results = new ByteArrayOutputStream();
          ByteArrayOutputStream cBuf    = new ByteArrayOutputStream();
          int ch;
          while( (ch = in.read()) != -1 ){
              cBuf.write(ch);
              if ( ch != '\n' ) continue;
              if ( cBuf.size() == 2 ) break; //ヘッダの終わり
              results.write( cBuf.toByteArray() );
              cBuf.reset();
          }
          
          // switch to String
          try {
  	          _responseHeader = new String(results.toByteArray(), "8859_1");
  	      }catch(UnsupportedEncodingException e1 ){
  	          throw new RuntimeException( e1.getMessage() );
          }

          System.out.println(_responseHeader);

          // read contents
          results.reset();

          MimeHeader mHeader = new MimeHeader( _responseHeader );
          // -1 stands for a missing or unparsable Content-Length; the body is then read until the
          // stream ends.
          int contentLength = -1;
          try {
              contentLength = Integer.parseInt( mHeader.extract("Content-Length") );
          }
          catch (Exception e) {
              //● Content-Length がない・・・・
          }
          // Only an explicit zero skips the body. Any other length still reads until the server
          // closes the connection, which HTTP/1.0 servers do after the response.
          if (contentLength == 0) {
              // no contents
              _response = null;
              return;
          }
          while( (ch=in.read()) != -1 ){
            results.write(ch);
          }
          
          _response = results.toByteArray();
      }
      catch(IOException e ){
  		e.printStackTrace();
  		throw new RuntimeException( e.getMessage() );
      }
  }

  public void forward( URL url, String req2, InputStream body, boolean isPost ) throws UnknownHostException, UnsupportedEncodingException, IOException {
  	
  	String host = url.getHost();
  	int    port = url.getPort();
  	// -1 means the URL names no port, so the configured default port (80 unless changed) is used.
  	if ( port == -1 ) port = _defaultPort;
  	
  	System.out.println( "HttpConnection#forward host[" + host + "] port[" + port + "]" );
  	Socket sock = new Socket( host, port );
  	try {
  	OutputStream out = sock.getOutputStream();
  	
  	// Builds the whole request in memory so it goes out in one write.
  	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
  	
  	byte[] req;
  	if ( isPost ) { 
  		req = getPostReqeest( url.toString() );
  		System.out.println( "HttpConnection#forward postReqest url=[" + url.toString() + "][" + new String(req) + "]" );
  	}
  	else {
  		System.out.println( "HttpConnection#forward getReqest url=[" + url.toString() + "]" );
  		req = getGetReqeest( url.toString() );
  	}
  	byteOut.write( req );
  	// req2 must hold any other headers (Host, Content-Length and so on), each ending in CRLF; the
  	// CRLF added here is the blank line that ends the header. An empty req2 gives a request with
  	// no headers beyond the cookie line.
  	req2 = req2 + "\r\n";
  	byteOut.write( req2.getBytes() );
  	
  	System.out.print( "**requestHeader=[" + req2 + "]" );
  	
  	System.out.println( "postdata out," + ( (body==null)?"null": "not null"));
  	// The body is copied byte by byte, so it must be a finite stream; a POST body needs its
  	// Content-Length in req2.
  	if ( body != null ) {
  		int     count = 0;
  		int     ch;
        
  		while ( (ch = body.read()) != -1 ) {
  			System.out.println("postdata out**" + count++ );
  			byteOut.write( ch );
  		}
  	}
  	
  	//write request out
	out.write( byteOut.toByteArray() );
	out.flush();

	System.out.println( "readResponse start" );
	// Must run before the socket is closed; the response is fully copied into fields, so it stays
	// readable after close.
	readResponse( sock.getInputStream() );
	System.out.println( "readResponse end" );
  	}
  	finally {
  		sock.close();
  	}
  }
  
  /**
   * Gives an empty stream rather than null when there is no body, so callers can read without a
   * null check.
   */
  public InputStream getInputStream() {
  	if ( _response == null ) {
  	  byte[] b = new byte[0];
  	  return new ByteArrayInputStream(b);  		
  	}
  	return new ByteArrayInputStream( _response );  	
  }
  
  /**
   * Takes the second token of the status line, e.g. HTTP/1.0 302 Moved Temporarily gives 302; a
   * status line with fewer than three tokens gives -1.
   */
  public int getStatusCode() throws IOException {
  	BufferedReader rd = new BufferedReader( new StringReader( _responseHeader ) );
  	String statusLine = rd.readLine();
  	rd.close();
  	StringTokenizer st = new StringTokenizer( statusLine );
  	if ( st.countTokens() >= 3 ) {
  		st.nextToken(); //skip
  		return Integer.parseInt(st.nextToken());
  	}
  	return -1;
  }
  /**
   * 被リダイレクト時のステータスがstatusCodeが302また303の場合
   * getStatusで取れるstatusStringがMOVED TEMPORARILYなど
   * ブランクがあるため対応
   */
  public String getStatusString() throws IOException {
  	BufferedReader rd = new BufferedReader( new StringReader( _responseHeader ) );
  	String statusLine = rd.readLine();
  	rd.close();
  	StringTokenizer st = new StringTokenizer( statusLine );
  	if ( st.countTokens() >= 3 ) {
  		st.nextToken(); //skip
  		st.nextToken(); //skip
  		// Switching the delimiters to CR and LF returns the rest of the line after the status
  		// code, leading space included, so a phrase with blanks such as Moved Temporarily stays
  		// whole.
  		return statusLine= st.nextToken("\r\n");
  	}
  	return "";
  }
  
  
  /**
   * Returns null before any response; each call parses the stored header again.
   */
  public String getContentType() {
  	if ( _responseHeader == null ) return null;
  	MimeHeader mhd = new MimeHeader( _responseHeader );
  	return mhd.getContentType().toString();
  }


  /**
   * ヘッダのキーに対応する値を返す。
   * @param headName ヘッダ名
   * @return String value
   */
  public String getHeaderValue( String headName ) {
  	if ( _responseHeader == null ) return null;
  	MimeHeader mhd = new MimeHeader( _responseHeader );
  	return mhd.extract( headName );
  }
  
  
  public static void main( String[] args ) {
  	try {
  		
  		HttpConnection con = new HttpConnection();
  		
		con.forward( new URL("http://192.168.95.70:8080/servlet/GateLicenseServlet?Field=&Field2=fdsfds&Submit=%91%97%90M"), "", null, false );
  		System.out.println( new String(con._response) );
  	}
  	catch ( Exception e ) {
  		e.printStackTrace();
  	}
  }

}
