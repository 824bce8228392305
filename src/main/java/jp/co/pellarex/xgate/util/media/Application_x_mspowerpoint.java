/*
 * Adds nothing to Javacat, so this class name leads to the same text extraction.
 */
package jp.co.pellarex.xgate.util.media;

public class Application_x_mspowerpoint extends jp.co.pellarex.xgate.util.media.Javacat
{

/**
 *	ppt->テキスト変換（JavaCATを使用）
 */

public Application_x_mspowerpoint()
{
	super();
}

}
