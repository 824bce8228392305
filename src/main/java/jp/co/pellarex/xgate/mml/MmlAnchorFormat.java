/*
 * Turns mail addresses, URLs and phone numbers into MML links, or into plain escaped text when the
 * matching static switch is off. These protected methods override hooks of AnchorFormat, whose
 * format() is called from MmlTextConvertVisitor. All three switches are static and start false, so
 * nothing is linked until JskyWriter's setters enable them. Every piece of visible text goes
 * through MmlHelper escaping.
 */
package jp.co.pellarex.xgate.mml;

import jp.co.pellarex.net.URLString;
import jp.co.pellarex.text.AnchorFormat;

public class MmlAnchorFormat extends AnchorFormat
{
	/**
	 * These switches are static, so they are shared by every MmlAnchorFormat instance in the
	 * process.
	 */
	static boolean _bAnchor = false;
	static boolean _bAnchorMailAddress = false;
	static boolean _bAnchorPhone = false;		//<! PHONE/FAX

  public static void setAnchorURL(boolean bool) {
    _bAnchor = bool;
  }
  public static void setAnchorMailAddress(boolean bool) {
    _bAnchorMailAddress = bool;
  }
  public static void setAnchorPhone(boolean bool) {
    _bAnchorPhone = bool;
  }

	//-----------------------------------------------------------------------------
	/**
	 * コンストラクタ。
	 */
	public MmlAnchorFormat(String text)
	{
		super(text);
	}

	//-----------------------------------------------------------------------------
	/**
	 * メールアドレスの整形を行う。
	 *
	 * @param mailaddress		書式化前のメールアドレス。
	 * @return				書式化後の文字列。
	 */
	protected String formatMailAddress(String mailaddress) {
		if (! _bAnchorMailAddress) {
			// メールアドレスのリンクが設定されていない場合
			return MmlHelper.escapeText(mailaddress);
		}
		// The link returns to the servlet with cmd=SME, the ##uid## and ##subno## tokens, and the
		// raw address as toAddress; the link text is the escaped address.
		return "<A HREF=\"" + new URLString("%%servlet%%").add("cmd", "SME").add("uid","##uid##").add("subno","##subno##").add("toAddress", mailaddress).toString() + "\">" + MmlHelper.escapeText(mailaddress) + "</A>";
	}

	//-----------------------------------------------------------------------------
	/**
	 * URL 文字列の整形を行う。
	 *
	 * @param url		書式化前の URL 文字列。
	 * @return				書式化後の文字列。
	 */
	protected String formatURL(String url) {
		if (!_bAnchor) { return MmlHelper.escapeText(url); }
		// URLs longer than 255 characters are shown only as escaped text, so a 300-character URL
		// gets no link.
		if (url.length() > 255) { 			// 255文字を超える場合はリンクにしない
			return MmlHelper.escapeText(url);
		}
		return "<A HREF=\"" + url + "\">" + MmlHelper.escapeText(url) + "</A>";
	}

	protected String formatChar(char ch) {
		return MmlHelper.escapeChar(ch);
	}

	protected boolean isInvalidLocalAddressChar(char ch, String addressSpecial) {
		// Dot, hyphen and underscore are always accepted in the local part, whatever the base
		// class would decide for them.
		if (ch == '.' || ch == '-' || ch == '_') { return false; }
		return super.isInvalidLocalAddressChar(ch, addressSpecial);
	}

	//-----------------------------------------------------------------------------
	/**
	 * 文字列が電話番号の場合、整形を行う。
	 *
	 * @param phoneNumber			電話番号。
	 * @return								整形された文字列。
	 */
  protected String formatPhoneNumber(String phoneNumber) {

		if (! _bAnchorPhone) {
			return MmlHelper.escapeText(phoneNumber);
		}

		// 半角に直す
    StringBuffer sb = new StringBuffer();
    // Full-width digits and the two listed hyphen forms are turned into ASCII for the tel: target,
    // so ０３－１２３４ becomes 03-1234.
    for (int i = 0; i < phoneNumber.length(); i++) {
      char ch = phoneNumber.charAt(i);
      if ('０' <= ch && ch <= '９') {	// 全角数字
        char value = (char) (ch - '０');
        char dest = (char) ('0' + value);
        // value is the digit as a number from 0 to 9, and append(int) writes its decimal form,
        // which is the matching ASCII digit.
        sb.append((int)value);
      } else if (ch == '－' || ch == '‐') {	// 全角ハイフン、“‐”
        sb.append('-');
      } else {
        sb.append(ch);
      }
    }
    String linkNumber = sb.toString();

    // 通話リンクから括弧を取り除く
    linkNumber = linkNumber.replaceAll("\\(", "");
    linkNumber = linkNumber.replaceAll("\\)", "");
    linkNumber = linkNumber.replaceAll("\uFF08", "");     // 全角かっこ（左)
    linkNumber = linkNumber.replaceAll("\uFF09", "");     // 全角かっこ（右）

    return "<A HREF=\"tel:" + linkNumber + "\">" + MmlHelper.escapeText(phoneNumber) + "</A>";
  }
}
