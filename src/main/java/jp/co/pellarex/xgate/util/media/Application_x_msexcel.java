/*
 * Inherits Javacat's conversion as is for content resolved to this class name.
 */
package jp.co.pellarex.xgate.util.media;

public class Application_x_msexcel extends jp.co.pellarex.xgate.util.media.Javacat
{

/**
 *	xls->テキスト変換（JavaCATを使用）
 */

public Application_x_msexcel()
{
	super();
}

}
