/*
 * Handles the final step of account registration. It takes the TBSUser that EntryAction stored in
 * the session and checks the user's credentials by connecting and logging in to the session's IMAP
 * host. It then builds a GateAccount from the user and the session's smtp, imap and fqdn
 * attributes, and checks it against TBSAccessFilter. Any existing account with the same sub ID or
 * login name is replaced by the new one. On success the session is replaced by a new one holding
 * only the xGate entry URL. Failures either go back to the input page through showError or forward
 * to "entry" so the password can be re-entered.
 */
package jp.co.pellarex.app.tbs.action;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.app.tbs.CreateUserException;
import jp.co.pellarex.app.tbs.TBSAccessFilter;
import jp.co.pellarex.app.tbs.TBSUser;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.imap.ImapServer;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;
import jp.co.pellarex.xgate.util.CarrierCheckBean;
import jp.co.pellarex.xgate.util.Language;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class ConfirmAction extends Action {
    
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        CarrierCheckBean carrier = (CarrierCheckBean)request.getSession().getAttribute("carrierCheker");
        // A missing or uninitialized carrier bean means the user has not passed the top page, so
        // nothing else is attempted.
        if(carrier == null || !carrier.isInitialized()) return mapping.findForward("top");
        
        if (isCancelled(request))
        {
            return mapping.findForward("cancel");
        }
        
        String command = request.getParameter("cmd");
        // Any request without cmd=commit just redisplays the confirmation page and changes
        // nothing.
        if(command == null || !"commit".equals(command))
            return new ActionForward(mapping.getInput());
                    
        // Assumes EntryAction has already stored the user; without it, user is null and the
        // logging call throws.
        TBSUser user = (TBSUser)request.getSession().getAttribute("tbsUser");
        Logger.info(user.toString());
        
        //imap login check
        InetHost imapHost = new InetHost(request.getSession().getAttribute("imap").toString());
        ImapServer imap = new ImapServer();
        // A connection failure is reported as a system error on this page, while a rejected login
        // below forwards back to "entry".
        if(!imap.connect(imapHost))
        {
            return showError(request,mapping, new StringBuffer("システムエラー。IMAPサーバとの接続に失敗").toString());
        }
        
        if(!imap.login(user.getImapID(), user.getImapPassword())) {
            ActionErrors errors = new ActionErrors();
            errors.add("fullname", new ActionMessage("msg", "ユーザ認証に失敗しました。パスワードを確認してください"+"<br>"));
            saveErrors(request,errors);
            return mapping.findForward("entry");
        }
        
        // The IMAP password is stored only in encrypted form, keyed by the user's keycode, and the
        // carrier index comes from getCarrierIndex.
        GateAccount account = new GateAccount(user.getImapID(), 
                user.getSubid(), 
                user.getInnerMailAddress(), 
                new InetHost(request.getSession().getAttribute("smtp").toString()),
                new InetHost(request.getSession().getAttribute("imap").toString()), 
                request.getSession().getAttribute("fqdn").toString(), 
                user.getImapID(), 
                user.getFullName(),
                CipherHelper.encryptWithPrefix(user.getKeycode(),user.getImapPassword(),1),
                1,
                null,
                0,
                user.getInnerMailAddress(),
                getCarrierIndex(user.getCellularType())
                );

        // The same config is used for the LDAP RDN here and for the virtual host when the URL is
        // built.
        XGateConfig prop = XGateConfig.getInstanse(getServlet().getServletContext());
        account.setLdapEntryRDN(prop);
        account.setLanguage(Language.Japanese);
        account.setMessageListPageSizeMobile(user.getTitleMax());
        account.setIsSendBcc(true);
               
        TBSAccessFilter filter = new TBSAccessFilter();
        filter.init(getServlet());
        // The access check runs before any account is deleted, so a refused user leaves existing
        // accounts untouched.
        if(!filter.canAcccess(account,null)) {
            return showError(request, mapping,"あなたはxGateを利用できる権限がありません。管理者にお問い合わせください。");
        }
        
        Logger.debug(account.toString());
        System.out.println(account.toStrings());
        
        GateAccountManager manager = GateAccountManager.createInstance(getServlet().getServletContext());
    
        // replace any existing account with the same sub ID or login name
        GateAccount delAccount = manager.getAccountFromSubID(account.getSubID());
        // Deleting before creating keeps the new account from colliding with an older one that has
        // the same sub ID or login name.
        if(delAccount != null)
            manager.deleteAccount(delAccount);
    
        GateAccount delNameAccount = manager.getAccountFromName(account.getLoginName());
        if(delNameAccount != null)
            manager.deleteAccount(delNameAccount);
        
        boolean isOK = manager.createAccount(account);
        // When creation fails, each account deleted above is created again so the previous state
        // comes back before the error is shown.
        if(!isOK && delAccount != null) manager.createAccount(delAccount);
        if(!isOK && delNameAccount != null) manager.createAccount(delNameAccount);
        
        if(!isOK) return this.showError(request, mapping, "登録に失敗しました");
        
        
        String host = prop.getVirtualHost();
        URL url;
        if(host.length() >0) 
            url = new URL(request.getScheme(),host,request.getServerPort(),"");
        else
            url = new URL(request.getScheme(),request.getServerName(),request.getServerPort(),"");
        String gate_url =new StringBuffer(url.toString()).append(request.getContextPath()).append("/xGate?cmd=ENTRY&id=").append(user.getSubid()).toString();
        // Invalidating drops tbsUser, including its IMAP password, and the carrier bean, and
        // getSession(true) then starts a fresh session that carries only the entry URL.
        request.getSession().invalidate();
        
        request.getSession(true).setAttribute("xgate.url",gate_url);
    return mapping.findForward("next");
    }
    
    /**
     * Shows msg under the "fullname" key with a trailing <br> and returns to the mapping's input
     * page, which is the shared path for system, access and registration errors.
     */
    ActionForward showError(HttpServletRequest request, ActionMapping mapping, String msg) {
        ActionErrors errors = new ActionErrors();
        errors.add("fullname", new ActionMessage("msg", new StringBuffer(msg).append("<br>").toString()));
        this.saveErrors(request, errors);
        return new ActionForward(mapping.getInput());
    }
    
    /**
     * Types 0, 1 and 2 pass through unchanged, and any other value falls back to 1; for example, 5
     * becomes 1.
     */
    private int getCarrierIndex(int type) {
        switch(type) {
        case 0:
            return 0;

        case 1:
            return 1;
            
        case 2:
            return 2;
            
        default:
            return 1;
        }    
    }
    
    /**
     * Runs the connect, login and create steps with fixed sample values, printing a marker and
     * returning when connect or login fails. It deletes by sub ID only and does not re-create the
     * deleted account if creation fails.
     */
    void test() throws CreateUserException, GeneralSecurityException, ServletException, NamingException, IOException {
        
        TBSUser user = new TBSUser(0, "00000000000000_aa.ezweb.ne.jp",
                       "testuser","testuser@mail.example",
                 "imap-host.example",
                 "password-placeholder", "1234","7",false);
               
        //imap login check
        InetHost imapHost = new InetHost("imap-host.example:143");
        ImapServer imap = new ImapServer();
        if(!imap.connect(imapHost))
        {
            System.out.println("aaa");
            return;
        }
        
        if(!imap.login(user.getImapID(), user.getImapPassword())) {
            System.out.println("bbb");
            return;
          
        }
        
        
        GateAccount account = new GateAccount(user.getImapID(), 
                user.getSubid(), 
                user.getInnerMailAddress(), 
                new InetHost("imap-host.example:143"),
                new InetHost("smtp-host.example:25"), 
                "mail.example", 
                user.getImapID(), 
                user.getFullName(),
                CipherHelper.encryptWithPrefix(user.getKeycode(),user.getImapPassword(),1),
                1,
                null,
                0,
                user.getInnerMailAddress(),
                0
                );

        XGateConfig prop = XGateConfig.getInstanse(getServlet());
        account.setLdapEntryRDN(prop);
        account.setLanguage(Language.Japanese);
        
        Logger.debug(account.toString());
        System.out.println(account.toStrings());
        
        GateAccountManager manager = GateAccountManager.createInstance(getServlet().getServletContext());
    
        GateAccount delAccount = manager.getAccountFromSubID(account.getSubID());
        if(delAccount != null)
            manager.deleteAccount(delAccount);
    
    
        
        boolean isOK = manager.createAccount(account);
        
        if(!isOK) return ;
        
    }
}
