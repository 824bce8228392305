/*
 * Escapes mail text for CHTML through the AnchorFormat hooks. When the static flag is on, URLs of
 * up to 255 characters are also wrapped in anchor tags.
 */
package jp.co.pellarex.xgate.astel;

import jp.co.pellarex.text.AnchorFormat;
import jp.co.pellarex.xgate.imode.CHtmlHelper;

public class AstelAnchorFormat extends AnchorFormat {

	/**
	 * Shared by every instance and set through setAnchorURL. While it is false, URLs are only
	 * escaped.
	 */
	static boolean _bAnchor = false;

	public static void setAnchorURL(boolean bool) {
		_bAnchor = bool;
	}


	public AstelAnchorFormat(String text) {
		super(text);
	}

	protected String formatMailAddress(String mailaddress) {
		return CHtmlHelper.escapeText(mailaddress);
	}
	protected String formatURL(String url) {
		if (!_bAnchor) {
			return CHtmlHelper.escapeText(url);
		}

		// URLs longer than 255 characters are not turned into anchors
		if(url.length() > 255){
			return CHtmlHelper.escapeText(url);
		}
		
		return new StringBuffer()
			.append("<A HREF=\"")
			.append(escapeAttribute(url))
			.append("\">")
			.append(CHtmlHelper.escapeText(url))
			.append("</A>")
			.toString();
	}
	protected String formatChar(char ch) {
		return CHtmlHelper.escapeChar(ch);
	}

	/**
	 * Escapes the value as text first, then turns any remaining double quote into &quot; so the
	 * value cannot end the HREF attribute early.
	 */
	private static String escapeAttribute(String value) {
		String text = CHtmlHelper.escapeText(value);
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '"') {
				buf.append("&quot;");
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}
}
