/*
 * Adapts PrivateAddressbookAction for use outside request dispatch: the public constructor binds
 * it to an XGate servlet, and executeImpl does nothing and returns null.
 */
package jp.co.pellarex.xgate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.cmd.helper.PrivateAddressbookAction;

public class PrivateAddressbookHelper extends PrivateAddressbookAction {
	/**
	 * コマンドの処理を行います。
	 * 
	 * @param req	HTTPリクエスト要求
	 * @param res	HTTPリクエスト応答情報
	 * @return 呼び出すJSPファイル名
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res) {
		//ここには何もしません
		
		return null;
	}

	
	public PrivateAddressbookHelper(XGate xgate) {
		this.setServlet(xgate);
	}
	
	
	private PrivateAddressbookHelper() {
		
	}
	
	
}
