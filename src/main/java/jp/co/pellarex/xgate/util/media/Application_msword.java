/*
 * Reuses Javacat's document-to-text conversion unchanged, adding no behaviour of its own.
 */
package jp.co.pellarex.xgate.util.media;

public class Application_msword extends jp.co.pellarex.xgate.util.media.Javacat
{

/**
 *	msword->テキスト変換（JavaCATを使用）
 */

public Application_msword()
{
	super();
}

}
