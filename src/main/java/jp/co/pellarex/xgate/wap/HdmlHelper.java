/*
 * Escapes text for HDML one character at a time: escapeText maps each char through escapeChar and
 * joins the results, and returns "" for null. Characters not in the table pass through unchanged.
 */
package jp.co.pellarex.xgate.wap;

/**
 * Helper class for HDML
 */
public class HdmlHelper
{
  /**
   * エスケープ処理
   */
  public static String escapeText(String line)
  {
    if (line == null)
      return "";

    StringBuffer buffer = new StringBuffer();

    for(int n=0; n<line.length(); ++n)
    {
      buffer.append(escapeChar(line.charAt(n)));
    }

    return buffer.toString();
  }

  /**
   * エスケープ処理
   */
  public static String escapeChar(char ch)
  {
    // Spaces become numeric references so that runs of spaces are kept, and a tab becomes two of
    // them.
    if (ch == ' ')
    {
      return "&#32;";
    }

    switch(ch)
    {
        // タグ系
      case '<':     return "&lt;";
      case '>':     return "&gt;";
      case '\"':    return "&quot;";
      case '&':     return "&amp;";

        // その他
      case '$':     return "&dol;";
      case '\t':    return "&#32;&#32;";
      // Carriage returns are dropped, so a CRLF line end leaves only the LF.
      case '\r':    return "";
      case '+':     return "&#43;";
      case ';':     return "&#59;";
      default:
        break;
    }

    char[] chars = { ch };
    return new String(chars);
  }

}
