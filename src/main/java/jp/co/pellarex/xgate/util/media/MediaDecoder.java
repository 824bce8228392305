/*
 * Base for attachment decoders: decode saves a checker's content to a file, and each get*Text
 * builds markup that references it for one output format.
 */
package jp.co.pellarex.xgate.util.media;

/**
 *	ファイルの変換を行うクラスの抽象クラス.
 */

public abstract class MediaDecoder
{
	/**
	 * Static, so setting it through any decoder changes the path every later Javacat conversion
	 * uses; null until set.
	 */
	static String _javacatProperties = null;

    public abstract boolean decode(MediaChecker mc,String filename);

    public abstract String getCHtmlText(String url);

    public abstract String getHtmlText(String url);

    public abstract String getHdmlText(String url);

    public abstract String getWmlText(String url);

    public abstract String getMmlText(String url);

	public void setJavacatProperties(String path)
	{
		_javacatProperties = path;
	}
	
	public String getJavacatProperties()
	{
		return _javacatProperties;
	}
}
