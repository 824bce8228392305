/*
 * Holds a RADIUS host as an InetHost plus a shared password, with a password that defaults to the
 * empty string. It can be parsed from "host:port,password" or "host:port;password", and toString
 * writes the comma form back out. Parse failures are swallowed, leaving whatever port and password
 * were set before the failure.
 */
package jp.co.pellarex.xgate.util;

import jp.co.pellarex.net.InetHost;

/** RadiusHost を表すクラス。<br> */
public class RadiusHost extends InetHost {

	/** パスワード */
	private String _password = "";
	
	/** コンストラクタ。<br> */
	public RadiusHost() {
		_password = "";
	}
	private RadiusHost( String hostname, int port ) {
		super( hostname, port );
	}
	public RadiusHost( String hostname, int port, String password ) {
		super( hostname, port );
		_password = password;
	}
	public static RadiusHost getInstance( String hostname ) {
		return new RadiusHost( hostname );
	}
	/**
	 * Parses "radius:1812;key" into host "radius", port 1812 and password "key". With no colon,
	 * the whole string becomes the host name.
	 */
	public RadiusHost( String hostname ) {
		// host:port,password
		// host:port;password
		
		int offset = 0;
		String s = "";
		
		offset = hostname.indexOf( ":" );
		if( offset == -1 ) {
			setHostName( hostname );
			
		} else {
			setHostName( hostname.substring( 0, offset ) );
			s = hostname.substring( offset + 1 );
			// The comma is searched first, so "h:1812,a;b" gives the password "a;b".
			offset = s.indexOf( "," );
			if( offset == -1 ) offset = s.indexOf( ";" );
			if( offset == -1 ) {
				// A non-numeric port throws, and the exception is ignored, so the port keeps the
				// value InetHost gave it.
				try { setPort( Integer.parseInt( s ) ); } catch( Exception ex ) {}

			} else {
				try {
					// The password is set before the port is parsed, so it is kept even when the
					// port part is not a number.
					setPassword( s.substring( offset + 1 ) );
					setPort( Integer.parseInt( s.substring( 0, offset ) ) );

				} catch( Exception ex ) {}
			}
		}
	}
	/**
	 * 文字列化。<br>
	 */
	public String toString() {
		// Produces the comma form, which the string constructor parses back into the same host,
		// port and password.
		return new StringBuffer()
			.append( getHostName() )
			.append( ":" )
			.append( getPort() )
			.append( "," )
			.append( getPassword() )
			.toString();
	}
	
	// Property methods
	
	/** パスワードゲッタ。<br> */
	public String getPassword() {
		return _password;
	}
	/** パスワードセッタ。<br> */
	public void setPassword(String password) {
		_password = password;
	}
}
