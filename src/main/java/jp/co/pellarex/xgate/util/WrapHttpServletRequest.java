/*
 * Wraps a servlet request so that every single-value parameter read through getParameter is passed
 * through the ISO-2022-JP displayable-character conversion. When self-decoding is enabled for GET
 * requests, the value is first decoded again from its raw bytes using the request's character
 * encoding. Other request methods pass through to the wrapped request unchanged.
 */
package jp.co.pellarex.xgate.util;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jp.co.pellarex.mime.Charset;

/**
 * HttpServletRequestをラップするクラス。<br>
 * 
 * <br>httpリクエストを受け取った時にまず最初に呼び出されたい処理を配置する。
 */
public class WrapHttpServletRequest extends HttpServletRequestWrapper {

	/** GETメソッドのパラメータを自前でデコードするかどうか */
	private boolean isSelfEncodeGetMethod = false;

	/** 保持しているリクエスト */
	private HttpServletRequest request;
	
	/**
	 * コンストラクタ。<br>
	 */
	public WrapHttpServletRequest( HttpServletRequest request ) {
		super( request );

		this.request = request;
	}

	/**
	 * コンストラクタ。<br>
	 */
	public WrapHttpServletRequest( HttpServletRequest request, boolean isSelfEncodeGetMethod ) {
		super( request );

		this.request = request;
		// When false, as with the one-argument constructor, the container's decoding is used as is
		// for GET requests too.
		this.isSelfEncodeGetMethod = isSelfEncodeGetMethod;
	}

    /**
     * パラメータ値を文字列で取得する。<br>
     * <br>取得した文字列は ISO-2022-JP で表示可能な文字に置き換えて返す。
     * http のメソッドがGETで自前デコードが有効な場合は、
     * リクエストの文字エンコーディングで再デコードしてから置き換える。
     *
     * @param name パラメータ名
     * @return パラメータ値
     */
	public String getParameter(String name) {
		String value = super.getParameter(name);
		// A null is returned directly, so an absent parameter is never converted.
		if (value == null) return null;

		if ("get".equalsIgnoreCase(getMethod()) && isSelfEncodeGetMethod) {
			try {
				// Encoding as ISO-8859-1 recovers the raw bytes one to one, and those bytes are
				// then decoded with the request's own character encoding.
				value = new String(value.getBytes("8859_1"), getCharacterEncoding());
				return Charset.ISO_2022_JP.toDisplayabletString(value);

			} catch (UnsupportedEncodingException e) {
				// The checked exception is rethrown unchecked because getParameter cannot declare
				// it.
				throw new RuntimeException(e);
			}

		} else {
			return Charset.ISO_2022_JP.toDisplayabletString( value );
		}
	}
}
