package jp.co.pellarex.xgate.mml;

/**
 * MML の特殊文字エスケープ文字列に置換する。
 * 
 * &lt; 		|	 &lt; 		<br>
 * &gt; 		|	 &gt;	 	<br>
 * &quot;	|	 "（半角）<br>
 * &nbsp;		|	 (空白)			<br>	 
 * &amp; 	|	 &		 		<br>
 */
public class MmlHelper
{
	//-----------------------------------------------------------------------------
	/**
	 * 文字列を MML のエスケープ文字列に置き換える。
	 * 
	 * @param line	置き換えを行う文字列
	 * @return			置き換え後の文字列
	 */
	public static String escapeText(String line)
	{
		// A null line gives "", never null.
		if (line == null) { return ""; }
		StringBuffer buffer = new StringBuffer();
		for ( int n = 0; n < line.length(); n++ ) {
			buffer.append( escapeChar(line.charAt(n)) );
		}
		return buffer.toString();
	}
	
	public static String escapeChar(char ch)
	{
		// A space becomes &nbsp; and a tab becomes two, so runs of whitespace survive rendering.
		// For example "a<b c" becomes "a&lt;b&nbsp;c".
		if (ch == ' ')       return "&nbsp;";	// nbsp -> #160
		if (ch == '<')       return "&lt;";		// lt -> #60
		if (ch == '>')       return "&gt;";		// gt -> #62
		if (ch == '\"')      return "&quot;";	// quot -> #34
		if (ch == '&')       return "&amp;";		// amp -> #38
		if (ch == '\t')      return "&nbsp;&nbsp;";
		char[] chs = new char[1];
		chs[0] = ch;
		return new String(chs);
	}
}
