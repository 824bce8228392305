/*
 * Picks a defaults class by the mapping's form name, then either writes that class's default
 * values into the form or loads the current settings into it. The class name is looked up in
 * NameResolver under default-class, prefixed with the resource package, loaded and instantiated.
 * The reply parameter decides which of the class's two methods runs, and both paths forward to ok.
 */
package jp.co.pellarex.xgate.configsetup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.configsetup.resource.XgateValues;
import jp.co.pellarex.xgate.configsetup.util.NameResolver;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * システムのデフォルト設定を行うアクションクラス
 */
public class SetDefaultAction extends Action {

    /**
     * This package prefix ends in a dot and is joined to the resolved class name. For example, a
     * resolved name Foo loads jp.co.pellarex.xgate.configsetup.resource.Foo.
     */
    private static final String RESOURCE_PATH 
    = "jp.co.pellarex.xgate.configsetup.resource.";


    /**
     * 実行します．
     * xgate.confにレコードが存在しない場合に確認の上デフォルト設定を行う．
     * 既にデフォルト設定済みであっても、フォームへの読み込みを行う。
     * 
     * @param mapping マッピング
     * @param actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @exception Exception 例外
     * @return 遷移先
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {

        // 実リソースパスの設定
        NameResolver nr = NameResolver.getInstance();
        // The resolver is given the real path before the lookup that follows.
        nr.setRealPath(servlet.getServletContext());
        // デフォルト設定値ファイルのクラス名resourceフォルダからの取得
        String xgateValueName
        = nr.getPairElement(mapping.getName(), "default-class");
        // デフォルト設定値ファイルクラスのロード
        XgateValues dv = null;
        // Class.forName throws if no class of that name exists under the prefix.
        Class cls
        = Class.forName(RESOURCE_PATH + xgateValueName);
        // The class needs an accessible no-argument constructor and must implement XgateValues, or
        // this line throws. In the test below, only the exact reply YES applies defaults; any
        // other or missing reply loads the current settings.
        dv = (XgateValues) cls.newInstance();
        // 初期設定値の確認
        if ("YES".equals(request.getParameter("reply"))) {
            // デフォルト値の設定
            dv.insertXgateValues(actionForm);
        } else {
            //フォーム設定の読み込み
            dv.loadXgateValues(actionForm, servlet);
        }
        return mapping.findForward("ok");
    }
}
