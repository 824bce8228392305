/*
 * Copies an attachment's bytes verbatim into a file and offers no inline markup: the other four
 * get*Text methods delegate to getCHtmlText, which returns an empty string.
 */
package jp.co.pellarex.xgate.util.media;

import java.io.FileOutputStream;

public class Application_octet_stream extends MediaDecoder
{

public Application_octet_stream()
{
	super();
}

/**
 * Unlike the image decoders, this writes regardless of mc.canWrite(); it returns false if opening
 * or writing the file throws.
 */
public boolean decode(MediaChecker mc,String filename)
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

public String getCHtmlText(String url)
{
	return "";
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
    return getCHtmlText(url);
}

}
