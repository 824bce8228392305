/*
 * Saves a text attachment byte for byte when the checker permits writing, and produces no inline
 * markup: every get*Text method returns null.
 */
package jp.co.pellarex.xgate.util.media;

import java.io.FileOutputStream;

public class Text_plain extends MediaDecoder
{

/**
 *	テキストファイルをデコードするクラス.
 * <pre>
 * ファイルの内容をそのまま出力する。
 * </pre>
 */

static final int MAX_CHAR = 500;

public Text_plain()
{
	super();
}



public boolean decode(MediaChecker mc,String filename)
{
	// A canWrite() refusal returns false before any file is opened; a write failure also returns
	// false.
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
	return null;
}

public String getHdmlText(String url)
{
	return null;
}

public String getHtmlText(String url)
{
	return null;
}


public String getMmlText(String url)
{
	return null;
}


public String getWmlText(String url)
{
	return null;
}

}
