/*
 * Renders a delivery-failure report as WML lines for display. WmlWriter picks this visitor when
 * the message is a delivery status report. The header visit writes fixed subject and sender lines.
 * The delivery-status part adds an error line only when its Action field says failed. The returned
 * headers or the embedded rfc822 message add escaped subject, To and an optional CC line. Parts
 * deeper than level 1 are skipped, and all output builds up through the inherited appendText.
 */
package jp.co.pellarex.xgate.wap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import jp.co.pellarex.mail.CapsuledContent;
import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.MessageDisplayVisitor;

/**
 * 送達失敗通知メールをWAP表示にするビジター
 * 
 */
public class WmlErrorConvertVisitor extends MessageDisplayVisitor {
	
	/**
	 * Static and shared by every instance. The constructor reads it, so setMaxSize only affects
	 * visitors created afterwards.
	 */
	static int _maxPageLength = 500;
	private boolean _isNokia = false; 

	public static void setMaxSize(int max) {
		_maxPageLength = max;
	}
	
	public WmlErrorConvertVisitor(int page, boolean isNokia) {
		// The second argument is fixed to false, where WmlTextConvertVisitor passes its color
		// flag, so error pages are always built in non-color mode.
		super (page, false); 
		
		setMaxData(_maxPageLength, 0L);
		_isNokia = isNokia;
	}

	public String escapeText(String text) {
		return WmlHelper.escapeText(text, _isNokia);
	}
	
	public void visit(SimpleContent message, int level) {
		// Only the top level and its direct parts are rendered; anything nested deeper is ignored.
		if (level > 1) return;
		ContentType ctype = message.getContentType();
		if (ctype.isType("message") == false &&	ctype.isType("text") == false)
			return;
		if (ctype.isSubType("delivery-status"))
		{
		    BufferedReader reader = new BufferedReader(new StringReader(message.getText()));
		    // The key lookup is exact and case-sensitive, and a later duplicate key overwrites an
		    // earlier one. With two recipients, "Action: delayed" then "Action: failed" yields
		    // "failed", so the last recipient decides.
		    Hashtable hash = parseStatus(reader);
		    String code = (String) hash.get("Action"); 
		        
		    Logger.trace(code);
		    if (code == null || code.equalsIgnoreCase("failed") == false)
		        return ;
		    // Appended without escaping, so the token text reaches the output unchanged.
		    this.appendText("%%error_mail_text%%<br/>");
		}
		else if (ctype.isSubType("rfc822-headers"))
		{
			// The part body holds only header lines, so it is parsed directly as a header block.
			MimeHeader header = new MimeHeader(message.getText());
			String subject = header.getSubject();
			String to  = getToAddress(header);
			String cc  = getCcAddress(header);
			appendText(escapeText("%%subject%%: " + subject) + "<br/>");
			appendText(escapeText("%%to%%: " + to) + "<br/>");
			if (cc != null)
				appendText(escapeText("CC: " + cc) + "<br/>");
		}
	}
	
	public void visit(CapsuledContent message, int level) {
		if (level > 1) return ;
		ContentType ctype = message.getContentType();
		if (ctype.isType("message") == false)
			return;
		if (ctype.isSubType("rfc822"))
		{
			// A message/rfc822 part arrives already parsed, so its header is read from the inner
			// message instead of from text.
			MimeHeader header = message.getInnnerMessage().getHeader();
			String subject = header.getSubject();
			String to  = getToAddress(header);
			String cc  = getCcAddress(header);
			appendText(escapeText("%%subject%%: " + subject) + "<br/>");
			appendText(escapeText("%%to%%: " + to) + "<br/>");
			if (cc != null)
				appendText(escapeText("CC: " + cc) + "<br/>");
		}
	}
	/**
	 * メッセージのステータスを読出します。
	 * キーが見つかったらバリューはトリムされます。
	 * 
	 * @param reader	ステータスの読み込み元
	 * @return	キーと値のテーブル
	 */
	protected Hashtable parseStatus(BufferedReader reader)
	{
	    // Splits each line at its first colon. Lines with no colon are skipped, and only the value
	    // is trimmed, not the key. "Final-Recipient: rfc822; x" gives key "Final-Recipient" and
	    // value "rfc822; x". On an IOException the error is logged and the entries read so far are
	    // returned.
	    Hashtable hash = new Hashtable(); 
	    
	    try
    	{
	        String line; 
    	    while ((line = reader.readLine()) != null)
    	    {
    	        int pos = line.indexOf(":"); 
    	    	if (pos >= 0)
    	    	{
    	    		String key = line.substring(0, pos);  
    	    		String code= line.substring(pos + 1);
    	        	hash.put(key, code.trim());
    	    	}
    	    }
    	}
	    catch (IOException e)
	    {
	        Logger.error(e);
	    }
	    return hash; 
	}

	public void visit(MessageHeader header, int level)
	{
		if (level > 1) return;
		// The lines are fixed and nothing is read from the actual header.
		appendText("%%subject%%: %%error_mail_subject%%<br/>");
		appendText("%%from%%: %%error_mail_from%%<br/>");
		appendText("<br/>");
	}
	
	/**
	 * Returns an empty string, so no horizontal rule is drawn between sections.
	 */
	public String getHR() {
		return "";
	}

}
