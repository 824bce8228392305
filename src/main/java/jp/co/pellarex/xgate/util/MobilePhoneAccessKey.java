/*
 * Builds the access-key string for a mobile gateway name and a key digit. Only the imode and astel
 * gateways get a numeric character reference; every other name, null included, gets an empty
 * string.
 */
package jp.co.pellarex.xgate.util;

/**
 * 携帯アクセスキーを管理するクラス。<br>
 */
public class MobilePhoneAccessKey {

	/**
	 * デフォルトコンストラクタ。
	 */
	public MobilePhoneAccessKey() {
	}

	/**
	 * アクセスキー文字列の取得。
	 * @param gateway ゲートウェイ名
	 * @param number アクセスキーの数字
	 */
	public String get( String gateway, int number ) {
		if( "imode".equals( gateway ) ) {
			// Digit 0 is mapped to 10, so keys 1 to 9 take offsets 1 to 9 and key 0 takes the next
			// offset after them.
			if( number == 0 ) number = 10;

			// The code point is the fixed base plus the number, written in decimal, so number 3
			// yields "&#" + (base + 3) + ";".
			return new StringBuffer()
				.append( "&#" )
				.append( Integer.toString( 0xF986 + number ) )
				.append( ";" )
				.toString();

		} else if( "jphone".equals( gateway ) ) {
			return "";
				
		} else if( "astel".equals( gateway ) ) {
			// Unlike imode, 0 is not remapped here, so number 0 yields the base code point itself.
			return new StringBuffer()
				.append( "&#" )
				.append( Integer.toString( 0xF2B2 + number ) )
				.append( ";" )
				.toString();
				
		} else if( "hdml".equals( gateway ) ) {
			return "";
				
		} else if( "wml".equals( gateway ) ) {
			return "";

		} else {
			return "";
		}
	}
}
