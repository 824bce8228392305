/*
 * Re-decodes strings whose chars each carry one raw byte into text of a named charset. Both
 * converters take the raw bytes via Code.getRawBytes and decode them with StringUtil.toString.
 * convert returns null for null input or an unsupported charset; convert_old also returns null for
 * empty input, retries with the JDK decoder for the three Japanese charsets, and logs any other
 * failure. getBytes keeps the low eight bits of each char.
 */
package jp.co.pellarex.net.imap;

import java.io.UnsupportedEncodingException;

import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.StringUtil;

public class ImapStringConverter {
	
	public String convert(String src,String charset){
		if(src==null)return null;
			byte[] rb = Code.getRawBytes(src);
			try{
				return StringUtil.toString(rb,charset);
			}
			catch(UnsupportedEncodingException e){
				return null;
			}
	}
		
	public String convert_old(String str, String charset) {
		try {
			if (str == null || str.length() == 0)
				return null;
			// For these three charsets a StringUtil failure is retried by the JDK String decoder;
			// other charsets go straight to StringUtil below.
			if (charset.equalsIgnoreCase("JIS") || charset.equalsIgnoreCase("SJIS") || charset.equalsIgnoreCase("EUCJIS")) {
				byte[] rb= null;
				// fall back to the JDK decoder if StringUtil fails
				try {
					rb= Code.getRawBytes(str);
					String result= StringUtil.toString(rb,charset);
					return result;
				}
				catch( Exception e ) {
					String result= new String( Code.getRawBytes(str), charset );
					return result;
				}
			}
			return StringUtil.toString(Code.getRawBytes(str),charset);

		} catch (Exception e) {
			Logger.warn(e);
			return null;
		}
	}
	public static byte[] getBytes(String src) throws NullPointerException { 
		if(src==null) return null;
		byte[] bytes = new byte[src.length()]; 
		for(int i =0; i < src.length() ; i++){ 
			bytes[i] = (byte) src.charAt(i); 
		} 
		return bytes; 
	} 
}
