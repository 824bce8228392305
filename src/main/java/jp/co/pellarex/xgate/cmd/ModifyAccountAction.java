/*
 * Applies a settings form posted by a logged-in user to their mail account and then picks the next
 * page. executeImpl calls modifyAccount, which loads the account for the session account's sub ID
 * and fills it from request parameters. Which parameters are read depends on the acmd parameter
 * and the customer flags in conf(). It then passes the old and new accounts to the account manager
 * and makes the new one the session account. Validation failures surface as XGateException codes
 * 600–603, which executeImpl turns into an error page that links back to account setup.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.FilterCondition;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.web.WebInputChecker;

/**
 * ユーザー情報を修正するアクション
 */
public class ModifyAccountAction extends AuthenticateStateCommandAction {
    /**
     * The account is saved before acmd is examined, so a LOGOUT request still stores its changes.
     * The response then takes one of three forms: a redirect, a forward to SHOW_TITLE, or a
     * completion page. If modifyAccount throws XGateException, the error page carries its code, so
     * bad input maps to 600–603. GeneralSecurityException and NamingException are only logged or
     * printed, so no page is produced here and null is returned.
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {
        XGateContext xgContext = XGateContext.getInstance(req);
        GateWriter writer=xgContext.getWriter(); //クライアントに合った出力メソッドを取得
        String acmd = HtmlTool.getSafeParameter(req,"acmd"); //ACMDパラメータを取得
        try {
            //ユーザー情報を設定
            modifyAccount(req, xgContext);
            //ACMDの指定によって遷移先URLを変える
            if(acmd.equalsIgnoreCase("LOGOUT")){
                // The query string is rebuilt as just cmd=LOGOUT on the same request URI. Null is
                // returned because the redirect already commits the response.
                res.sendRedirect(new StringBuffer(String.valueOf(req.getRequestURI())).append("?cmd=LOGOUT").toString());
                return null;
            }
            // Under the customer flag, clients other than PC or PDA skip the completion message
            // and go straight to the title list.
            if(isUseSignature(xgContext) && ! xgContext.isPCorPDA()){
                return "SHOW_TITLE";
            }
            xgContext.showInformation(
                    res,
                    getResourceString(xgContext,"MODIFY_ACCOUNT_COMPLETE"),
                    "javascript:execCmd('ST','')"
            );
        }catch (XGateException xe) {
            xgContext.showError(res,xe.getMessage(),writer.getMessageDest("SETUP_ACCOUNT"),xe.getCode());
        } catch (GeneralSecurityException gse) {
           Logger.error(gse);
        } catch (NamingException ne) {
            ne.printStackTrace();
        }
        return null;
    }

    /**
     * 顧客向けカスタマイズであるか否かを判定する
     * @param xgContext
     * @return
     */
    private boolean isUseSignature(XGateContext xgContext) {
        // The only condition behind isUseSignature; executeImpl uses it to choose the next page.
        return xgContext.getMailerContext().isCustomerTokyoGas();
    }

    /**
     * ユーザー情報を変更を行う
     * @param req
     * @param xgContext
     * @throws XGateException
     * @throws GeneralSecurityException
     * @throws NamingException
     * @throws IOException
     */
    private void modifyAccount(HttpServletRequest req, XGateContext xgContext) throws XGateException, GeneralSecurityException, NamingException, IOException {
        // Edits are made on the account the manager returns for the session account's sub ID.
        // oldAccount is kept so both can be handed to modifyAccount at the end.
        GateAccountManager accountManager=xgate().getAccountManager();
        GateAccount oldAccount=xgContext.getAccount();
        GateAccount newAccount=accountManager.getAccountFromSubID(oldAccount.getSubID());
        String acmd = HtmlTool.getSafeParameter(req,"acmd");
        int maxAlias = conf().getMaxAlias();    //設定されたエイリアスの最大値を取得
        if(!Text.isEmpty(acmd) && acmd.equalsIgnoreCase("WEB")){
            String indent = req.getParameter("indent");
            String signature_1 = req.getParameter("signature1");
            String signature_2 = req.getParameter("signature2");
            String signature_3 = req.getParameter("signature3");
            String titleMax = req.getParameter("title_max");
            //タイトル最大値チェック
            int size = Text.parseInt(titleMax, -1);
            int maxSize = 50;
            if(conf().isCustomerTBS())
                maxSize = 500;
            if (size < 10 || size > maxSize) {
               throw new XGateException(getResourceString(xgContext,"INVALID_INPUT"), 600);
            }
            
            newAccount.setReplyQuoteString(indent);
            // The raw title_max string is stored, not the parsed size.
            newAccount.setMessageListPageSizePC(titleMax);
            // This branch addresses signature slots by the strings "0" to "2", while the sign
            // branch uses int slots 0 to 2.
            newAccount.setSignature("0", signature_1);
            newAccount.setSignature("1", signature_2);
            newAccount.setSignature("2", signature_3);
        }else if(conf().isCustomerTBS()){
            //顧客向けカスタマイズ用
            newAccount.setFullName(req.getParameter("fullname"));
            // Only full name and reply address are changed here. An invalid reply address aborts
            // with code 602 before anything is saved.
            String replyTo = req.getParameter("reply_mail");
            //返信先アドレスのチェック
            if (WebInputChecker.isInvalidMailAddress(replyTo,getServlet())) {
                throw new XGateException(getResourceString(xgContext,"SETUP_INVALID_REPLYTO"), 602);
            }
            newAccount.setReplyAddress(replyTo);
        }else if(! Text.isEmpty(acmd) && acmd.equalsIgnoreCase("sign")){
                //署名情報の修正時
            int number = 1;
            String num = req.getParameter("num");
            number = Integer.parseInt(num);
            if (0 <= number && number <= 2) {
                String title = req.getParameter("title");
                if (title == null)title = "";
                title = title.trim();

                String signature = req.getParameter("signature");
                if (signature == null)signature = "";

                // The title is trimmed and the body is not. For example, num=1, title " Work ",
                // signature "Regards" stores "Work", the platform line separator and "Regards" in
                // slot 1. A missing title or body contributes "".
                newAccount.setSignature(number, title+System.getProperty("line.separator")+signature);
            //署名情報設定
            }
        }else{
            //ユーザー設定のすべての値を変更
            newAccount.setSmtpHostName(req.getParameter("smtphost"));
            newAccount.setSmtpPort(Text.parseInt(req.getParameter("smtpport"),conf().getDefaultSmtpServer().getPort()));
            String smtpFqdn = req.getParameter("smtpfqdn");
            // A missing or empty FQDN is stored as "".
            newAccount.setFqdn(Text.isEmpty(smtpFqdn)? "" : smtpFqdn);
            int mailPort =   conf().getDefaultMailServer().getPort();
            newAccount.setMailHostName(req.getParameter("mailhost"));
            newAccount.setMailPort(Text.parseInt(req.getParameter("mailport"),mailPort));
            newAccount.setTrash(req.getParameter("trash"));
            newAccount.setLoginName(req.getParameter("login"));
            newAccount.setFullName(req.getParameter("fullname"));

            String mailAddress = req.getParameter("email");
            String replyTo = req.getParameter("reply_mail");
            String bccAddress = req.getParameter("bcc_mail");

            //メールアドレスのチェック
            if (WebInputChecker.isInvalidMailAddress(mailAddress,getServlet())) {
              throw new XGateException(getResourceString(xgContext,"SETUP_INVALID_MAILADDRESS"), 601);
            }
            //返信先アドレスのチェック
            if (WebInputChecker.isInvalidMailAddress(replyTo,getServlet())) {
              throw new XGateException(getResourceString(xgContext,"SETUP_INVALID_REPLYTO"), 602);
            }
            //BccToのチェック
            if (WebInputChecker.isInvalidMailAddress(bccAddress,getServlet())) {
              throw new XGateException(getResourceString(xgContext,"SETUP_INVALID_BCCADDRESS"), 603);
            }

            newAccount.setFrom(mailAddress);
            newAccount.setReplyAddress(replyTo);
            newAccount.setBccAddress(bccAddress);
            String listNew = req.getParameter("list_new");
            String sendBcc = req.getParameter("send_bcc");
            String recentMail = req.getParameter("recent_mail");
            String allRead = req.getParameter("allread");
            String isUseSpamFilter = req.getParameter("is_use_spam_filter");
            String link = req.getParameter("link");

            // Each checkbox is true only when present and equal to "yes" ignoring case; "link"
            // instead tests for "and".
            newAccount.setIsShowMessageListNewer
            (!Text.isEmpty(listNew) && listNew.equalsIgnoreCase("yes"));
            newAccount.setIsSendBcc(!Text.isEmpty(sendBcc) && sendBcc.equalsIgnoreCase("yes"));
            newAccount.setIsNotifyNewMessage(!Text.isEmpty(recentMail) && recentMail.equalsIgnoreCase("yes"));
            // The filter flag is inverted relative to its neighbours: it is true only when allread
            // is present and not "yes".
            newAccount.setIsUseFilter(! Text.isEmpty(allRead) && ! allRead.equalsIgnoreCase("yes"));
            newAccount.setIsAndLink(! Text.isEmpty(link) && link.equalsIgnoreCase("and"));
            newAccount.setIsUseSpamFilter(!Text.isEmpty(isUseSpamFilter) && isUseSpamFilter.equalsIgnoreCase("yes"));
            newAccount.setCellularMailaddress(oldAccount.getCellularMailAddress());

            // serverclass 1–4 map to 256, 512, 32 and 64. Any other value, including the 0 given
            // as Text.parseInt's default, stores 128.
            switch (Text.parseInt(req.getParameter("serverclass"),0)) {
                case 1:newAccount.setServerType(256);break;
                case 2:newAccount.setServerType(512);break;
                case 3:newAccount.setServerType(32);break;
                case 4:newAccount.setServerType(64);break;
                default:newAccount.setServerType(128);break;
            }

            Vector vec=new Vector();
            // Filter rows are numbered 1 to getMaxFilter inclusive. Rows with an empty
            // filter_value_N are skipped, and filter_type_N defaults to 0.
            for (int i = 1; i <= conf().getMaxFilter(); i++) {
                String filterValue = req.getParameter("filter_value_" + String.valueOf(i));
                if (!Text.isEmpty(filterValue)) {
                    int filterType = Text.parseInt(req.getParameter("filter_type_" + String.valueOf(i)),0);
                    boolean bInclude =  req.getParameter("filter_include_" + String.valueOf(i)).equalsIgnoreCase("yes");
                    FilterCondition filter = new FilterCondition(filterType,filterValue,bInclude);
                    vec.addElement(filter);
                }
            }
            newAccount.changeFilters(vec);

            vec.clear();
            //有効なエイリアス名とエイリアス値が設定された場合、新しい設定値に追加する
            for (int i = 1; i <= maxAlias; i++) {
                String aliasName = req.getParameter("alias_name_" + String.valueOf(i));
                String aliasValue = req.getParameter("alias_value_" + String.valueOf(i));
                if (!Text.isEmpty(aliasName) && !Text.isEmpty(aliasValue)) {
                    newAccount.addAlias(aliasName,aliasValue);
                }
            }
            //パスワードが空文字でなければパスワードを変更する
            String password = req.getParameter("password");
            String key = req.getParameter("key");

            if (!Text.isEmpty(password) && !Text.isEmpty("key")) {
                newAccount.setPassword(key,password);
            }

            newAccount.setCellularMailaddress(req.getParameter("easy_address"));

            String lang = req.getParameter("lang");
            // The comparison is exact and case-sensitive, so anything other than "ja" or "en",
            // including a missing lang, selects Language.System.
            if ("ja".equals(lang)) {
                newAccount.setLanguage(Language.Japanese);
            } else if ("en".equals(lang)) {
                newAccount.setLanguage(Language.English);
            } else {
                newAccount.setLanguage(Language.System);
            }
        }

        // The session account is replaced only after the manager call returns. If it throws,
        // xgContext keeps oldAccount.
        accountManager.modifyAccount(oldAccount,newAccount);
        xgContext.setAccount(newAccount);
    }
}
