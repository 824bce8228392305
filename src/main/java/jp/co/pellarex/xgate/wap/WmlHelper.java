/*
 * Escapes text for WML one character at a time. Markup characters become entities and "$" is
 * doubled. CR is dropped, while tab, LF, space, "+" and ";" become numeric references. With the
 * Nokia flag, spaces stay literal.
 */
package jp.co.pellarex.xgate.wap;

/**
 * WMLタグ変換用のヘルパー
 * "$"のエスケープは"$$"に
 * "Nokia Mobile Browser"はスペースをエスケープしない
 * 
 */
public class WmlHelper {

	public static String escapeText(String line, boolean isNokia)
	{
		// Null yields an empty string. Without the Nokia flag, "a b\r\n" becomes "a&#32;b&#10;".
		if (line == null) return "";  
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < line.length();n++)
		    buffer.append(escapeChar(line.charAt(n), isNokia));
		return buffer.toString(); 
	}

	public static String escapeChar(char ch, boolean isNokia)
	{
		if (ch == '<')     return "&lt;";   else 
	    if (ch == '>')     return "&gt;";   else 
	    if (ch == '"')     return "&quot;"; else
	    if (ch == '&')     return "&amp;";  else
	    if (ch == '$')		return "$$";	 else
	    if (ch == '\t')    return "&#9;";   else 
        if (ch == '\r')    return "";      else 
	    if (ch == '\n')    return "&#10;";  else
	    if (ch == ' ')     return isNokia ? " " : "&#32;";  else
	    if (ch == '+')		return "&#43;"; else
	    if (ch == ';')		return "&#59;";
	    else {
			char[] chars = {ch};
			return new String(chars); 
	    }
	}
}
