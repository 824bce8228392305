/*
 * JavaCAT (商用、入手不可) の代替: Apache POI / PDFBox に処理を渡す Dhktf の例外。
 * Stand-in for the commercial JavaCAT library; the work is handed on to Apache POI / PDFBox.
 */
package jp.co.dehenken.Exceptions;

public class JavaCatExceptions extends Exception {
	public JavaCatExceptions(String msg) {
		super(msg);
	}
}
