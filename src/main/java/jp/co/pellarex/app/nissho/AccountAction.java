/*
 * Carries out account operations for one request against the XGate account store and then mails a
 * notice about them. Each instance holds the request and the AccountBean to act on.
 * createNewAccount, modifyAccount and deleteAccount look the account up by its mail address
 * through GateAccountManager, build a GateAccount from the bean with buildXgateAccount where
 * needed, and on success record in _ope which operation ran. sendNoticeMail reads _ope, so one of
 * those operations must succeed, or setOpe be called, before it. Failures surface as
 * AccountManagerException carrying a message code.
 */
package jp.co.pellarex.app.nissho;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;
import jp.co.pellarex.xgate.util.Language;

//==========================================================================
/**
 * アカウント管理サポートクラス
 * アカウントの新規作成、修正、削除操作を行うクラス。
 * アカウントの新規作成、修正、削除を行った後、その旨を通知するメールを送信する。
 */
public class AccountAction {
    /**
     * Used only to be handed to NotifyMail in sendNoticeMail.
     */
    HttpServletRequest _req = null;
    /**
     * Source of every value sent to XGate; its mail address is the key for every lookup.
     */
    AccountBean        _account = null;

    /**
     * 操作種別 (-1: 未操作, 0: 新規作成, 1: 修正, 2: 削除)
     */
    private int _ope = -1;

    //==========================================================================
    /**
     * コンストラクタ
     *
     * @param req リクエスト
     * @param account アカウント情報(処理対象となる)
     */
    AccountAction(HttpServletRequest req, AccountBean account) {
        _req     = req;
        _account = account;
    }

    //==========================================================================
    /**
     * 管理を行うアカウントを新規登録する。
     * XGate側の状態を変えるのみで、メールシステム上のアカウントは作成しない
     *
     * @param servlet このクラスからアクセスされるサーブレット(情報取得用)
     * @return true: setter で指定した情報で新規にアカウント作成が行われた場合
     *         false: アカウントの登録に失敗した場合
     *
     * @exception AccountManagerException
     *          - MessageBundle:2009 → 作成しようとしているアカウントは既に存在する
     *          - MessageBundle:2010 → アカウント作成時にエラーが発生
     *          - MessageBundle:2014 → パスワード作成時にエラー発生
     */
    public boolean createNewAccount(HttpServlet servlet) throws AccountManagerException{
        boolean isOK = false;

        try {
            //
            // XGateアカウント管理クラスのインスタンスを生成
            //
            GateAccountManager manager = GateAccountManager.createInstance(servlet.getServletContext());

            //
            // メールアドレスからアカウントを特定し、もし存在する場合は、例外を投げてアカウント登録しない
            //
            GateAccount oldAccount = manager.getAccountFromSubID(_account.getMailAddress());
            // Existence is checked by mail address only, before any GateAccount is built.
            if(oldAccount != null) {
                throw new AccountManagerException("2009");
            }

            //
            // AccountBeanクラスの情報を各XGateクラスにコピーする
            //
            GateAccount xgateAccount = buildXgateAccount(_account);

            XGateConfig prop = XGateConfig.getInstanse(servlet);
            // The LDAP entry RDN is set from the XGate configuration before createAccount receives
            // the account.
            xgateAccount.setLdapEntryRDN(prop);
            Logger.debug(_account.toString());
            System.out.println(xgateAccount.toStrings());

            //
            // アカウント登録
            //
            isOK = manager.createAccount(xgateAccount);
            if(isOK) {
                _ope = 0; // 新規作成
            }
        
        } catch(ServletException ex) {
            // All three checked failures map to the same code, 2010, and the cause is not kept.
            throw new AccountManagerException("2010");
        } catch(NamingException ex) {
            throw new AccountManagerException("2010");
        } catch(IOException ex) {
            throw new AccountManagerException("2010");
        }

        return isOK;
    }

    //=========================================================================
    /**
     * アカウントを修正する。
     *
     * @param servlet このクラスからアクセスされるサーブレット(情報取得用)
     * @return true: setter で指定した情報でアカウント情報が登録された場合。
     *               更新対象が存在しない場合は、新規登録する(XGate上のみの登録)
     *         false: 登録に失敗した場合
     * @exception AccountManagerException
     *          - MessageBundle:2011 → アカウント作成時にエラーが発生
     *          - MessageBundle:2014 → パスワード作成時にエラー発生
     */
    public boolean modifyAccount(HttpServlet servlet) throws AccountManagerException {
        boolean isOK = false;

        try {
            //
            // XGateアカウント管理クラスのインスタンスを生成し、指定された
            // MailAddressを持つアカウントを取得
            //
            GateAccountManager manager = GateAccountManager.createInstance(servlet.getServletContext());
            // A null result means nothing is deleted or restored below, so the method acts as a
            // plain create.
            GateAccount oldAccount = manager.getAccountFromSubID(_account.getMailAddress());

            //
            // AccountBeanクラスの情報を各XGateクラスにコピーする
            //
            GateAccount xgateAccount = buildXgateAccount(_account);

            XGateConfig prop = XGateConfig.getInstanse(servlet);
            xgateAccount.setLdapEntryRDN(prop);
            Logger.debug(_account.toString());
            System.out.println(xgateAccount.toStrings());

            //
            // アカウント登録
            //
            if(oldAccount != null) {
                // The old entry is removed before the new one is added, so for a moment no account
                // exists for this address.
                manager.deleteAccount(oldAccount);
            }
            try {
                isOK = manager.createAccount(xgateAccount);
            } finally {
                // Also runs when createAccount throws, since isOK is still false then; the old
                // account is put back before the exception becomes 2011. The restore's own result
                // is not checked, and an exception thrown here replaces the original one.
                if(!isOK && oldAccount != null) {
                    manager.createAccount(oldAccount);
                }
            }
            if(isOK) {
                _ope = 1; // 修正
            }
        
        } catch(ServletException ex) {
            // The same 2011 covers every checked failure, including one thrown while restoring the
            // old account.
            throw new AccountManagerException("2011");
        } catch(NamingException ex) {
            throw new AccountManagerException("2011");
        } catch(IOException ex) {
            throw new AccountManagerException("2011");
        }

        return isOK;
    }

    //=========================================================================
    /**
     * 指定されたメールアドレスを持つアカウントの削除を行う。
     * XGate側の状態を変えるのみで、メールシステム上のアカウントは削除しない
     *
     * @param servlet このクラスからアクセスされるサーブレット(情報取得用)
     * @return true: setter で指定した情報に合致するアカウントの削除処理が行われた場合
     *               (削除に失敗した場合も true を返す)
     *
     * @exception AccountManagerException
     *          - MessageBundle:2002 → 指定されたメールアドレスの取得に失敗した。
     *          - MessageBundle:2012 → アカウントの削除時に問題が発生した
     */
    public boolean deleteAccount(HttpServlet servlet) throws AccountManagerException{
        boolean isOK = false;

        try {
            GateAccountManager manager = GateAccountManager.createInstance(servlet.getServletContext());

            //
            // setterで指定された情報からアカウントの取得
            // 取得できれば、削除する
            //
            GateAccount xgateAccount = manager.getAccountFromSubID(_account.getMailAddress());
            //
            // アカウント情報の取得に失敗したか
            //
            if(xgateAccount == null) {
                // A missing account is an error here, unlike modifyAccount, which creates it
                // instead.
                throw new AccountManagerException("2002");

            } else {
                //
                // アカウントの削除
                //
                isOK = manager.deleteAccount(xgateAccount);
                // _ope becomes 2 only when the manager reports success.
                if(isOK == true) {
                    _ope = 2; // 削除
                }
            }
        
        } catch(ServletException ex){
            throw new AccountManagerException("2012");
        } catch(NamingException ex) {
            throw new AccountManagerException("2012");
        } catch(IOException ex) {
            throw new AccountManagerException("2012");
        }
        // Returns true on every normal exit; the result of manager.deleteAccount only decides
        // whether _ope is set.
        return true;
    }

    //=========================================================================
    /**
     * AccountBeanクラスの情報からGateAccountクラスへ値のコピーを行う。
     *
     * @param account コピー元のAccountBeanクラス
     * @return 生成したGateAccountクラス
     *
     * @exception AccountManagerException
     *          - MessageBundle:2014 → パスワード作成時にエラー発生
     */
    private static GateAccount buildXgateAccount(AccountBean account) throws AccountManagerException{
        //
        // SMTPポートとメールサーバポートの生成
        //
        String smtpPort = new Integer(account.getGroupEntry().getSmtpPort()).toString();
        // Both ports become text and are joined as server:port for InetHost.
        String mailPort = new Integer(account.getGroupEntry().getMailPort()).toString();

        GateAccount xgateAccount = null;
        //
        // GateAccountクラスの生成
        //
        xgateAccount = new GateAccount(
            account.getCellular(),                          // 携帯電話
            account.getMailAddress(),                       // メールアドレス
            account.getMailAddress(),                       // uri
            new InetHost(
                account.getGroupEntry().getSmtpServer() + ":" + smtpPort), // SMTPサーバ
            new InetHost(
                account.getGroupEntry().getMailServer() + ":" + mailPort), // メールサーバ
            account.getGroupEntry().getDomain(),            // ドメイン
            account.getLoginname(),                         // ユーザネーム
            account.getFullname(),                          // 本名
            "",                                             // パスワード
            1,                                              // グループ番号
            null,                                           // 各種登録情報
            0,                                              // ステータス
            account.getCellularMailAddress(),               // 携帯メールアドレス
            0);                                             // 無料アドレス

        //
        // GateAccountに情報のコピー
        //
        xgateAccount.setLanguage(Language.Japanese);
        try{
            // The password is set here with the bean's key code; the constructor above only
            // received an empty string.
            xgateAccount.setPassword(account.getKeyCode(), account.getPassword());
            // Replaces the group number 1 given to the constructor with the one from the group
            // entry.
            xgateAccount.setGroupNo(account.getGroupEntry().getGroupNumber());
        } catch(GeneralSecurityException ex) {
            // Any GeneralSecurityException from this block maps to 2014.
            throw new AccountManagerException("2014");
        }
        xgateAccount.setServerType(account.getGroupEntry().getMailServerType());

        return xgateAccount;
    }

    //=========================================================================
    /**
     * AccountBeanに設定している認証情報により、ユーザの認証を行う。
     *
     * @return true: 認証成功
     *         (失敗時は例外を投げるので false を返すことはない)
     * @exception AccountManagerException
     *          - MessageBundle:2005 → ユーザ認証に失敗
     */
    public boolean authenticate() throws AccountManagerException {
        PopAuthBean pop = new PopAuthBean();

        //
        // PopAuthBeanの設定
        //
        pop.setServerUrl(_account.getGroupEntry().getMailServerUrl());
        // getLoginname throws 2001 when the mail address has no '@', before any server is
        // contacted.
        pop.setLoginname(_account.getLoginname());
        pop.setPassword(_account.getPassword());

        //
        // 設定情報(グループ設定ファイルから取得) を元にユーザ認証
        //
        if(pop.authenticate() == false) {
            throw new AccountManagerException("2005");
        }
        return true;
    }

    //=========================================================================
    /**
     * 設定されている操作種別に基づいて、通知メールの送信を行う
     *
     * @param servlet このクラスからアクセスされるサーブレット(情報取得用)
     *
     * @exception AccountManagerException
     *          - MessageBundle:2013 → 操作種別が指定されていない
     *          - MessageBundle:2016 → 通知メール送信時にエラー発生
     */
    public boolean sendNoticeMail(HttpServlet servlet) throws AccountManagerException{
        //
        // 操作種別が変更されているか(操作が成功しているか・操作種別取得できているか）
        // create,modify,deleteいずれも失敗した時は、通知メールを出さない
        //
        if(_ope == -1) {
            // -1 means no operation has succeeded on this instance and setOpe was not called.
            throw new AccountManagerException("2013");
        }

        try {
            // _ope is handed to NotifyMail together with the servlet and the request.
            NotifyMail mail = new NotifyMail(servlet, _req, _ope);
            mail.send(_account);
        } catch(AccountManagerException ex) {
            // An AccountManagerException is passed on as a new one with the same message, so its
            // code is kept; any other exception becomes 2016.
            throw new AccountManagerException(ex.getMessage());
        } catch (Exception ex) {
            throw new AccountManagerException("2016");
        }
        return true;
    }

    //=========================================================================
    /**
     * 操作種別を設定する。
     *
     * @param ope 操作種別
     */
    public void setOpe(int ope) {
        // No range check: any int is accepted, and only -1 makes sendNoticeMail refuse.
        _ope = ope;
    }
}
