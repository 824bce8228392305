/*
 * Turns URLs found in text into HTML anchors that call a JavaScript openWindow function, escaping
 * the URL once for the script string and once for the visible text. A package-wide static switch
 * can turn anchors off, so that URLs are only shown as escaped text.
 */
package jp.co.pellarex.xgate.web;

import jp.co.pellarex.xgate.imode.CHtmlAnchorFormat;
import jp.co.pellarex.xgate.imode.CHtmlHelper;

// --------------------------------------------------------------------
// WWWアンカーの形式を設定するクラス
//
//
public class WebAnchorFormat extends CHtmlAnchorFormat
{
	// リンクの有効/無効フラグ
	/*package*/ static boolean _bAnchor = true;

	/**
	 * コンストラクタ
	 * @param text
	 */
	public WebAnchorFormat(String text)
	{
		super(text);
	}

	/**
	 * URLをアンカー形式に変換する。
	 *
	 * アンカーはJavaScript経由で、openWindowとしている
	 *
	 * また、対象文字列が指定文字以上の場合は、Linkとしない。
	 *
	 * ＜制約条件＞
	 *   ・URL指定文字以上の場合
	 */
	protected String formatURL(String url)
	{
		//-------------------------------------------------------------------
		// アンカー要素を使用していない場合は、画面表示のみ行う
		//-------------------------------------------------------------------
		if(!_bAnchor)
			return CHtmlHelper.escapeText(url);

		//-------------------------------------------------------------------
		// アンカーとしての有効判定
		//-------------------------------------------------------------------
		if(url.length() > 255)
			return url;

		// The href gets the script-escaped form while the link text gets the HTML-escaped form, so
		// the same URL appears in two encodings.
		return new StringBuffer()
						 .append("<A HREF=\"javascript:openWindow('")
						 .append(escapeScriptString(url))
						 .append("')\">")
						 .append(CHtmlHelper.escapeText(url))
						 .append("</A>")
						 .toString();
	}

	/**
	 * JavaScript文字列リテラル内（HTML属性値内）に埋め込むため、
	 * 英数字と / . : 以外の文字を \\uXXXX 形式に変換する。
	 */
	private static String escapeScriptString(String s)
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '/' || c == '.' || c == ':')
			{
				buf.append(c);
			}
			else
			{
				String hex = Integer.toHexString(c);
				buf.append("\\u");
				for(int j = hex.length(); j < 4; j++)
					buf.append('0');
				buf.append(hex);
			}
		}
		return buf.toString();
	}

}
