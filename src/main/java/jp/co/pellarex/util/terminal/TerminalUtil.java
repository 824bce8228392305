/*
 * Wraps one HTTP request to sort its User-Agent header into a numeric terminal code and to log its
 * headers and parameters for debugging.
 */
package jp.co.pellarex.util.terminal;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.util.Logger;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class TerminalUtil
{
	private HttpServletRequest _req;

	public TerminalUtil(HttpServletRequest req)
	{
		_req = req;
	}
	/**
	 * The compiled patterns are shared by all instances and built lazily on first use.
	 */
	private static RE reImode   = null;
	private static RE reJsky    = null;
	private static RE reEzweb   = null;
	private static RE rePC      = null;
	private static RE reDdipocket = null;
	private static RE reWillcom = null;

	/**
	 * User-Agentヘッダから端末タイプを判定する
	 */
	public synchronized int checkTerminal() throws RESyntaxException ,IOException
	{
		// The patterns are static, so the instance lock alone is not enough. The class lock
		// serializes their creation and their matching across all instances.
		synchronized ( TerminalUtil.class ) {
		if ( reImode == null ) reImode   = new RE ( "^DoCoMo" );
		if ( reJsky == null ) reJsky    = new RE ( "^J-PHONE" );
		if ( reEzweb == null ) reEzweb   = new RE ( "^UP\\.Browser.* UP.Link" );
		if ( rePC == null ) rePC      = new RE ( "Mozilla" );
		if ( reDdipocket == null ) reDdipocket = new RE ( "^DDIPOCKET" );
		if ( reWillcom  == null )  reWillcom = new RE ( "^WILLCOM" );

		int result = 0;
		String userAgent = _req.getHeader ( "user-agent" );
		Logger.info(new StringBuffer("user agent=[").append(userAgent).append("]").toString());
		// Tests run in this order and the first match wins. The Mozilla pattern is unanchored, so
		// an agent that contains it and reaches that test gets 8, even if it starts with one of
		// the last two prefixes, which both give 10. An agent matching none of the patterns gets
		// 2.
		if ( reImode.match ( userAgent ) )
		{
			result = 4;
		}
		else if ( reJsky.match ( userAgent ) )
		{
			result = 5;
		}
		else if ( reEzweb.match ( userAgent ) )
		{
			result = 1;
		}
		else if ( rePC.match ( userAgent ) )
		{
			result = 8;
		}
		else if ( reDdipocket.match ( userAgent ) )
		{
			result = 10;
		}
		else if ( reWillcom.match ( userAgent ) )
		{
			result = 10;
		}
		else
		{
			result = 2;
		}
		Logger.trace(new StringBuffer("term type=").append(result).toString());
		return result;
		}
	}

	/**
	 * For DEBUG USE ONLY!!!!
	 */
	public void dump()
	{
		try{
			ServletInputStream sis = _req.getInputStream();
			if(sis.markSupported())
			{
				Logger.trace("TerminalUtil#dump ServletInputStream is markSupported");
				// Marking up to 256 KB lets the reset at the end rewind the body, since reading
				// the parameters of a form post can consume it.
				sis.mark(256*1024);
			}else{
				Logger.trace("TerminalUtil#dump ServletInputStream is not markSupported");
			}
			Enumeration enums = _req.getHeaderNames();
			Vector v = new Vector();
			while ( enums.hasMoreElements () )
			{
				v.addElement ( enums.nextElement() );
			}
			String[] heads = new String[v.size()];
			v.copyInto(heads);
			for(int i=0;i<heads.length;i++)
			{
				Logger.trace(new StringBuffer("TerminalUtil HEAD:[").append(heads[i]).append("]:[").append(_req.getHeader(heads[i])).append("]").toString());
			}
			enums = _req.getParameterNames();
			v = new Vector();
			while ( enums.hasMoreElements () )
			{
				v.addElement ( enums.nextElement() );
			}
			String[] para = new String[v.size()];
			v.copyInto(para);
			for(int i=0;i<para.length;i++)
			{
				try{
					Logger.trace(new StringBuffer("TerminalUtil PARAM:[").append(para[i]).append("]:[").append(_req.getParameter(para[i])).append("]").toString());
				}catch(Exception e){}
			}
			if(sis.markSupported())
			{
				sis.reset();
			}
		}catch(IOException e){e.printStackTrace();}
	}
}
