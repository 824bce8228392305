/*
 * Static helpers that fill, copy and print byte arrays in place, with no bounds checks of their
 * own, so a bad length or offset surfaces as ArrayIndexOutOfBoundsException.
 */
package jp.co.pellarex.util;

//****************************************************************************
//**
//** Bytes
//**
//**		byte array 関係のユーティリティ
//****************************************************************************

public final class Bytes {
	private Bytes() {}

	//****************************************************************************
	//**		メモリーをゼロで埋める
	//****************************************************************************
	public static void zeroMemory( byte buf[] ) {
		fillMemory( buf, (byte)0 );
	}
	
	//****************************************************************************
	//**		メモリーを任意の値で埋める
	//****************************************************************************
	public static void fillMemory( byte buf[], byte data ) {
		for( int n = 0; n < buf.length; n++ ) {
			buf[ n ] = data;
		}
	}

	//****************************************************************************
	//**		バイト配列コピー
	//****************************************************************************
	public static void bcopy( byte buffer[], int pos, byte data[], int len ) {
		// Copies len bytes from the start of data into buffer beginning at pos; pos + len must fit
		// in buffer and len must fit in data.
		for( int n = 0; n < len; n++ ) {
			buffer[ pos + n ] = data[ n ];
		}
	}
	
	public static void bcopy(byte dst[], byte src[] ) {
		// Copies only the shorter length, so a longer src is cut off and a longer dst keeps its
		// tail bytes.
		int len = Math.min( dst.length , src.length );
		for ( int n = 0; n < len ; n++ ) {
			dst[n] = src[n];
		}
	}
	
	public static void bcopy(byte dst[], byte src[], int length ) {
		// Unlike the two-array form, length is trusted and must fit both arrays.
		for ( int n = 0; n < length ; n++ ) {
			dst[n] = src[n];
		}
	}
	
	public static void dump( byte buffer[] ) {
		StringBuffer sb = new StringBuffer();
		for( int n = 0; n < buffer.length; n++ ) {
			// Starts a new output line every 16 bytes; at n == 0 this prints an empty line before
			// the first row.
			if( n % 16 == 0 ) {
				System.out.println( sb.toString() );
				sb.setLength( 0 );
			}
			
			sb.append( HexEncoder.toHex( buffer[ n ] ) );
            // Leaves one space after each byte's hex text.
            sb = new StringBuffer(String.valueOf(sb)).append(" ");

		}
		System.out.println( sb.toString() );
	}	
}
