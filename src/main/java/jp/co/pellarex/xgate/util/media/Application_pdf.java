/*
 * Inherits Javacat's conversion as is, so PDF content resolved to this class is extracted to text.
 */
package jp.co.pellarex.xgate.util.media;

public class Application_pdf extends jp.co.pellarex.xgate.util.media.Javacat
{

/**
 *	pdf->テキスト変換（JavaCATを使用）
 */

public Application_pdf()
{
	super();
}

}
