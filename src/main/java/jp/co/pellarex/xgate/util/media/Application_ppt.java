/*
 * Reuses Javacat's text extraction unchanged for content resolved to this class name.
 */
package jp.co.pellarex.xgate.util.media;

public class Application_ppt extends jp.co.pellarex.xgate.util.media.Javacat
{

/**
 *	ppt->テキスト変換（JavaCATを使用）
 */

public Application_ppt()
{
	super();
}

}
