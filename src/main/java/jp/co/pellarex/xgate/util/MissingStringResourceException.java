/*
 * Checked exception for a string resource key that is missing from a given resource file.
 */
package jp.co.pellarex.xgate.util;

/**
 * 文字列リソース未発見例外。<br>
 */
public class MissingStringResourceException extends Exception {

	/**
	 * コンストラクタ。<br>
	 * @param key キー
	 * @param path 文字列ファイルのパス
	 */
	public MissingStringResourceException( String key, String path ) {
		// For key "Succeeded" and path "res.txt" the message reads "StringResource[Succeeded] is
		// not found in [res.txt].".
		super( new StringBuffer()
			.append( "StringResource[" )
			.append( key )
			.append( "] is not found in [" )
			.append( path )
			.append( "]." )
			.toString() );
	}
}
