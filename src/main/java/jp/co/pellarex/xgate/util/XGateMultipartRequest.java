/*
 * Resolves request parameters from either a MultipartRequest or the plain servlet request. The
 * MultipartRequest is read from the request attribute "mreq" on every call, and it is used only
 * when the XGate config's isCustomerTBS is true. Otherwise the plain request answers.
 */
package jp.co.pellarex.xgate.util;

import com.oreilly.servlet.MultipartRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.XGate;

/**
 * <br>Request parameter を管理するクラス。
 */
public class XGateMultipartRequest {

	/**
	 * xgateインスタンス
	 */
	XGate xgate = null;
	/**
	 * リクエストクラス
	 */
	HttpServletRequest req = null;

	/**
	 * コンストラクタ
	 * @param xgate xgateインスタンス
	 * @param req リクエストクラス
	 */
	public XGateMultipartRequest( XGate xgate, HttpServletRequest req ) {
		this.req = req;
		this.xgate = xgate;	
	}
	
	
	/**
	 * 顧客別設定が有効でマルチパートリクエストがある場合はそこから、
	 * それ以外は通常のリクエストからパラメータを取得する
	 * @param par parameter name
	 */
	public String getParameter( String par ) {

		// The attribute is cast directly, so a non-MultipartRequest value under "mreq" throws
		// ClassCastException.
		MultipartRequest mreq = (MultipartRequest)req.getAttribute("mreq");		
		// When isCustomerTBS is false, a present "mreq" is ignored, so multipart form fields come
		// only from the plain request.
		if( xgate.conf().isCustomerTBS() &&  mreq != null ) {
			return mreq.getParameter( par );
		} else
			return req.getParameter( par );
	}
	
	/**
	 * 顧客別設定が有効でマルチパートリクエストがある場合はそこから、
	 * それ以外は通常のリクエストからパラメータ値の配列を取得する
	 * @param param parameter name
	 */
	String[] getParameterValues( String param ) {
		
		MultipartRequest mreq = (MultipartRequest)req.getAttribute("mreq");
			
		if( xgate.conf().isCustomerTBS() && mreq != null )
			return mreq.getParameterValues( param );
			
		else

			return req.getParameterValues( param );
	}
	
	/**
	 * セッション情報の取得
	 */
	public HttpSession  getSession() {
		return req.getSession();
	}
}
