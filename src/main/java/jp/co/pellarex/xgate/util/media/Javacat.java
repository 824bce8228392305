/*
 * Extracts text from a document attachment through the Dhktf converter and writes it as UTF-8 to
 * the given file; it contributes no inline markup, every get*Text method returning null. decode
 * checks mc.canWrite() and hands off to decode_v3, which initialises the converter from the shared
 * properties path, then runs setFile, open, type detection, text extraction and data retrieval in
 * that order. decode_v2 is an alternative sequence that skips initialisation. The decode methods
 * are synchronized on the instance, so one instance converts one document at a time.
 */
package jp.co.pellarex.xgate.util.media;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import jp.co.dehenken.Exceptions.JavaCatExceptions;
import jp.co.dehenken.javacat.Dtf.Dhktf;
import jp.co.pellarex.util.Logger;

public class Javacat extends MediaDecoder
{

/**
 *	オフィス文書->テキスト変換（JavaCATを使用）
 */

public Javacat()
{
		super();
}

public synchronized boolean decode(MediaChecker mc,String filename)
{
	if(mc.canWrite())
	{
		return decode_v3(mc,filename);
	}
	else
	{
		return false;
	}
}

public synchronized boolean decode_v3(MediaChecker mc,String filename)
{
    int mcc_flag = 0;
    int zenkana_flag = 8;
    Dhktf    i_Dhktf = null;

	try
	{
		byte bin[] = mc.getContent().getBytes();
		i_Dhktf = new Dhktf ();
		try{
		    // The properties path comes from the static field in MediaDecoder, so it reflects
		    // whatever any decoder last set.
		    if (i_Dhktf.init(this.getJavacatProperties()) != 0) {
				//ライセンス情報が記載されていない
				Logger.warn("License information on the javacat component is not found. There is no license necessary to use this function with xGate.");
				
				return false;
		    }
        } catch(JavaCatExceptions e) {
        	Logger.warn(e);
        	return false;
        } catch(Exception e) {
            Logger.warn(e);
            return false;
        }
		// The converter receives the whole attachment in memory before open is called.
		i_Dhktf.setFile(bin, bin.length);
		i_Dhktf.open();

		// Both flag values are passed as they are to type detection; a type of zero or less, or a
		// reported size of zero or less, ends the conversion with false.
		int type = i_Dhktf.detect_type(0, mcc_flag, zenkana_flag);
		if (type <= 0 || i_Dhktf.getSize() <= 0) {
			//判別出来ない
			Logger.warn("The javacat component was not able to detect the office document file type. This function cannot be used with xGate.");
			
			return false;
		}
		int ret = i_Dhktf.read_text(type);
		if (ret != 0) {
			//テキスト抽出に失敗
			return false;
		}
		
		// These characters are encoded as UTF-8 when written below, whatever the source document's
		// encoding.
		char[] cdata = i_Dhktf.getData();
		if (cdata == null || cdata.length == 0) {
			//変換後データが空
			Logger.warn("The javacat component returned the text data of null or 0 in length. This function cannot be used with xGate.");
			
			return false;
		}

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"));
		writer.write(cdata);
		writer.flush();
		writer.close();
	}
    catch (OutOfMemoryError e) {
        // Heap exhaustion during extraction is caught here so the caller only sees false.
        Logger.warn("The error occurred by javacat because the size of the office document file was too large. This function cannot be used with xGate.");
        Logger.warn(e.getMessage());
        return false;
    }
	catch(JavaCatExceptions e)
    {
        Logger.warn(e);
        return false;        
    }
	catch(Exception e)
	{
		Logger.warn(e);
		return false;
	}
	finally{
        // Because the early returns sit inside the try, this closes the converter on every exit
        // after it was constructed.
        if ( (i_Dhktf!=null) ) {
        	i_Dhktf.close();
        }
	}

	return true;
}

/**
 * Alternative sequence: the data goes to the constructor, init is never called, a negative open
 * result means failure, and detection runs with zenkana_flag 0 instead of 8.
 */
public synchronized boolean decode_v2(MediaChecker mc,String filename)
{
	try
	{
		byte bin[] = mc.getContent().getBytes();
		Dhktf dhktf = new Dhktf(bin,bin.length);
		int fsize = dhktf.open();
		if(fsize<0)
		{
			return false;
		}
		int mcc_flag = 0;
		int zenkana_flag = 0;
		int type = dhktf.detect_type(0,mcc_flag,zenkana_flag);
		if(type<=0)
		{
			return false;
		}
		int ret = dhktf.read_text(type);
		if(ret!=0)
		{
			return false;
		}
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"));
		writer.write(dhktf.getData());
		writer.flush();
		writer.close();
	}
	catch(Exception e)
	{
		Logger.warn(e);
		return false;
	}
	return true;

	
}

/**
 * Returns null for every markup, so a converted document gets no inline tag.
 */
public String getCHtmlText(String url)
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

public String getHdmlText(String url)
{
	return null;
}

}
