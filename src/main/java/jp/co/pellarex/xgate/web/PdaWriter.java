/*
 * Produces PDA-oriented HTML pieces for the gateway. Every link and command URL carries the
 * %%palm%% token or palm=yes. Template bodies are extracted line by line, and size and attachment
 * settings are routed into the static configuration of the visitor classes. getVisitor returns a
 * report visitor for delivery status reports and a PdaMessageDisplayVisitor for everything else.
 * setBaseURL appends a "pda/" segment and registers the result as the %%baseurl%% tag.
 */
package jp.co.pellarex.xgate.web;

import java.io.IOException;
import java.util.Enumeration;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.InsensitiveProperties;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MessageDest;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.imode.CHtmlAnchorFormat;
import jp.co.pellarex.xgate.imode.CHtmlHelper;

public class PdaWriter extends GateWriter
{
	public PdaWriter()
	{
		setPalm(true);
	}
	
	public MessageVisitor getVisitor(MimeContent message, MessageUid uid, int page, 
			XGateContext terminal)
	{
		ContentType ctype = message.getContentType();
		if(ctype.isDeliveryStatusReport()) {
			return new WebReportMessageDisplayVisitor(page);
		}
		return new PdaMessageDisplayVisitor(uid, page, terminal);
	}
		
	public String getAnchor(String label, String task, String dest, String text)
	{
		return new StringBuffer("<a href=\"").append(dest)
			.append("%%palm%%").append("\">").append(text)
			.append("</a>").toString();
	}

	/**
	 * Adds a DIRECTKEY attribute carrying cnt. None of the anchor builders use label or task. The
	 * two overloads without label and task also append getBR.
	 */
	public String getAnchor(String label, String task, String dest, int cnt, String text)
	{
		return new StringBuffer("<A DIRECTKEY=\"").append(cnt).append("\" HREF=\"")
			.append(dest).append("%%palm%%").append("\">")
			.append(text).append("</A>").toString();
	}

	public String getAnchor(String dest, int cnt, String text)
	{
		return new StringBuffer("<A DIRECTKEY=\"").append(cnt).append("\" HREF=\"")
			.append(dest).append("%%palm%%").append("\">")
			.append(text).append("</A>").append(getBR()).toString();
	}

	public String getAnchor(String dest, String text)
	{
		return new StringBuffer("<a href=\"").append(dest)
			.append("%%palm%%").append("\">").append(text)
			.append("</a>").append(getBR()).toString();
	}

	/**
	 * filename is not used; the URL holds only cmd, an encoded uid when present, and %%palm%%.
	 */
	public String getImageDest(String cmd, MessageUid uid, String filename)
	{
		MessageDest dest = new MessageDest(cmd, uid);
		
		StringBuffer sb = new StringBuffer(new StringBuffer( "%%servlet%%" ).append("?cmd=").append(dest.cmd).toString());
		if( dest.uid != null ) {
			sb.append(new StringBuffer(getAmp()).append("uid=").append(dest.uid.toEncodeString()).toString());
		}
		sb.append("%%palm%%");
				
		return sb.toString();
	}
	
	/**
	 * Writes a static value, so it changes the limit for every PdaMessageDisplayVisitor built
	 * afterwards, whichever writer set it.
	 */
	public void setMaxTextLength(int len)
	{
		PdaMessageDisplayVisitor.setMaxSize(len);
	}
	
	public int getMaxTextLength()
	{
		return PdaMessageDisplayVisitor.getMaxSize();
	}
		
	public String escapeText(String text)
	{
		return CHtmlHelper.escapeText(text);
	}
	
	public void setIsShowAttachment(boolean show)
	{
		super.setIsShowAttachment(show);
		PdaMessageDisplayVisitor.setIsShowAttachment(show);
	}
	
	/**
	 * Each property maps a file extension to a MIME type, which is registered in WebMediaChecker.
	 * If the file cannot be loaded, the error is logged and nothing is registered.
	 */
	public void loadConvertType(String filename)
	{
		InsensitiveProperties table = new InsensitiveProperties();
		try {
			table.load(filename);
		}
		catch(IOException e) {
			Logger.error(e);
			return;
		}
		
		for(Enumeration key = table.keys(); key.hasMoreElements();) {
			String ext = (String)key.nextElement();
			String type = table.getProperty(ext);
			WebMediaChecker.addMimeType(ext, type);
		}
	}
	
	public void setMaxConvertLength(long len)
	{
		// The PDA visitor only raises its limit, so a len smaller than its current value changes
		// nothing there.
		WebMessageDisplayVisitor.setMaxConvertSize(len);
		PdaMessageDisplayVisitor.setMaxConvertSize(len);
	}
	
	public String getIndexURL()
	{
		return new StringBuffer(getBaseURL()).append("index.html").toString();
	}
	
	public String getContentType()
	{
		return "text/html";
	}
	
	public MediaVisitor getMediaVisitor(MessageUid uid, String subid)
	{
		return new WebMediaConvertVisitor(uid, subid);
	}
	
	public void setAnchorURL(boolean enable)
	{
		CHtmlAnchorFormat.setAnchorURL(enable);
	}
	
	public String includeFile(String[] template)
	{
		StringBuffer result = new StringBuffer();
		boolean appendBody = false;
		
		// Copies only the lines strictly between the first line containing "<body" and the next
		// line containing "</body", matched case-insensitively, each ended with CRLF. The tag
		// lines, and any text sharing a line with them, are dropped. A template with no "<body"
		// line, or a null template, gives "".
		for(int n=0; (template != null)&&(n<template.length); n++)
		{
			if(Text.indexOfIgnoreCase(template[n], "<body") >= 0)
			{
				appendBody = true;
				
			}else if(Text.indexOfIgnoreCase(template[n], "</body") >= 0)
			{
				appendBody =false;
				break;
			}else
			{
				if(appendBody){
					result.append(new StringBuffer(template[n]).append("\r\n").toString());
				}
			}
		}
		return result.toString();
	}
	
	public String getMessageDest(String cmd)
	{
		MessageDest dest = new MessageDest(cmd);
		return getMessageDestString(dest);
	}
	
	public String getMessageDest(String cmd, MessageUid uid)
	{
		MessageDest dest = new MessageDest(cmd, uid);
		return getMessageDestString(dest);
	}
	
	public String getMessageDest(String cmd, MessageUid uid, int page)
	{
		MessageDest dest = new MessageDest(cmd, uid, page);
		return getMessageDestString(dest);
	}
	
	public String getMessageDestString(MessageDest dest)
	{
		StringBuffer sb = new StringBuffer(new StringBuffer( "%%servlet%%" ).append("?cmd=").append(dest.cmd).toString());
		if( dest.uid != null ) {
			sb.append(new StringBuffer(getAmp()).append("uid=").append(dest.uid.toEncodeString()).toString());
		}
		// page is added only when it is zero or greater.
		if( dest.page > -1 ){
			sb.append(new StringBuffer(getAmp()).append("page=").append(dest.page).toString());
		}
		sb.append(new StringBuffer(getAmp()).append("palm=yes").toString());
		// subno is joined with a literal "&" and the ##subno## token, not through getAmp.
		sb.append("&subno=").append("##subno##");
				
		return sb.toString();
	}
	
	public boolean isSetContentLength() { return true; }
	
	public void setBaseURL(String url)
	{
		// Example: "/app/" becomes "/app/pda/", and that value is registered for %%baseurl%%.
		_baseURL = new StringBuffer(url).append("pda/").toString();
		addDefaultTag("%%baseurl%%", _baseURL);		
	}

}
