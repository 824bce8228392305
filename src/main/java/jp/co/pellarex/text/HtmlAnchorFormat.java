/*
 * HTML rendering for AnchorFormat: plain characters and e-mail addresses go through HtmlHelper
 * escaping, and URLs become anchor tags only when the class-wide switch is on.
 */
package jp.co.pellarex.text;

import jp.co.pellarex.mail.HtmlHelper;

/**
 * メール本文中のURLをAnchorな文字列に変換するクラス
 */
public class HtmlAnchorFormat extends AnchorFormat
{
	/**
	 * Static, so setAnchorURL changes the behaviour of every instance at once.
	 */
	static boolean _bAnchor = false;		// デフォルトではリンクを行わない

	public static void setAnchorURL(boolean bool)
	{
		_bAnchor = bool;
	}

	public HtmlAnchorFormat(String text)
	{
		super(text);
	}

	protected String formatMailAddress(String mailaddress)
	{
		return HtmlHelper.escapeText(mailaddress);
	}

	protected String formatURL(String url)
	{
		// With linking off, or for schemes other than http, https and ftp, the URL is only
		// escaped; URLs longer than 255 characters are returned as given.
		if(!_bAnchor) return(HtmlHelper.escapeText(url));

		if(url.length() > 255) return(url);
		if(!isLinkableScheme(url)) return(HtmlHelper.escapeText(url));
		return("<A HREF=\"" + url + "\">" + HtmlHelper.escapeText(url) + "</A>");
	}

	protected String formatChar(char ch)
	{
		return(HtmlHelper.escapeChar(ch));
	}

	public static void main(String arg[])
	{
		String text = "当時は support@main.example, support@sub.example, support@local";
		if(arg.length > 0) text = arg[0];

		AnchorFormat fmt = new HtmlAnchorFormat(text);
		System.out.println("'" + fmt.format() + "'");
	}

}
