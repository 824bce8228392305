/*
 * Provides initForm and okForm for the spam filter settings. initForm fills the form with the
 * on/off flag, as the text yes or no, and the spam mailbox name. It also puts SpamAction's
 * dictionary status in the request for the page. okForm first checks for a cancel, then writes
 * both values back to XGateConfig, saves the config and forwards to the success page.
 */
package jp.co.pellarex.xgate.configsetup.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.spam.DictionaryStatus;
import jp.co.pellarex.xgate.spam.SpamAction;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * スパムフィルター設定フォームアクションクラス
 */
public class SpamFilterFormAction extends ConfigsetupAction {

    /**
     * このアクションの実行
     * @param mapping アクションマッピング
     * @param actionform アクションフォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return 遷移先へのアクションフォワード
     * @exception Exception 各種例外
     */
    protected ActionForward initForm( ActionMapping mapping,
                                      ActionForm actionform,
                                      HttpServletRequest request,
                                      HttpServletResponse response ) throws Exception {
        DynaActionForm form = (DynaActionForm)actionform;

        XGateConfig conf = XGateConfig.getInstanse(getServlet());
        XGateResourceManager.getInstance(getServlet().getServletContext());

        // The flag travels as the text yes or no rather than as a Boolean, matching the string
        // comparison in okForm.
        form.set("isUse"    , conf.isUseSpamFilter() ? "yes" : "no" );
        form.set("mailbox"  , conf.getSpamMailboxName()             );

        DictionaryStatus stat
        = SpamAction.getDictionaryStatus( getServlet().getServletContext() );
        // The status reaches the page as a request attribute, not a form field, so only this
        // display path supplies it.
        request.setAttribute("spamDictionaryStatus", stat);

        return new ActionForward( mapping.getInput() );
    }


    /**
     * アクション実行
     * @param mapping マッピング
     * @param actionform フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return 転送先
     * @throws Exception 各種例外
     */
    protected ActionForward okForm( ActionMapping mapping,
                                    ActionForm actionform,
                                    HttpServletRequest request,
                                    HttpServletResponse response ) throws Exception {
        if (isCancelled(request)) {
            return mapping.findForward("configsetup.cancel");
        }

        DynaActionForm form = (DynaActionForm)actionform;

        XGateConfig conf = XGateConfig.getInstanse(getServlet());
        // Any value other than exactly yes, including null, turns the filter off.
        conf.setIsUseSpamFilter(    "yes".equals((String)form.get("isUse"))   );
        conf.setSpamMailboxName( (String)form.get("mailbox")                  );

        conf.save( getServlet().getServletContext() );

        request.setAttribute("MSG", "設定の保存に成功しました。");
        return mapping.findForward("configsetup.save_success");
    }
}
