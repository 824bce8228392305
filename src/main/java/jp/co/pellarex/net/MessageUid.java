/*
 * Wraps a message UID as a string, built from a number, a plain string or base64url text.
 * toEncodeString encodes the value as Base64 and maps + to - and / to _ for URL use; the base64
 * constructor and createFromEncodeString undo that mapping and decode. Numeric views (longValue,
 * equals(long)) parse the string on each call.
 */
package jp.co.pellarex.net;

import jp.co.pellarex.mime.Base64;

public class MessageUid
{
	private String _value;
		
	// コンストラクタ
	public MessageUid()
	{
		_value = null;
	}

	public MessageUid(long uid)
	{
		_value = Long.toString(uid);
	}

	public MessageUid(Long uid)
	{
		_value = uid.toString();
	}

	public MessageUid(String uidl)
	{
		_value = uidl;
	}

	public MessageUid(String uidl, boolean base64)
	{
		_value = uidl;
		// Maps - and _ back to + and / before decoding. If decoding returns null, the encoded text
		// itself is kept as the value.
		if(base64 == true){
			// decode base64url encoded uidl
			String urlsafe = substitute(_value, "-", "+");
			urlsafe = substitute(urlsafe, "_", "/");
			byte[] decode = Base64.decode(urlsafe);
			if(decode != null){
				_value = new String(decode);
			}
		}
	}
	
	public static boolean validate(MessageUid uid)
	{
		// A UID is valid only when it exists, has a value and that value is not the string "0".
		return (uid != null && uid.toString() != null &&
				uid.toString().equals("0") == false);
	}
	
	public long longValue()
	{
		long ret = 0;
		try{
			// A null or non-numeric value, such as a text UIDL, gives 0.
			ret = Long.parseLong(_value);
		}catch(Exception e){
			ret = 0;
		}
		return ret;
	}
	
	public String toString()
	{
		return _value;
	}

	public boolean equals(long uid)
	{
		try{
			// A value that does not parse as a long never equals any number.
			if(Long.parseLong(_value) == uid){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}

	public boolean equals(String uid)
	{
		return _value.equals(uid);
	}

	/**
	 * Replaces every occurrence by handling the first match and recursing on the rest:
	 * substitute("a+b+c", "+", "-") gives "a-" plus substitute("b+c") which gives "b-c", so
	 * "a-b-c". A match at the very end stops the recursion.
	 */
	public static String substitute(String input, String pattern, String replacement)
		{
			String str = input;
			
			int idx = str.indexOf(pattern);
			if(idx == -1){
				return str;
			}else{
				StringBuffer buffer = new StringBuffer();
				// cut head part and append replacement
				buffer.append(str.substring(0, idx) + replacement);

				if((idx + pattern.length()) < str.length()){
					// cut remain part.
					String remain = str.substring(idx + pattern.length(), str.length());
					// do recursively
					buffer.append(substitute(remain, pattern, replacement));
				}
				return buffer.toString();
			}
		}
	
	public String toEncodeString()
	{
		// null when value is null
		String base64url = null;
		if(_value != null){
			// Value bytes use the platform default charset, as does the new String in decoding, so
			// the round trip holds when both sides share that charset.
			base64url = Base64.encode(_value.getBytes());
			// url safe
			// + -> -
			// / -> _
			base64url = substitute(base64url, "+", "-");
			base64url = substitute(base64url, "/", "_");
		}
		return base64url;
	}
	
	public static MessageUid createFromEncodeString(String encodeString)
	{
		String str = encodeString;
		// url safe
		// - -> +
		// _ -> /
		String urlsafe = substitute(str, "-", "+");
		urlsafe = substitute(urlsafe, "_", "/");
		byte[] decode = Base64.decode(urlsafe);
		// When decoding fails, the input string becomes the UID value unchanged.
		if(decode != null){
			str = new String(decode);
		}
		return new MessageUid(str);
	}
}
