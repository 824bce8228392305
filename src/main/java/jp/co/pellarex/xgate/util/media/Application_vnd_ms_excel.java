/*
 * Adds nothing to Javacat, so this class name leads to the same text extraction.
 */
package jp.co.pellarex.xgate.util.media;

public class Application_vnd_ms_excel extends jp.co.pellarex.xgate.util.media.Javacat
{

/**
 *	xls->テキスト変換（JavaCATを使用）
 */

public Application_vnd_ms_excel()
{
	super();
}

}
