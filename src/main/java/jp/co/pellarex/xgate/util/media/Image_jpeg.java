/*
 * Saves a JPEG attachment byte for byte and builds the tag that shows it: four markups share an
 * uppercase IMG tag, while WML gets a self-closing one with alt text.
 */
package jp.co.pellarex.xgate.util.media;

import java.io.FileOutputStream;

public class Image_jpeg extends MediaDecoder
{

/**
 *	画像ファイル(jpeg)をデコードするクラス.
 * <pre>
 * 画像ファイルの内容をそのまま出力する。
 * </pre>
 */

public Image_jpeg()
{
	super();
}

public boolean decode(MediaChecker mc,String filename)
{
	// A refusal from mc.canWrite() returns false before any file is created; an exception while
	// writing also returns false.
	if(mc.canWrite())
	{
		byte bin[] = mc.getContent().getBytes();
		try
		{
			FileOutputStream out = new FileOutputStream(filename);
			out.write(bin);
			out.flush();
			out.close();
			return true;	
		}
		catch(Exception e)
		{
			return false;
		}
	}
	else
	{
		return false;
	}
}

public String getCHtmlText(String url)
{
    // For url "p.jpg" this builds <IMG SRC="p.jpg"> and echoes it to standard output.
    String cmd = "<IMG SRC=\"" + url + "\">";
    System.out.println( "src = " + cmd );
    return cmd;
}

public String getHtmlText(String url)
{
	return getCHtmlText(url);
}

public String getHdmlText(String url)
{
	return getCHtmlText(url);
}

public String getMmlText(String url)
{
    return getCHtmlText(url);
}

public String getWmlText(String url)
{
    String cmd = "<img alt=\"bitmap\" src=\"" + url + "\"/>";
    System.out.println( "src = " + cmd );
    return cmd;
}

}
