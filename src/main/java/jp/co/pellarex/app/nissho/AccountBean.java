/*
 * Holds the form values for one account and derives what the account code needs from them: the
 * login name and domain split from the mail address, and the group settings looked up by that
 * domain. The group entry is loaded lazily from the configuration file whose path the constructor
 * receives. It is then cached in _groupEntry, which getGroupEntry and getGroupEntryByPCMail share,
 * so the first successful lookup fixes the entry for all later calls.
 */
package jp.co.pellarex.app.nissho;

import java.io.Serializable;

//==========================================================================
/**
 * GateAccountを生成するために必要な情報を保持したクラス
 */
public class AccountBean implements Serializable {

    private String             _cellular;              // 携帯電話
    private String             _mailAddress;           // メールアドレス
    private String             _cellularMailAddress;   // 携帯メールアドレス
    private String             _Fullname;              // 本名
    private String             _password;              // パスワード
    /**
     * Passed together with the password to GateAccount.setPassword by AccountAction.
     */
    private String             _keyCode;               // 鍵コード
    /**
     * Filled on the first successful lookup; it stays null after a failed one, so the next call
     * tries again.
     */
    private GroupEntry         _groupEntry = null;     // グループ設定
    /**
     * Set only by the constructor; null makes every group lookup fail with 2008.
     */
    private String             _groupConfPath = null;  // グループ設定ファイルパス

    //=========================================================================
    /**
     * コンストラクタ<br>
     * グループ設定を取得する場合に、利用するファイルのパスを設定
     * @param groupConfPath グループ設定ファイルのパス
     */
    AccountBean(String groupConfPath) {
        _groupConfPath = groupConfPath;
    }

    //=========================================================================
    public String getCellularMailAddress() {
        return _cellularMailAddress;
    }

    //=========================================================================
    public String getKeyCode() {
        return _keyCode;
    }

    //=========================================================================
    public String getMailAddress() {
        return _mailAddress;
    }

    //=========================================================================
    public String getFullname() {
        return _Fullname;
    }

    //=========================================================================
    public String getPassword() {
        return _password;
    }

    //=========================================================================
    public void setCellularMailAddress(String cellularMailAddress) {
         _cellularMailAddress = cellularMailAddress;
    }

    //=========================================================================
    public void setKeyCode(String keyCode) {
        _keyCode = keyCode;
    }

    //=========================================================================
    public void setMailAddress(String mailAddress) {
        _mailAddress = mailAddress;
    }

    //=========================================================================
    public void setFullname(String fullname) {
        _Fullname = fullname;
    }

    //=========================================================================
    public void setPassword(String password) {
        _password = password;
    }

    //=========================================================================
    public String getSubID() {
        // Same value as getMailAddress; the mail address doubles as the sub ID that AccountAction
        // looks accounts up by.
        return _mailAddress;
    }

    //=========================================================================
    public String getCellular() {
        return _cellular;
    }

    //=========================================================================
    public void setCellular(String cellular) {
        _cellular = cellular;
    }

    //=========================================================================
    /**
     * メールアドレスからログイン名を取得する
     *
     * @return ログイン名
     */
    public String getLoginname() throws AccountManagerException {
        String name = null;
        int pos = -1;
        pos = _mailAddress.indexOf("@");
        // No '@' gives 2001; a null mail address instead throws NullPointerException from indexOf.
        if(pos == -1) {
            throw new AccountManagerException("2001");
        }
        name = _mailAddress.substring(0, pos);
        return name;
    }

    //=========================================================================
    /**
     * メールアドレスのドメインを取得する
     *
     * @return ドメイン
     */
    public String getDomain() throws AccountManagerException {
        String domain = null;
        int pos = -1;
        pos = _mailAddress.indexOf("@");
        if(pos == -1) {
            throw new AccountManagerException("2001");
        }
        // Everything after the first '@', so a@b@c gives b@c, and a value ending in '@' gives an
        // empty domain.
        domain = _mailAddress.substring(pos + 1);
        return domain;
    }

    //=========================================================================
    /**
     * getDomainメソッドで取得したドメインからグループ設定を取得する
     *
     * @return グループの設定
     */
    public GroupEntry getGroupEntry() throws AccountManagerException {
        //
        // すでにグループ設定を取得している場合は再利用
        //
        if(_groupEntry != null) {
            // The cached entry is returned even if the mail address has changed since it was
            // loaded.
            return _groupEntry;
        }
        //
        // グループ設定ファイルのパスが保持されていない場合は、エラー終了
        //
        if(_groupConfPath == null) {
            throw new AccountManagerException("2008");
        }

        //
        // GroupConfigを生成し、ロードを行う
        //
        GroupConfig groupConfig =null;
        groupConfig = new GroupConfig();
        // The file is read again on every call until an entry has been cached.
        if(groupConfig.load(_groupConfPath) == false) {
            throw new AccountManagerException("2008");
        }

        //
        // GroupConfigからグループ設定を取得する
        //
        _groupEntry = groupConfig.getGropuEntry(getDomain());
        // Thrown when the domain has no group; getDomain may already have thrown 2001 before this.
        if(_groupEntry == null) {
            throw new AccountManagerException("2003");
        }
        return _groupEntry;
    }

    //=========================================================================
    /**
     * 指定されたPCメールアドレスのドメインからグループ設定を取得する
     *
     * @param pcmailAddress PCメールアドレス
     * @return グループの設定
     */
    public GroupEntry getGroupEntryByPCMail(String pcmailAddress) throws AccountManagerException {
        //
        // すでにグループ設定を取得している場合は再利用
        //
        if(_groupEntry != null) {
            // The cache is shared with getGroupEntry, so pcmailAddress is ignored once any entry
            // has been loaded.
            return _groupEntry;
        }
        //
        // グループ設定ファイルのパスが保持されていない場合は、エラー終了
        //
        if(_groupConfPath == null) {
            throw new AccountManagerException("2008");
        }

        //
        // パラメータなし。例外
        //
        if(pcmailAddress == null) {
            throw new AccountManagerException("2019");
        }
        //
        // GroupConfigを生成し、ロードを行う
        //
        GroupConfig groupConfig =null;
        groupConfig = new GroupConfig();

        //
        // PCメールアドレスからドメイン取得する
        //
        String domain = null;
        int pos = -1;
        // The domain is taken after the first '@' of pcmailAddress, just as getDomain does for the
        // bean's own address.
        pos = pcmailAddress.indexOf("@");
        if(pos == -1) {
            throw new AccountManagerException("2001");
        }
        domain = pcmailAddress.substring(pos + 1);


        // Loading comes only after the address checks, so a bad address fails with 2019 or 2001
        // without reading the file.
        if(groupConfig.load(_groupConfPath) == false) {
            throw new AccountManagerException("2008");
        }

        //
        // GroupConfigからグループ設定を取得する
        //
        _groupEntry = groupConfig.getGropuEntry(domain);
        // Not-found gives 2003 as in getGroupEntry; on success the entry is cached for both lookup
        // methods.
        if(_groupEntry == null) {
            throw new AccountManagerException("2003");
        }
        return _groupEntry;
    }
}
