/*
 * Wraps a configuration to read the largest conversion size, with 300 as the default.
 */
package jp.co.pellarex.xgate;

/**
 * Javacatの変換サイズ設定を扱うクラス
 */
public class JavacatConfig {
	private JavacatConfig( XGateConfig conf ) {
		this.conf = conf;
	}
	XGateConfig conf;
	/**
	 * Each call returns a new wrapper around the given configuration.
	 */
	public static JavacatConfig getInstanse( XGateConfig conf ) {
		return new JavacatConfig( conf );
	}

	public static final String CONVERTFILESIZE = "javacat_convertsize";
	public static final int FILE_SIZE = 300;

	public int getMaxConvertSize() {
		int size = FILE_SIZE;
		// An absent or non-numeric setting makes parseInt throw, and the catch falls back to
		// FILE_SIZE.
		try {
			size = Integer.parseInt( this.conf.get( CONVERTFILESIZE ) );
		} catch ( Exception ex ) {
			size = FILE_SIZE;
		}
		return size;
	}
}
