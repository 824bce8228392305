/*
 * Imports accounts from a CSV file into the account manager. A first pass gathers every line
 * starting with "#!" into a default account. A second pass turns each other non-blank line not
 * starting with "#" into an ImportAccount, whose proc value selects create (1) or delete (2).
 * Creation fills empty fields from the default and checks required fields, flag combinations, OTP
 * settings, duplicates and the licence limit, then may send sign-on mails built from template
 * files by tag replacement and sent over SMTP. Failed rows are kept with their error code, message
 * ID and line number for getFailedAccounts. The servlet constructor loads no options, terminal or
 * SMTP settings, so importAccount must run before accounts are created or mail is sent from an
 * instance built that way.
 */
package jp.co.pellarex.xgate.account;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.net.Smtp;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.terminal.TerminalFactory;
import jp.co.pellarex.util.terminal.TerminalParser;
import jp.co.pellarex.xgate.OptionManager;
import jp.co.pellarex.xgate.ProductKey;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.gateadmin.GateAccountServer;

public class AccountImporter {

    private XGateConfig        _xgateConfig;
    private OptionManager      _option;
    private ProductKey         _licenseKey;
    private TerminalFactory    _terminalFactory;
    /**
     * Running total of accounts, seeded from the manager at the start of importAccount and
     * incremented on each successful creation; the licence check compares against it.
     */
    private int                _accountCount = 0;
    private String             _smtpHost;
    private int                _smtpPort;
    private String             _fqdn;
    /**
     * Template paths indexed by a terminal's mail type in sendTerminalMail; index 2 is the account
     * sign-on template that sendAccountMail always uses.
     */
    private String[]           _mailFile;
    private String             _mail_from;
    private boolean            _smtpauth;
    private String             _userid;
    private String             _password;

    private GateAccountManager _manager;
    private GateAccountServer  _servlet;
    /**
     * Rows that failed during importAccount, in file order, each carrying its error code, message
     * ID and line number.
     */
    private Vector             _failedAccounts;
    private XGateResourceManager _resourceManager;

    /**
     * Keeps the servlet, which sendTerminalMail uses to build access URLs, and loads the licence
     * key; options, terminal factory and SMTP settings stay unset until importAccount loads them.
     */
    public AccountImporter(GateAccountServer servlet, XGateConfig conf, GateAccountManager manager, XGateResourceManager resourceManager) throws IOException {
        _servlet             = servlet;
        _xgateConfig        = conf;
        _manager            = manager;
        _failedAccounts     = new Vector();
        _resourceManager    = resourceManager;
        _licenseKey         = ProductKey.getInstance(_resourceManager.getLicenceFilePath());
    }

    /**
     * Loads options, terminal definitions and SMTP settings at once; _servlet is not set by this
     * constructor.
     */
    public AccountImporter(OptionManager option, XGateConfig conf, GateAccountManager manager, XGateResourceManager resourceManager) throws IOException {
        _option             = option;
        _xgateConfig        = conf;
        _manager            = manager;
        _failedAccounts     = new Vector();
        _resourceManager    = resourceManager;
        _licenseKey         = ProductKey.getInstance(_resourceManager.getLicenceFilePath());

        // Accounts are treated as local only when the LDAP option is off.
        GateAccount.setIsLocal(!_option.isEnableLDAPOption());
        String terminalfile = _resourceManager.getTerminalFilePath();
        _terminalFactory    = new TerminalFactory(terminalfile);

        _smtpHost           = _xgateConfig.getSignonSmtp();
        _smtpPort           = _xgateConfig.getSignonSmtpPort();
        _fqdn               = _xgateConfig.getSignonFqdn();
        _mailFile           = new String[] {_resourceManager.getSignOnMessageFilePath(), _resourceManager.getHdmlSignOnMessageFilePath(),
                                            _resourceManager.getAccountSignOnMessageFilePath()};

        _mail_from          = _xgateConfig.getSignonFrom();
        // A missing host or sender is only traced; loading continues and later sends use the
        // values as they are.
        if (Text.isEmpty(_smtpHost) || Text.isEmpty(_mail_from)) {
            Logger.trace("invalid sign-on configration.");
        }
        _smtpauth           = _xgateConfig.isUseSmtpauthGateadmin();
        _userid             = _xgateConfig.getSmtpauthUserid();
        _password           = _xgateConfig.getSmtpauthPassword();
    }


    /**
     * Runs the whole import, reloading configuration on each call so changes take effect; errors
     * opening or reading the file are logged, not thrown, so rows processed before the error stay
     * applied.
     */
    public void importAccount(HttpServletRequest req, File csvFile) throws NamingException, IOException {

        // Rebuilt from configuration each run, replacing any option manager given to the
        // constructor.
        _option         = new OptionManager(_xgateConfig);

        GateAccount.setIsLocal(!_option.isEnableLDAPOption());
        String terminalfile = _resourceManager.getTerminalFilePath();
        _terminalFactory    = new TerminalFactory(terminalfile);

        _smtpHost           = _xgateConfig.getSignonSmtp();
        _smtpPort           = _xgateConfig.getSignonSmtpPort();
        _fqdn               = _xgateConfig.getSignonFqdn();
        _mailFile           = new String[] {_resourceManager.getSignOnMessageFilePath(), _resourceManager.getHdmlSignOnMessageFilePath(),
                                            _resourceManager.getAccountSignOnMessageFilePath()};

        _mail_from          = _xgateConfig.getSignonFrom();
        if (Text.isEmpty(_smtpHost) || Text.isEmpty(_mail_from)) {
            Logger.trace("invalid sign-on configration.");
        }
        _smtpauth           = _xgateConfig.isUseSmtpauthGateadmin();
        _userid             = _xgateConfig.getSmtpauthUserid();
        _password           = _xgateConfig.getSmtpauthPassword();
        // Seeded here so the licence check counts existing accounts plus those created in this
        // run.
        _accountCount       = _manager.getAccountCount();

        GregorianCalendar t_start = new GregorianCalendar();

        if (!_manager.isLDAP()) {  /*LDAPモードではないときだけ*/
            System.out.println("Please wait.");
        }

        BufferedReader reader = null;
        String line;

        // Filled by every "#!" line before any row is processed, so a default line anywhere in the
        // file, even after data rows, applies to all rows.
        ImportAccount defaultAccount = new ImportAccount();
        try {
            // JISAutoDetect lets Java pick the Japanese encoding the file actually uses.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), "JISAutoDetect"));
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#!")) {
                    //デフォルトアカウント
                    defaultAccount.importLine(line.substring(2));
                }
            }
            reader.close();
        }
        catch(Exception e) {
            Logger.error(e);
        }

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), "JISAutoDetect"));
            // Counts every physical line, including comments and blanks, so the recorded exec
            // number is the line number in the file; e.g. a data row after two comment lines is
            // recorded as 3.
            int cnt = 0;
            while ((line = reader.readLine()) != null) {
                cnt++;
                // "#!" default lines also start with "#", so the second pass skips them.
                if (line.startsWith("#") || line.trim().length() == 0) {
                    continue;
                }

                ImportAccount importAccount = new ImportAccount();
                importAccount.importLine(line);
                try {
                    switch(importAccount.getProc()) {
                    case 1:
                        createAccount(req, importAccount, defaultAccount);
                        break;
                    case 2:
                        deleteAccount(importAccount.getGateAccount());
                        break;
                    default:
                        // Any proc other than 1 or 2 records the row as failed with code 700.
                        throw new ImportException(this,"EMPTY_PROC", 700);
                    }
                }catch(ImportException xe) {
                    importAccount.setErrCode(xe.code);
                    importAccount.setErrorMessageID(xe.msgid);
                    importAccount.setExecNo(cnt);
                    _failedAccounts.addElement(importAccount);
                }catch(Exception e) {
                    // この行だけを失敗として、次の行へ進む
                    Logger.error(e);
                    // Unexpected exceptions are mapped to the codes of a failed create (719) or
                    // delete (720), chosen by the row's proc, and the loop moves on.
                    boolean isDelete = importAccount.getProc() == 2;
                    importAccount.setErrCode(isDelete ? 720 : 719);
                    importAccount.setErrorMessageID(isDelete ? "DELETE_ACCOUNT_FAILED" : "CREATE_ACCOUNT_FAILED");
                    importAccount.setExecNo(cnt);
                    _failedAccounts.addElement(importAccount);
                }
            }
            reader.close();
        } catch(Exception e) {
            // A read error ends the loop; rows already processed stay applied and recorded.
            Logger.error(e);
        }

        GregorianCalendar t_end = new GregorianCalendar();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        System.out.println(sdf.format(t_start.getTime()) + " - " + sdf.format(t_end.getTime()));
    }

    /**
     * Carries a message ID and numeric code that importAccount copies onto the failing row.
     */
    public static class ImportException extends Exception {
        public String msgid;
        public int code;
        final AccountImporter importer;

        public ImportException(AccountImporter importer, String msgid, int code) {
            this.importer = importer;
            this.msgid    = msgid;
            this.code     = code;
        }
    }

    /**
     * Creates the account, then mails according to the row's mail send flag: 1 terminal mail, 2
     * account mail, 3 both, anything else none. A mail failure throws after the account exists, so
     * the row is reported as failed although it was created.
     */
    private void createAccount(HttpServletRequest req, ImportAccount importAccount, ImportAccount defaultAccount)
    throws NamingException, IOException, MalformedURLException, GeneralSecurityException, ImportException, XGateException{

        createAccount(importAccount, defaultAccount);
        switch (importAccount.getMailSendFlag()) {
            case 1:
                sendTerminalMail(req, importAccount);
                break;
            case 2:
                sendAccountMail(req, importAccount.getGateAccount());
                break;
            case 3:
                sendTerminalMail(req, importAccount);
                sendAccountMail(req, importAccount.getGateAccount());
                break;
            default:
                break;
        }
    }

    /**
     * Checks and completes one row in a fixed order: required fields (701–705), change-pass flag,
     * password and key code, optional fields from the default, flags, OTP, duplicate, licence,
     * then creation. The first failing check throws, so nothing after it runs and no account is
     * created.
     */
    public void createAccount(ImportAccount importAccount, ImportAccount defaultAccount)
    throws NamingException, IOException, MalformedURLException, GeneralSecurityException, ImportException, XGateException{

        GateAccount account = importAccount.getGateAccount();
        String text;

        //必須
        //携帯電話番号
        text = account.getCellularPhoneNumber();
        if (Text.isEmpty(text)) {
            throw new ImportException(this,"EMPTY_CELLULAR", 701);
        }
        //サブID
        text = account.getSubID();
        if (Text.isEmpty(text)) {
            throw new ImportException(this,"EMPTY_SUBID", 702);
        }
        //ログイン名
        text = account.getLoginName();
        if (Text.isEmpty(text)) {
            throw new ImportException(this, "EMPTY_LOGINNAME", 703);
        }
        //氏名
        text = account.getFullName();
        if (Text.isEmpty(text)) {
            throw new ImportException(this,"EMPTY_FULLNAME", 704);
        }
        //メールアドレス
        text = account.getMailAddress();
        if (Text.isEmpty(text)) {
            throw new ImportException(this, "EMPTY_MAILADDRESS", 705);
        }
        // The change-pass flag falls back to the default and must be present in one of them.
        if(Text.isEmpty(importAccount.getChangePassFlag())) {
            text = defaultAccount.getChangePassFlag();
            if (Text.isEmpty(text)) {
                throw new ImportException(this, "EMPTY_CHANGEPASS_FLAG", 706);
            }
            importAccount.setChangePassFlag(text);
        }

        //キーコードレスモード
        if (!_xgateConfig.isKeycodeLessMode()) {
            //パスワードと暗証番号の関係をチェックします。
            String password = importAccount.getPassword();
            // Outside keycode-less mode, both password and key code fall back to the default and
            // are required; the two-argument setPassword then receives the key code and password
            // together.
            if (Text.isEmpty(password)) {
                password = defaultAccount.getPassword();
                if (Text.isEmpty(password)) {
                    throw new ImportException(this, "EMPTY_PASSWORD", 707);
                }
                importAccount.setPassword(password);
            }
            String keycode = importAccount.getKeyCode();
            if (Text.isEmpty(keycode)) {
                keycode = defaultAccount.getKeyCode();
                if (Text.isEmpty(keycode)) {
                    throw new ImportException(this, "EMPTY_KEYCODE", 708);
                }
                importAccount.setKeyCode(keycode);
            }
            importAccount.setPassword(importAccount.getKeyCode(), importAccount.getPassword());
        }
        else {
            // In keycode-less mode, the password (falling back to the default when empty) is
            // stored only in encrypted form via CipherHelper.encryptWithPrefix.
            String password = importAccount.getPassword();
            if (Text.isEmpty(password)) {
                password = defaultAccount.getPassword();
                if (!_xgateConfig.isKeycodeLessMode()) {
                    if (Text.isEmpty(password)) {
                        throw new ImportException(this, "EMPTY_PASSWORD", 707);
                    }
                    importAccount.setPassword(password);
                }
            }
            importAccount.setEncryptedPassword(CipherHelper.encryptWithPrefix("wapGate", password, 1));
        }

        //任意
        int flag = account.getFlag();
        // When none of the bits 0x20, 0x40, 0x80, 0x100 or 0x200 is set on the row, all of the
        // default account's flag bits are OR'd in; e.g. row 0x1 with default 0x82 gives 0x83. If
        // any of them is set, the default flags are ignored here.
        if ((flag & 0x80) <= 0
         && (flag & 0x20) <= 0
         && (flag & 0x40) <= 0
         && (flag & 0x100) <= 0
         && (flag & 0x200) <= 0){
            //XXX_AUTHが未指定時はデフォルト値をいれておく
            flag |= defaultAccount.getGateAccount().getFlag();
        }

        // Host and port fall back only when the default has a non-empty host or a positive port; a
        // negative port on the row means unset.
        if (Text.isEmpty(account.getImapHostName())) {
            text = defaultAccount.getGateAccount().getImapHostName();
            if (!Text.isEmpty(text)) {
                importAccount.setMailHostName(text); //defaultはhostのみ
            }
        }
        if (account.getImapPort() < 0) {
            int port = defaultAccount.getGateAccount().getImapPort();
            if (port > 0) {
                importAccount.setMailPort(port);
            }
        }

        //Trash名(フォルダ名)が未指定時はデフォルト値を設定する
        if (Text.isEmpty(account.getTrash())) {
            // Unlike the host fields, the trash name is copied from the default even when the
            // default's is empty.
            text = defaultAccount.getGateAccount().getTrash();
            importAccount.setTrash(text);
        }
        if (Text.isEmpty(account.getSmtpServer().getHostName())) {
            text = defaultAccount.getGateAccount().getSmtpServer().getHostName();
            if (!Text.isEmpty(text)) {
                importAccount.setSmtpHostName(text);
            }
        }
        if (account.getSmtpServer().getPort() < 0) {
            int port = defaultAccount.getGateAccount().getSmtpServer().getPort();
            if (port > 0) {
                importAccount.setSmtpPort(port);
            }
        }
        if (Text.isEmpty(account.getFqdn())) {
            text = defaultAccount.getGateAccount().getFqdn();
            if (!Text.isEmpty(text)) {
                importAccount.setFqdn(text);
            }
        }
        //通知機能
        int browser = account.getURLNotificationDeviceType();
        // A device type of zero or less takes the default's type, which sendTerminalMail later
        // uses to find the terminal.
        if (browser <= 0) {
            browser = defaultAccount.getGateAccount().getURLNotificationDeviceType();
        }
        account.setURLNotificationDeviceType(browser);
        //新着順表示
        if (!account.isShowMessageListNewer() && defaultAccount.getGateAccount().isShowMessageListNewer()) {
            // Defaults can only switch these settings on: a row that has one off gets the bit when
            // the default has it on, so a row cannot turn off what the default enables.
            flag |= 1;
        }
        //BCC送信
        if (!account.isSendBcc() && defaultAccount.getGateAccount().isSendBcc()) {
            flag |= 2;
        }
        //新着メール通知
        if (!account.isNotifyNewMessage() && defaultAccount.getGateAccount().isNotifyNewMessage()) {
            flag |= 16;
        }

        //新着メール通知機能オプション未設定の場合は、新着メール通知の設定を無効にする
        if ((flag & 0x10) > 0 && !_option.isEnableNotificationOption()) {
            // Subtracting 16 clears bit 0x10 because the test just confirmed it is set; e.g. 0x13
            // becomes 0x03.
            flag -= 16;
        }
        account.setFlag(flag);
        //新着メール通知はフラグ 0x20, 0x40 と併用できない
        if ((flag & 0x10) > 0 && ((flag & 0x20) > 0 || (flag & 0x40) > 0)) {
            // Checked after setFlag, so a rejected row's account already carries the combined
            // flag; e.g. 0x30 fails here with code 712 unless the notification option cleared
            // 0x10.
            throw new ImportException(this, "RECENT_NOUSE_POP", 712);
        }

        //OTP
        if (_option.isEnableOTPOption()) {
            // With the OTP option on, the RADIUS ID and OTP length fall back to the default and
            // must be present; a negative length means unset, zero is accepted.
            if(Text.isEmpty(account.getRadiusID())) {
                text = defaultAccount.getGateAccount().getRadiusID();
                if (Text.isEmpty(text)) {
                    throw new ImportException(this, "EMPTY_RADIUSID", 713);
                }
                importAccount.setRadiusID(text);
            }
            int length = account.getOTPLength();
            if (length < 0) {
                if ((length = defaultAccount.getGateAccount().getOTPLength()) < 0) {
                    throw new ImportException(this, "EMPTY_OTPLENGTH", 714) ;
                }
                importAccount.setOTPLength(length);
            }
        }

        Logger.trace("# TERMINAL FLAG : " + account.getTerminalFlag());
        // A negative terminal flag means unset and takes the default's value.
        if (account.getTerminalFlag() < 0) {
            importAccount.setTerminalFlag(defaultAccount.getGateAccount().getTerminalFlag());
            Logger.trace("SET FLAG : " + account.getTerminalFlag());
        }

        // A false result from checkAccount rejects the row with code 715 before the licence is
        // consulted.
        if (!importAccount.checkAccount(_manager)) {
            throw new ImportException(this, "ACCOUNT_ALREADY_REGISTED", 715);
        }

        // An unlimited key skips this; otherwise, e.g. with a maximum of 100 and 100 accounts
        // counted, the row fails with 716.
        if (!_licenseKey.isUnlimited() && _licenseKey.getMaxAccountCount() <= _accountCount) {
            throw new ImportException(this, "LICENSE_OVER", 716);
        }

        //フィルタ設定のクリア
        account.setFilters(null);

        // The counter grows only on success, keeping the licence check in step with accounts
        // actually created this run.
        boolean isCreate = importAccount.createAccount(_manager, _option, _xgateConfig);
        if (isCreate) {
            _accountCount++;
        } else {
            throw new ImportException(this,"CREATE_ACCOUNT_FAILED", 719);
        }
    }

    /**
     * Sends the sign-on URL to the account's cellular mail address. Terminal types 1, 3 and 6
     * throw code 718, which marks the row failed though the account exists. The terminal's mail
     * type indexes _mailFile, so it must be 0 to 2.
     */
    private void sendTerminalMail(HttpServletRequest req, ImportAccount importAccount) throws ImportException, MalformedURLException, XGateException {

        GateAccount account = importAccount.getGateAccount();
        TerminalParser terminal = _terminalFactory.find(account.getURLNotificationDeviceType());

        //端末タイプ 1, 3, 6 の場合にはメールは送信しない
        final int type = terminal.getType();
        switch (type) {
        case 1:
        case 3:
        case 6:
            throw new ImportException(this, "MODIFY_ACCOUNT_COMPLETE2", 718);
        default:
        }

        // The URL comes from the servlet, using the sub name the configuration maps to this
        // terminal.
        String subname = _xgateConfig.getSubNameFromTerminal(terminal);
        String send_url = _servlet.getAccessURL(account, subname, req);

        String[] receipts;
        receipts = new String[1];
        receipts[0] = account.getCellularMailAddress();

        // Each pair is a template tag and its replacement, applied in this order by makeMailText.
        String[][] tags = {
            {"%%address%%",  receipts[0] },
            {"%%from%%",    _mail_from},
            {"%%subject%%",  _xgateConfig.getSignonSubject()},
            {"%%url%%",     send_url},
            {"%%date%%",    MimeHeader.getDate()},
            {"%%product%%", _xgateConfig.getApplicationName()}
        };
        int mailtype = _terminalFactory.find(account.getURLNotificationDeviceType()).getMailType();
        String msgText  = makeMailText(_mailFile[mailtype], tags);

        boolean sentOk = false;
        // Empty text, which makeMailText returns when the template cannot be read, counts as a
        // failed send.
        if (!Text.isEmpty(msgText)) {
            sentOk = sendMail(receipts, msgText);
        }
        if (!sentOk) {
            throw new ImportException(this, "MODIFY_ACCOUNT_COMPLETE2", 719);
        }
    }

    /**
     * Sends the account template to the account's mail address, linking to the URL of the current
     * request.
     */
    private void sendAccountMail(HttpServletRequest req, GateAccount account) throws ImportException, MalformedURLException, XGateException {

        String[] receipts;
        receipts = new String[1];
        receipts[0] = account.getMailAddress();

        // アプリケーションの URL を取得する
        URL u = new URL(req.getRequestURL().toString());

        String host = _xgateConfig.getVirtualHost();
        if (host.length() > 0) {
            u = new URL(u.getProtocol(), host, req.getServerPort(), u.getFile());
        }
        String send_url = u.toString();
        String[][] tags = {
                {"%%address%%",  receipts[0] },
                {"%%from%%",    _mail_from},
                {"%%subject%%",  _xgateConfig.getSignonSubject()},
                {"%%url%%",     send_url},
                {"%%date%%",    MimeHeader.getDate()},
                {"%%product%%", _xgateConfig.getApplicationName()}
            };
        String msgText  = makeMailText(_mailFile[2], tags);

        boolean sentOK = false;

        if (!Text.isEmpty(msgText)) {
            sentOK = sendMail(receipts, msgText);
        }
        if (!sentOK) {
            throw new ImportException(this, "MODIFY_ACCOUNT_COMPLETE3", 719);
        }
    }

    /**
     * Sends one message over a new Smtp connection built from the loaded settings; returns false
     * if conversion, connect or send throws, true otherwise.
     */
    public boolean sendMail(String[] receipts, String msg) {
        Smtp smtp = new Smtp();

        if (_smtpauth) {
            smtp.setSmtpauth(_userid, _password);
        }
        smtp.setHostname(_smtpHost);
        smtp.setPort(_smtpPort);

        // The FQDN is set only when it is non-blank, and then trimmed.
        if (_fqdn != null && _fqdn.trim().length() > 0) {
            smtp.setFqdn(_fqdn.trim());
        }
        smtp.setFrom(_mail_from);

        smtp.setReceipts(receipts);

        try {
            // The message text is converted to JIS bytes before sending.
            smtp.setMessage(new ByteArrayInputStream(Smtp.simpleConvert(msg, "JIS")));
        }
        catch (Exception e) {
            return false;
        }
        try {
            smtp.connect();
            smtp.sendMessage();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                // Close errors are ignored so they do not change the result already decided.
                smtp.close();
            }
            catch (Exception e2) {}
        }
        return true;
    }

    /**
     * Deletes by sub ID alone; the row's other fields are not used. A missing sub ID gives 702, an
     * unknown sub ID or a refused delete gives 720.
     */
    public void deleteAccount(GateAccount account) throws NamingException, IOException, ImportException {

        //サブIDの必須チェック
        if (Text.isEmpty(account.getSubID())) {
            throw new ImportException(this, "DELETE_ACCOUNT_FAILED", 702);
        }
        //サブIDからアカウント情報を取得
        GateAccount delete_account = _manager.getAccountFromSubID(account.getSubID());
        if (delete_account == null ||  !_manager.deleteAccount(delete_account)) {
            throw new ImportException(this, "DELETE_ACCOUNT_FAILED", 720);
        }
    }

	//指定ファイルを読みだしてタグ置換
	public String makeMailText(String filename, String[][] tags) {
        // Reads the template as MS932 and replaces tags line by line, returning the whole text.
        Logger.trace("makeMailText : " + filename);

        //テンプレートを読み込み、タグを置き換える
		try{
			StringBuffer sb = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "MS932"));
			String line;
			while ((line = in.readLine()) != null)
			{
				for (int n = 0; n < tags.length; n++)
				{
					// Only the first occurrence of each tag in a line is replaced, tags in array
					// order; e.g. "%%url%% %%url%%" keeps the second tag as written.
					int pos = line.indexOf(tags[n][0]);
					if (pos >= 0)
					{
						String left = line.substring(0, pos);
						String right = line.substring(pos+tags[n][0].length());
						line = left+tags[n][1]+right;
					}
				}
				// Lines are joined with CRLF, the line ending SMTP messages use.
				sb.append(line + "\r\n");
			}
			in.close();

			Logger.debug(sb.toString());

			return sb.toString();
		}catch(Exception e){e.printStackTrace();}

		// Any read error yields an empty string, which both senders treat as failure.
		return "";
	}

	public ImportAccount[] getFailedAccounts() {
	    // Returns null rather than an empty array when no row failed, so callers must check for
	    // null; otherwise the rows are returned in file order.
	    if (_failedAccounts.size() == 0) {
	        return null;
	    }
	    ImportAccount[] accounts = new ImportAccount[_failedAccounts.size()];
	    _failedAccounts.copyInto(accounts);
	    return accounts;
	}
}
