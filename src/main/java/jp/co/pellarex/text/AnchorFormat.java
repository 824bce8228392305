/*
 * Scans a text for URLs, e-mail addresses and Japanese-style phone numbers and rebuilds it. Each
 * match goes to a subclass formatter and every other character goes to formatChar. format drives
 * the steps in order: parse fills _linkItems through the three search methods, sort reorders the
 * items, and the output loop walks the text. At each position the loop asks hitTest whether an
 * item starts there. Each match is stored as a LinkItem holding its start index, end index, type
 * and matched text.
 */
package jp.co.pellarex.text;

import java.util.Vector;

/**
 * メール本文中のURLをAnchorな文字列に変換するクラス
 */
public abstract class AnchorFormat
{
	protected String _targetText;
	protected Vector _linkItems;

	public AnchorFormat(String text)
	{
		_targetText = text;
		_linkItems = new Vector();
	}

	protected void parse()
	{
		searchURL(_targetText);
		searchAddress(_targetText);
		searchPhoneNumber(_targetText);
	}

	public String toString()
	{
		return _targetText;
	}

	protected void sort()
	{
		// Selection sort into descending order of _start: each pass takes the item with the
		// largest start among those left (the first one found, on ties) and appends it. For starts
		// 5, 0, 12 the result is 12, 5, 0.
		Vector items = (Vector)_linkItems.clone();
		_linkItems.removeAllElements();

		while(items.size() > 0){
			LinkItem e = (LinkItem)items.elementAt(0);
			for(int n = 1; n < items.size(); n++){
				LinkItem e2 = (LinkItem)items.elementAt(n);
				if(e._start < e2._start){
					e = e2;
				}
			}
			_linkItems.addElement(e);
			items.removeElement(e);
		}
	}

	/**
	 * Returns the first item in _linkItems that starts exactly at pos, or null; positions inside
	 * an item never match.
	 */
	protected LinkItem hitTest(int pos)
	{
		for(int n = 0; n < _linkItems.size(); n++){
			LinkItem e = (LinkItem)_linkItems.elementAt(n);
			if(e._start == pos){
				return(e);
			}
		}

		return(null);
	}

	public final String format()
	{
		// parse for anchor
		parse();
		sort();

		StringBuffer buf = new StringBuffer();
		// n advances by one plain character or by the whole length of a matched item, so any other
		// item starting inside an emitted match is skipped.
		for(int n = 0; n < _targetText.length();){
			LinkItem e = hitTest(n);
			if(e == null){
				char ch = _targetText.charAt(n ++);
				buf.append(formatChar(ch));
				continue;
			}

			// format link
			if(e.getType() == LinkItem.PHONE){
				buf.append(formatPhoneNumber(e.getName()));
			}else if(e.getType() == LinkItem.EMAIL){
				buf.append(formatMailAddress(e.getName()));
			}else{
				buf.append(formatURL(e.getName()));
			}
			n += e.getName().length();
		}

		return(buf.toString());
	}

	protected abstract String formatChar(char ch);
	protected abstract String formatMailAddress(String mailAddress);	// メールアドレス部分の文字列整形
	protected abstract String formatURL(String url);				// URL部分の文字列整形
	protected String formatPhoneNumber(String url){ return(url); }		// 電話番号部分の文字列整形

	private boolean isalnum(char c)
	{
		if('0' <= c && c <= '9'
			|| 'a' <= c && c <= 'z'
			|| 'A' <= c && c <= 'Z') return(true);

		return(false);
	}

	private boolean isascii(char c)
	{
		if(0x20 <= c && c <= 0x7e) return(true);

		return(false);
	}

	protected void searchURL(String text)
	{
		String urlChar = "@+.-%;/?:@=&#$_&*'(~|";

		int offset = 0;
		for(;;){
			// URLの先頭の当たりをつける
			int pos = text.indexOf("://", offset);
			if(pos == -1) break;
			offset = pos + 1;
			int start = pos;
			// Walks left from "://" over letters, digits, '+', '.' and '-' so that pos ends on the
			// first scheme character; if none of these precede "://", the hit is dropped.
			for(int n = pos; n > 0; n --){
				char ch = text.charAt(n - 1);
				if(isalnum(ch)
					|| ch == '+' || ch == '.' || ch == '-');
				else break;
				pos = n - 1;
			}
			if(pos == start) continue;

			LinkItem eItem = new LinkItem();
			eItem._start = pos;

			// URL文字範囲を探索
			// URL文字範囲は半角英字 + 記号
			String subtext = text;
			if(pos > 0) subtext = text.substring(pos);
			int len = subtext.length();
			for(pos = 0; pos < len; pos ++){
				char ch = subtext.charAt(pos);
				if(!isalnum(ch) && urlChar.indexOf(ch) == -1) break;
			}
			eItem._end = eItem._start + pos;
			eItem._name = subtext.substring(0, pos);
			// Hits of three characters or fewer are not recorded.
			if(eItem._name.length() > 3){
				eItem._type = LinkItem.URL;
				System.out.println("start=" + eItem._start + "'" + eItem._name + "'");
				_linkItems.addElement(eItem);
			}
		}
	}

	protected void searchPhoneNumber(String text)
	{
		// 携帯電話もPHSも最初は090, 080, 070という3桁で始まります。
		// 固定電話の場合、最初は"0"だけで始まります。

		int offset = 0;
		int phoneNumberLength = 10;

		for(;;){

			// 電話番号の先頭の当たりをつける
			int pos = text.indexOf("0",offset);
			if( pos == -1){
				// The full-width zero is searched for only when no half-width zero remains after
				// offset.
				pos = text.indexOf("０",offset);
				if(pos == -1) break;
			}
			offset = pos + 1;

			// A bracket just before the zero becomes part of the match, so "(03)1234-5678" starts
			// at the bracket.
			if( pos >= 1 && ( text.charAt(pos - 1)  == '(' || text.charAt(pos - 1)  == '（') )
			{
				pos--;
			}

			LinkItem eItem = new LinkItem();
			eItem._start = pos;

			// 電話番号文字範囲を探索
			// 区切り文字範囲は  半角 - ( )  全角 ‐ － （ ）
			String subtext = text;
			if(pos > 0) subtext = text.substring(pos);
			int len = 0;
			// Separators are included in the match but not counted, and the first other non-digit
			// ends it. "03-1234-5678" gives 10 digits and a 12-character name.
			for(pos = 0; pos < subtext.length(); pos ++){
				try{
					// 1文字読み取り
					char ch = subtext.charAt(pos);
					// 記号ならスキップ
					if( ch == '-'
					 || ch == '(' || ch == ')' || ch == '‐'
					 || ch == '－' || ch == '（' || ch == '）' ){
						continue;
				    }
					// 数字なら加算
					if(  ('0' <= ch && ch <= '9') || ('０' <= ch && ch <= '９')){
						len += 1;
				    }
					else{
						break;
					}
				}catch(StringIndexOutOfBoundsException sE){
					break;
				}
			}
			eItem._end = eItem._start + pos;
			eItem._name = subtext.substring(0, pos);

			// Only runs of 10 or 11 digits count as phone numbers; offset then skips ahead by len
			// - 1 characters before the next search.
			if( (len == 10 || len == 11)  ){
				eItem._type = LinkItem.PHONE;
				System.out.println("start=" + eItem._start + "'" + eItem._name + "'");
				_linkItems.addElement(eItem);
				offset += len-1;
			}
		}
	}

	protected void searchAddress(String text)
	{
		String addressSpecial = " \t()<>,;:\\\"[]'|";

		int offset = 0;
		for(;;){
			// メールの先頭の当たりをつける
			int pos = text.indexOf("@", offset);
			if(pos == -1) break;
			offset = pos + 1;
			int start = pos;
			// Walks left from '@' over the characters that isInvalidLocalAddressChar accepts; if
			// there are none before '@', the hit is dropped.
			for(int n = pos; n > 0; n --){
				char ch = text.charAt(n - 1);
				if(isInvalidLocalAddressChar(ch, addressSpecial)) break;
				pos = n - 1;
			}
			if(pos == start) continue;

			LinkItem eItem = new LinkItem();
			eItem._start = pos;

			// 有効なメールアドレス文字範囲を探索
			// ascii文字（addressSpecialを除く）
			String subtext = text;
			if(pos > 0) subtext = text.substring(pos);
			for(pos = 0; pos < subtext.length(); pos ++){
				try{
					char ch = subtext.charAt(pos);
					if(!isascii(ch) || addressSpecial.indexOf(ch) != -1) break;
				}catch(StringIndexOutOfBoundsException sE){
					break;
				}
			}
			eItem._end = eItem._start + pos;
			eItem._name = subtext.substring(0, pos);
			// A match must be longer than three characters and contain a dot somewhere.
			if(eItem._name.length() > 3
				&& eItem._name.indexOf(".") != -1){
				eItem._type = LinkItem.EMAIL;
				System.out.println("start=" + eItem._start + "'" + eItem._name + "'");
				_linkItems.addElement(eItem);
			}
		}
	}

	protected static boolean isLinkableScheme(String url)
	{
		return url.regionMatches(true, 0, "http://", 0, 7)
			|| url.regionMatches(true, 0, "https://", 0, 8)
			|| url.regionMatches(true, 0, "ftp://", 0, 6);
	}

	protected boolean isInvalidLocalAddressChar(char ch, String addressSpecial)
	{
		// A character is invalid unless it is alphanumeric or one of . - _ +.
		if(!(isalnum(ch) || ".-_+".indexOf(ch) != -1) || addressSpecial.indexOf(ch) != -1) return(true);
		return(false);
	}

}
