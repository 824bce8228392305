package jp.co.pellarex.xgate.configsetup.util;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/** DispatcherActionから呼ばれる画面処理の実体.
 *  実装クラス名はNameResolverで名前から引く.
 */
public interface Performer
{
	/** 処理を実行する */
	void execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response, HttpServlet servlet) throws Exception;

	/** 画面表示の初期化 */
	void initialize(ActionMapping mapping, ActionForm form, HttpServlet servlet) throws Exception;

	/** 遷移先名(nullなら入力画面) */
	String getMessage();
}
