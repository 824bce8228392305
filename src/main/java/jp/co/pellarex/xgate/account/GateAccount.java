/*
 * Holds one mail user's account settings and converts them between three forms: an LDAP entry
 * whose attribute names are looked up through an AttributeTable, a Hashtable keyed by upper-case
 * names, and the "KEY:value" lines built by toStrings, which use the same keys and end with a
 * single "." line. Every constructor first runs the no-argument constructor, so the two InetHost
 * objects exist before initialize copies host data into them. The setters then fill the remaining
 * fields. Most on/off options are bits packed into one int flag, and terminal access is a second
 * bit mask tested by canAccess. The static _isLocal switch is shared by all instances and picks
 * the text format used to parse and write filter and alias lines.
 */
package jp.co.pellarex.xgate.account;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;

import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.HeaderTextDecoder;
import jp.co.pellarex.mime.HeaderTextEncoder;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.ldap.AttributeTable;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.DecryptException;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.AliasTable;
import jp.co.pellarex.xgate.FilterCondition;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.UnknownLaguageException;

/**
 * ユーザのアカウント情報を保持します。
 */
public class GateAccount {
    // LDAPの属性値
    private String	_loginName	= null;
    private String	_fullName	= null;
    private String	_mailAddress;
    private String	_sub_id;
    private String	_cellularPhoneNumber;
    /**
     * Cipher text in the prefixed form made by CipherHelper.encryptWithPrefix;
     * setPassword(String,String) and setKeyCode replace it, while authenticate and
     * getPassword(String) decrypt it.
     */
    private String	_encryptedPassword;
    /**
     * Plain value held only in memory through setPassword(String); toStrings never writes it.
     */
    private String	_password;
    /**
     * Encrypted under the fixed key "wapGate" by setNotificationPassword; an empty string means no
     * notification password, and toStrings then omits RECENTCODE.
     */
    private String	_encriptedNotificationPassword;

    private String	_fqdn		= null;
    private InetHost _smtpServer;
    private InetHost _recvServer;
    /**
     * Stays null until setFilters or changeFilters runs; setFilters always leaves a non-null
     * array, possibly empty.
     */
    private FilterCondition[] _filters;
    /**
     * Bit set built from the FLAG_* constants below; setFlag(boolean,int) and setServerType are
     * the helpers that change individual bits.
     */
    private int _flag = 0;
    private AliasTable _alias;
    private String _cellularMailAddress;
    private int _urlNotificationDeviceType = 0;
    private Language _language = Language.System;
    /**
     * The default 0xfff sets the twelve low bits, so canAccess accepts terminal ids 1 to 12 until
     * a different mask is loaded.
     */
    private int _terminal_flag = 0xfff;
    private int _userLevel = 0;
    /**
     * 0 means valid; setInvalidate sets it to 1, and nothing in this class sets it back.
     */
    private int _invalidate = 0;
    private int _isChangePassword = 0;
    private String	_dn			= null;
    private String	_uid		= null;
    private String _radius_id	= null;
    private String _radius_pin	= null;
    private int _otplength		= 0;
    private String _bccAddress;
    private String _replyAddress;
    private int _groupNo = 0;
    private String _trashFolder;

    /**
     * Because the field is static, one call to setIsLocal changes the format for every account,
     * including later filter parsing in setFilters and alias parsing and printing.
     */
    static boolean _isLocal = true;	//filterやaliasファイルを読み書きするときに、ローカルフォーマットかクライアントフォーマットかを判断するフラグ。
    public static void setIsLocal(boolean isLocal) {
        _isLocal = isLocal;
    }

    /**
     * Signature slots are keyed "0", "1" and "2" in _signatures, while the Hashtable and line
     * forms number them SIGNATURE_NO1 to SIGNATURE_NO3.
     */
    public static final int MAX_SIGNS = 3;
    /**
     * Maps a slot number string to its signature text; setSignature never stores an empty value,
     * so an absent key means an empty slot.
     */
    private Hashtable _signatures;
    private String _replyQuoteString = null;
    /**
     * Both list sizes are kept as raw strings with no numeric check; the getters turn null into
     * "".
     */
    private String _webLines = null;
    private String _mobileLines = null;

    /**
     * Null arguments leave the matching field untouched, and non-null strings are trimmed. Both
     * host arguments are copied into the InetHost objects the no-argument constructor created. The
     * alias and signature tables are replaced with empty ones, so callers must add aliases and
     * signatures only after this call.
     */
    protected void initialize(String sub_id,
                           String mailAddress,
                           InetHost smtpServer,
                           InetHost imapServer,
                           String loginname,
                           String fullname,
                           String encPassword,
                           int flag) {
        if (sub_id != null) {
            _sub_id = sub_id.trim();
        }

        if (loginname != null) {
            _loginName = loginname.trim();
        }

        // init works on the existing _recvServer, so initialize fails with NullPointerException if
        // it runs before this().
        if (imapServer != null) {
            _recvServer.init(imapServer);
        }

        if (smtpServer != null) {
            _smtpServer.init(smtpServer);
        }

        if (mailAddress != null) {
            _mailAddress = mailAddress.trim();
        }

        if (fullname != null) {
            _fullName = fullname.trim();
        }

        if (encPassword != null) {
            _encryptedPassword = encPassword.trim();
        }

        _flag = flag;

        _alias = new AliasTable();
        _signatures = new Hashtable();
    }

    /**
     * Each string is parsed with the shared _isLocal format. Conditions whose getType() is 0 or
     * less are dropped. For example, three strings where one parses to type 0 give an array of
     * two. Null input or no usable condition gives an empty array, never null.
     */
    public void setFilters(String[] filters) {
        _filters = new FilterCondition[0];
        if (filters != null) {
            Vector vec = new Vector();
            for (int n = 0; n < filters.length; n++) {
                FilterCondition condition = new FilterCondition(filters[n], _isLocal);
                if (condition.getType() > 0) { vec.addElement(condition); }
            }

            if (vec.size() > 0) {
                _filters = new FilterCondition[vec.size()];
                vec.copyInto(_filters);
            }
        }
    }

    /**
     * Creates the alias table, signature table and both InetHost objects that initialize and the
     * setters write into.
     */
    public GateAccount() {
        _alias = new AliasTable();
        _signatures = new Hashtable();
        _smtpServer = new InetHost();
        _recvServer = new InetHost();
    }

    /**
     * The DN goes through setDN, so a null or blank dn leaves _dn null and getDN returns "".
     */
    public GateAccount(String cellular,
                       String sub_id,
                       String mailAddress,
                       InetHost smtpHost,
                       InetHost imapHost,
                       String fqdn,
                       String loginName,
                       String fullName,
                       String encryptedPassword,
                       int flag,
                       String dn,
                       int user_level,
                       String cellular_mail,
                       int urlNotificationDeviceType) {
        this();
        initialize(sub_id, mailAddress, smtpHost, imapHost, loginName, fullName, encryptedPassword, flag);
        _cellularPhoneNumber = cellular;
        _fqdn = fqdn;
        _userLevel = user_level;
        _cellularMailAddress = cellular_mail;
        _urlNotificationDeviceType = urlNotificationDeviceType;

        setDN(dn);
    }

    /**
     * Same as the constructor above but with no DN, so _dn stays null.
     */
    public GateAccount(String cellular,
                       String sub_id,
                       String mailAddress,
                       InetHost smtpHost,
                       InetHost imapHost,
                       String fqdn,
                       String loginName,
                       String fullName,
                       String encryptedPassword,
                       int flag,
                       int user_level,
                       String cellular_mail,
                       int urlNotificationDeviceType) {
        this();
        initialize(sub_id, mailAddress, smtpHost, imapHost, loginName, fullName, encryptedPassword, flag);

        _cellularPhoneNumber = cellular;
        _fqdn = fqdn;

        _userLevel = user_level;
        _cellularMailAddress = cellular_mail;
        _urlNotificationDeviceType = urlNotificationDeviceType;
    }

    /**
     * The value is cast to String, so a non-String value throws ClassCastException. A missing key
     * passes null, and Text.parseInt receives defaultValue as its fallback.
     */
    private int getIntegerFromHashtable(Hashtable hash, String key, int defaultValue) {
        String value = (String)hash.get(key);
        return Text.parseInt(value, defaultValue);
    }

    /**
     * Reads the same keys that toStrings writes, so an account printed by toStrings can be rebuilt
     * from a map of its "KEY:value" pairs.
     */
    public GateAccount(Hashtable map) {
        this();

        String cellular = (String)map.get("CELLULAR");
        String sub_id = (String)map.get("SUB_ID");
        String mailAddress = (String)map.get("MAIL_ADDRESS");
        String smtpHost = (String)map.get("SMTP_HOST");
        String imapHost = (String)map.get("IMAP_HOST");
        String fqdn = (String)map.get("FQDN");
        String loginname = (String)map.get("LOGIN_NAME");
        String fullname = (String)map.get("FULL_NAME");
        // A "{b64}" prefix means the text after the first "}" is Base64 decoded and read as JIS
        // bytes; any failure sets fullname to null, which initialize then ignores, so _fullName
        // stays null. A "=?" prefix means MIME header encoding, the form toStrings uses for
        // non-ASCII names.
        if (!Text.isEmpty(fullname)) {
            if (fullname.startsWith("{b64}")) {
                int pos = fullname.indexOf("}");
                try {
                    fullname = new String(Base64.decodeLine(fullname.substring(pos+1)), "JIS");
                } catch (Exception e) {
                    fullname = null;
                }
            }
            else if (fullname.startsWith("=?")) {
                fullname = new HeaderTextDecoder().decode(fullname);
            }
        }

        String encPassword = (String)map.get("KEYCODE");
        String recentPassword = (String)map.get("RECENTCODE");
        String dn = (String)map.get("DN");
        String cellular_mail = (String)map.get("CELLULAR_MAIL");
        int urlNotificationDeviceType = Text.parseInt((String)map.get("CELLULAR_BROWSER"), 0);
        String radius_id = (String)map.get("SECURE_ID");
        String radius_pin = (String)map.get("SECURE_PIN");
        String bcc_address = (String)map.get("BCC_ADDRESS");
        String reply_address = (String)map.get("REPLY_ADDRESS");
        int flag = getIntegerFromHashtable(map, "USER_FLAG", 0);
        int smtpPort = getIntegerFromHashtable(map, "SMTP_PORT", 0);
        int imapPort = getIntegerFromHashtable(map, "IMAP_PORT", 0);
        int userLevel = getIntegerFromHashtable(map, "USER_LEVEL", 0);
        Language language;
        try {
            // A language number that Language.getInstance rejects falls back to Language.System
            // instead of failing the constructor.
            language = Language.getInstance(getIntegerFromHashtable(map, "USER_LANGUAGE", 0));
        }
        catch (UnknownLaguageException e) {
            language = Language.System;
        }
        // The default is -1 because setOTPLength ignores negative values; a missing OTP_LENGTH
        // therefore leaves _otplength at 0.
        int otplength = getIntegerFromHashtable(map, "OTP_LENGTH", -1);
        int group = getIntegerFromHashtable(map, "GROUP", 0);
        String trash = (String)map.get("TRASH");
        if (!Text.isEmpty(trash) && trash.startsWith("=?")) {
            trash = new HeaderTextDecoder().decode(trash);
        }

        // Reads FILTER_1, FILTER_2 and so on until the first missing number, so a gap ends the
        // list: a map with FILTER_1 and FILTER_3 yields only FILTER_1.
        Vector vec = new Vector();
        int n = 1;
        String data;
        while ((data = (String)map.get(new StringBuffer("FILTER_").append(n).toString())) != null) {
            vec.addElement(data);
            n++;
        }

        String filters[] = (String[])null;
        if (vec.size() > 0) {
            filters = new String[vec.size()];
            vec.copyInto(filters);
        }

        String data1 = (String)map.get("CHANGE_PASS");
        int changePass = Text.parseInt(data1, 0);

        // A missing SMTP_PORT or IMAP_PORT reaches InetHost as port 0.
        initialize(sub_id,
                   mailAddress,
                   new InetHost(smtpHost, smtpPort),
                   new InetHost(imapHost, imapPort),
                   loginname,
                   fullname,
                   encPassword,
                   flag);
        setFilters(filters);
        _cellularPhoneNumber = cellular;

        // A missing CELLULAR_MAIL keeps the field null, and getCellularMailAddress then returns
        // "".
        if (cellular_mail != null) {
            _cellularMailAddress = cellular_mail;
        }

        _encriptedNotificationPassword = recentPassword;
        _urlNotificationDeviceType = urlNotificationDeviceType;
        _language = language;

        if (fqdn != null) {
            _fqdn = fqdn;
        }

        _userLevel = userLevel;
        // Only positive CHANGE_PASS values are stored; 0 or a non-number leaves the field at 0.
        if (changePass > 0) {
            _isChangePassword = changePass;
        }
        setDN(dn);
        setRadiusID(radius_id);
        setRadiusPIN(radius_pin);
        setOTPLength(otplength);
        setBccAddress(bcc_address);
        setReplyAddress(reply_address);
        setGroupNo(group);
        setTrash(trash);
        // The alias table starts empty, and this constructor reads no ALIAS_ keys.
        _alias = new AliasTable();
        setReplyQuoteString((String)map.get("INDENT"));

        // SIGNATURE_NO1 to SIGNATURE_NO3 fill slots "0" to "2". Values starting with "=" are
        // header decoded; all others are Base64 decoded as JISAutoDetect text. The ASCII
        // signatures that toStrings writes are Base64, and Base64 output only has "=" as trailing
        // padding, so the first-character test keeps the two forms apart. A decode failure leaves
        // the slot empty.
        _signatures.clear();
        for (int i = 0; i < GateAccount.MAX_SIGNS; i++) {
            String signature = (String)map.get(new StringBuffer("SIGNATURE_NO").append(Integer.toString(i + 1)).toString());
            if (!Text.isEmpty(signature)) {
                String sign = null;
                try {
                    if (signature.startsWith("=")) {
                        sign = new HeaderTextDecoder().decode(signature);
                    }
                    else {
                        sign = new String(Base64.decodeLine(signature), "JISAutoDetect");
                    }
                } catch (Exception e) {}

                if (sign != null) {
                    _signatures.put(Integer.toString(i), sign);
                }
            }
        }

        // The list sizes are stored as given; empty values are skipped so the fields stay null.
        String max = (String)map.get("WEB_LIST_SIZE");
        if (!Text.isEmpty(max)) {
            setMessageListPageSizePC(max);
        }

        // A missing TERMINAL_FLAG restores the 0xfff default rather than 0, so the account keeps
        // access to terminals 1 to 12.
        _terminal_flag = getIntegerFromHashtable(map, "TERMINAL_FLAG", 0xfff);
        String min = (String)map.get("MOBILE_LIST_SIZE");
        if (!Text.isEmpty(min)) {
            setMessageListPageSizeMobile(min);
        }
    }

    /**
     * Splits a "host:port" value at the first colon: "imap:143" gives "imap", and a value without
     * a colon is returned whole. Null or empty input gives null.
     */
    private String getHostName(String address) {
        if (address == null || address.length() == 0) return null;

        int pos = address.indexOf(":");
        return pos < 0 ? address : address.substring(0, pos);
    }

    /**
     * Gives the text after the first colon: "imap:143" gives "143". A value without a colon gives
     * null, which the callers pass to Text.parseInt with 0 as the fallback.
     */
    private String getPort(String address) {
        if (address == null || address.length() == 0) return null;

        int pos = address.indexOf(":");
        return pos < 0 ? null : address.substring(pos+1);
    }

    /**
     * Returns only the first value. An absent attribute makes attrs.get return null, and the call
     * on it throws; that exception, like a non-String value, ends in the catch and gives null.
     */
    private String getAttribute(Attributes attrs, String key) {
        try {
            return (String)attrs.get(key).get();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects every value of a multi-valued attribute. Non-String values are skipped one by one,
     * and an absent attribute, an empty result or any other failure gives null.
     */
    private String[] getAttributes(Attributes attrs, String key) {
        try {
            Vector vec = new Vector();
            NamingEnumeration enumvalue = attrs.get(key).getAll();
            while (enumvalue.hasMore()) {
                try {
                    vec.addElement((String)enumvalue.next());
                }
                catch (Exception e) {}
            }

            if (vec.size() > 0) {
                String[] result = new String[vec.size()];
                vec.copyInto(result);
                return result;
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Each logical name such as "orangeCellular" is turned into the real LDAP attribute name
     * through aliasTable before the entry is read, so the same code works with different directory
     * schemas.
     */
    public GateAccount(String rdn, Attributes attrs, AttributeTable aliasTable) {
        this();
        String cellular = getAttribute(attrs, aliasTable.get("orangeCellular"));
        String sub_id = getAttribute(attrs, aliasTable.get("orangeSubscriberID"));
        String mailAddress = getAttribute(attrs, aliasTable.get("orangeMailAddress"));
        {
            // A non-empty alternate address replaces the primary one as the account's mail
            // address.
            String alternateAddress = getAttribute(attrs, aliasTable.get("orangeMailAlternate"));
            if (alternateAddress != null && alternateAddress.length() > 0) {
                mailAddress = alternateAddress;
            }
        }
        String loginname = getAttribute(attrs, aliasTable.get("orangeLoginName"));
        String fullname = "";
        // aliasTable must map "orangeFullName", because equalsIgnoreCase is called on the result.
        // When it maps to cn, the language-tagged "cn;lang-ja" value is preferred, and plain cn is
        // used only when that value is missing or empty.
        String attrname = aliasTable.get("orangeFullName");
        if (attrname.equalsIgnoreCase("cn")) {
            fullname = getAttribute(attrs, "cn;lang-ja");
            if (fullname == null || fullname.length() == 0) {
                fullname = getAttribute(attrs, "cn");
            }
        }
        else {
            fullname = getAttribute(attrs, attrname);
        }
        String encPassword = getAttribute(attrs, aliasTable.get("orangeKeyCode"));
        String recentPassword = getAttribute(attrs, aliasTable.get("orangeRecentCode"));
        // The DN is taken from the login name, not from a separate attribute; the entry's RDN is
        // stored through setLdapEntryRDN further down.
        String dn = loginname;
        // The host attribute is read twice, once for the host part and once for the port, so an
        // attribute without ":port" gives port 0.
        String imapHost = getHostName(getAttribute(attrs, aliasTable.get("orangeImapHost")));
        int imapPort = Text.parseInt(getPort(getAttribute(attrs, aliasTable.get("orangeImapHost"))), 0);
        String smtpHost = getHostName(getAttribute(attrs, aliasTable.get("orangeSmtpHost")));
        int smtpPort = Text.parseInt(getPort(getAttribute(attrs, aliasTable.get("orangeSmtpHost"))), 0);
        String fqdn = getAttribute(attrs, aliasTable.get("orangeFqdn"));
        String cellular_mail = getAttribute(attrs, aliasTable.get("orangeCellularMail"));
        int urlNotificationDeviceType = Text.parseInt(getAttribute(attrs, aliasTable.get("orangeCellularBrowser")), 0);
        int user_flag = Text.parseInt(getAttribute(attrs, aliasTable.get("orangeUserFlag")), 0);
        int user_level = Text.parseInt(getAttribute(attrs, aliasTable.get("orangeUserLevel")), 0);
        int language = Text.parseInt(getAttribute(attrs, aliasTable.get("orangeUserLanguage")), 0);

        String radius_id = getAttribute(attrs, aliasTable.get("orangeRadiusID"));
        String radius_pin = getAttribute(attrs, aliasTable.get("orangeRadiusPIN"));
        int otplength = Text.parseInt(getAttribute(attrs, aliasTable.get("orangeOTPLength")), -1);
        int change_pass = Text.parseInt(getAttribute(attrs, aliasTable.get("orangeChangePass")), 0);
        String bcc_address = getAttribute(attrs, aliasTable.get("orangeBccAddress"));
        String reply_address = getAttribute(attrs, aliasTable.get("orangeReplyAddress"));
        int group = Text.parseInt(getAttribute(attrs, aliasTable.get("orangeGroupNo")), 0);
        String trash = getAttribute(attrs, aliasTable.get("orangeTrashMailbox"));

        // The filter attribute holds conditions separated by ";", the same separator
        // getFilterString joins with. Tokens that are only whitespace are dropped, and the rest
        // are kept untrimmed. If every token is blank, the result is an empty array, which
        // setFilters turns into no filters.
        String filter = getAttribute(attrs, aliasTable.get("orangeUserFilter"));
        String filters[] = (String[])null;
        if (filter != null && filter.length() > 0) {
            Vector vec = new Vector();
            StringTokenizer st = new StringTokenizer(filter, ";");
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                if (line.trim().length() > 0) {
                    vec.addElement(line);
                }
            }
            filters = new String[vec.size()];
            vec.copyInto(filters);
        }

        initialize(sub_id,
                   mailAddress,
                   new InetHost(smtpHost, smtpPort),
                   new InetHost(imapHost, imapPort),
                   loginname,
                   fullname,
                   encPassword,
                   user_flag);
        setFilters(filters);
        _cellularPhoneNumber = cellular;

        if (cellular_mail != null) {
            _cellularMailAddress = cellular_mail;
        }

        _encriptedNotificationPassword = recentPassword;
        _urlNotificationDeviceType = urlNotificationDeviceType;
        try {
            _language = Language.getInstance(language);
        }
        catch (UnknownLaguageException e) {
            _language = Language.System;
        }

        if (fqdn != null) {
            _fqdn = fqdn;
        }

        _userLevel = user_level;
        setDN(dn);
        setRadiusID(radius_id);
        setRadiusPIN(radius_pin);
        setOTPLength(otplength);
        setLdapEntryRDN(rdn);
        setBccAddress(bcc_address);
        setReplyAddress(reply_address);
        setGroupNo(group);
        setTrash(trash);
        // Assigned directly, unlike the Hashtable constructor, so a negative stored value survives
        // here; isChangePass still treats it as false.
        _isChangePassword = change_pass;
        _alias = new AliasTable();

        // Each ";"-separated token is parsed by AliasTable in the current _isLocal format.
        String alias = getAttribute(attrs, aliasTable.get("orangeUserAlias"));
        if (alias != null && alias.length() > 0) {
            StringTokenizer st = new StringTokenizer(alias, ";");
            while (st.hasMoreTokens()) {
                addAlias(st.nextToken());
            }
        }

        setReplyQuoteString(getAttribute(attrs, aliasTable.get("orangeQuoteString")));

        // The value is "pc,mobile": "20,10" sets PC "20" and mobile "10", ",10" sets only mobile
        // "10", and "20" sets only PC "20". A lone "," has no tokens and matches the compare, so
        // it sets nothing.
        String lines = getAttribute(attrs, aliasTable.get("orangeTitleLines"));
        if (!Text.isEmpty(lines)) {
            StringTokenizer st = new StringTokenizer(lines, ",");
            if (st.hasMoreTokens() && lines.charAt(0) == ',') {
                setMessageListPageSizeMobile(st.nextToken());
            }
            else {
                if (st.hasMoreTokens()) {
                    setMessageListPageSizePC(st.nextToken());
                    if (st.hasMoreTokens()) {
                        setMessageListPageSizeMobile(st.nextToken());
                    }
                }
                else {
                    if (",".compareToIgnoreCase(lines) != 0) {
                        setMessageListPageSizePC(lines);
                    }
                }
            }
        }

        // Each value is expected in the "n-text" form that setSignatures cuts apart; a null result
        // leaves the signatures unchanged.
        setSignatures(getAttributes(attrs, aliasTable.get("orangeSignatures")));
        setFaultCount(Text.parseInt(getAttribute(attrs, aliasTable.get("orangeFaultCount")), 0));
        // The lock time is set only when the attribute exists; setLockedTime(String) logs parse
        // failures and keeps the old value.
        if (getAttribute(attrs, aliasTable.get("orangeLockedTime")) != null) {
            setLockedTime(getAttribute(attrs, aliasTable.get("orangeLockedTime")));
        }
        // A missing terminal flag falls back to 0xfff, the same default as the field.
        _terminal_flag = Text.parseInt(getAttribute(attrs, aliasTable.get("orangeTerminalFlag")), 0xfff);
    }

    public String getMailAddress() {
        return _mailAddress;
    }

    /**
     * 設定されたフィルタ条件文字列を取得します。
     * 
     * return SEARCHコマンドにセット出来るフィルタ条件文字列。
     */
    public byte[] getFilter() {
        // With no filters the SEARCH criterion is "ALL". Otherwise each condition's command is
        // folded in from left to right. With AND linking they are joined by spaces: A, B, C become
        // "  A B C", which trims to "A B C". With OR linking "OR " is put in front of each pair,
        // so A, B, C become "OR A B" and then "OR OR A B C".
        boolean is_and = isAndLink();
        if (_filters == null || _filters.length == 0) {
            return (new String("ALL")).getBytes();
        }

        String result = null;
        for (int n = 0; n < _filters.length; n++) {
            FilterCondition condition = _filters[n];
            try {
                // A condition whose conversion throws is skipped, and the remaining ones are still
                // combined.
                String cmd = Code.toRawString(condition.toSearchCommand("JIS"));

                if (result == null) {
                    result = cmd;
                }
                else {
                    result = new StringBuffer().append(is_and ? " " : "OR ").append(result).append(" ").append(cmd).toString();
                }
            }
            catch (Exception e) {}
        }

        try {
            // The text is turned into bytes with ISO-8859-1, one byte per char. If every condition
            // failed, result is still null, and the catch makes the method return null.
            return result.trim().getBytes("8859_1");
        }
        catch (Exception e) {
            return null;
        }
    }

    public String getFilterString() {
        return getFilterString(_isLocal);
    }

    /**
     * Joins each condition's save form with ";", the separator the LDAP constructor splits on. No
     * filters gives "".
     */
    public String getFilterString(boolean isEncodeBase64) {
        if (_filters == null || _filters.length == 0) return "";

        StringBuffer result = new StringBuffer();
        for (int n = 0; n < _filters.length; n++) {
            FilterCondition condition = _filters[n];
            if (result.length() > 0) { result.append(";"); }
            result.append(condition.toSaveString(isEncodeBase64));
        }
        return result.toString();
    }

    public FilterCondition[] getFilters() {
        return _filters;
    }

    /**
     * 鍵情報を使い、パスワードの認証を行います。
     * @param keycode	暗号鍵
     * @param password	パスワード
     * @return	正しい場合はtrue。
     */
    public boolean authenticate(String keycode, String password) throws GeneralSecurityException {
        // An empty key or password fails at once without any decryption attempt.
        if (Text.isEmpty(keycode) || Text.isEmpty(password)) { return false; }

        try {
            // A DecryptException is logged and counts as a failed login; other
            // GeneralSecurityExceptions reach the caller.
            String s = CipherHelper.decryptWithPrefix(keycode, _encryptedPassword);
            return s.equals(password);
        }
        catch (DecryptException e) {
            Logger.info(e);
            return false;
        }
    }

    public void setSubID(String sub_id) {
        if (sub_id != null && sub_id.trim().length() > 0) {
            _sub_id = sub_id.trim();
        }
    }

    public String getSubID() {
        return _sub_id;
    }

    public void setPassword(String keycode, String new_password) throws GeneralSecurityException {
        // Always encrypts with CRYPT_PBEDES3 under the given key.
        _encryptedPassword = CipherHelper.encryptWithPrefix(keycode, new_password, CRYPT_PBEDES3);
    }

    /**
     * 鍵情報を変更します。
     * @param new_keycode	新しい鍵情報
     * @param password	パスワード
     */
    public void setKeyCode(String new_keycode, String password) throws GeneralSecurityException {
        // Re-encrypts the same plain password under a new key, so the caller must supply the
        // current plain password.
        _encryptedPassword = CipherHelper.encryptWithPrefix(new_keycode, password, CRYPT_PBEDES3);
    }

    public void setEncryptedPassword(String new_keycode) {
        _encryptedPassword = new_keycode;
    }

    /**
     * 暗号化されたパスワードを復号して返します。
     * @return	復号したパスワード。
     */
    public String getPassword(String key) throws XGateException {
        // Both a missing cipher text and a decryption failure surface as XGateException with code
        // 2, so callers cannot tell the two apart.
        if (_encryptedPassword == null) { throw new XGateException("decrypt error", 2); }

        try {
            return CipherHelper.decryptWithPrefix(key, _encryptedPassword, CRYPT_DES3);
        } 
        catch (GeneralSecurityException e) {
            throw new XGateException("decrypt error", 2);
        }
    }

    public String getEncriptedPassword() {
        return _encryptedPassword != null ? _encryptedPassword : "";
    }

    public void setNotificationPassword(String password) throws GeneralSecurityException {
        // Blank input stores "" rather than null, which makes toStrings skip RECENTCODE and
        // getNotificationPassword return "".
        if (password == null || password.trim().length() == 0) {
            _encriptedNotificationPassword = "";
        }
        else {
            _encriptedNotificationPassword = CipherHelper.encryptWithPrefix("wapGate", password, CRYPT_PBEDES3);
        }
    }

    public String getNotificationPassword() {
        try {
            // Returns "" both when nothing is stored and on any decryption failure, so this method
            // never throws.
            if (_encriptedNotificationPassword == null || _encriptedNotificationPassword.length() <= 0) { return ""; }

            return CipherHelper.decryptWithPrefix("wapGate", _encriptedNotificationPassword, CRYPT_DES3);
        }
        catch (Exception e) {
            return "";
        }
    }

    public String getEncriptedNotificationPassword() {
        return _encriptedNotificationPassword;
    }

    /**
     * ログイン名を設定します。
     */
    public void setLoginName(String new_name) {
        _loginName = new_name;
    }

    /**
     * ログイン名を返します。
     */
    public String getLoginName() {
        return _loginName;
    }

    /**
     * フルネームを指定します。
     */
    public void setFullName(String new_name) {
        _fullName = new_name;
    }

    /**
     * フルネームを返します。
     */
    public String getFullName() {
        // Never returns null, so callers can use the result directly.
        return _fullName == null ? "" : _fullName;
    }

    /**
     * IMAPホスト名を取得します。
     */
    public String getImapHostName() {
        return _recvServer.getHostName();
    }

    public InetHost getImapServer() {
        return _recvServer;
    }

    public int getImapPort() {
        return _recvServer.getPort();
    }

    public InetHost getSmtpServer() {
        return _smtpServer;
    }

    /**
     * fqdnを取得します。
     */
    public String getFqdn() {
        return _fqdn;
    }

    public void setFlag(int flag) {
        _flag = flag;
    }

    public int getFlag() {
        return _flag;
    }

    public boolean isShowMessageListNewer() {
        // The masked value of a single low bit is positive whenever the bit is set, so "> 0" acts
        // as a bit test here and in the similar getters.
        if ((_flag & FLAG_LIST_NEW) > 0) return true;
        return false;
    }

    public void setIsShowMessageListNewer(boolean isNew) {
        setFlag(isNew, FLAG_LIST_NEW);
    }

    public boolean isSendBcc() {
        if ((_flag & FLAG_SEND_BCC) > 0) return true;
        return false;
    }

    public void setIsSendBcc(boolean is) {
        setFlag(is, FLAG_SEND_BCC);
    }

    public boolean isUseFilter() {
        if ((_flag & FLAG_FILTER) > 0) return true;
        return false;
    }

    public void setIsUseFilter(boolean is) {
        setFlag(is, FLAG_FILTER);
    }

    /**
     * Sets or clears the given bits and leaves all others alone: _flag 0x0005 with setFlag(false,
     * FLAG_FILTER) becomes 0x0001.
     */
    private void setFlag(boolean set, int flag) {
        if (set) {
            _flag |= flag;
        }
        else {
            _flag &= ~flag;
        }
    }

    public boolean isAndLink() {
        if ((_flag & FLAG_LINKAND) > 0) return true;
        return false;
    }

    public void setIsAndLink(boolean is) {
        setFlag(is, FLAG_LINKAND);
    }

    public boolean isNotifyNewMessage() {
        if ((_flag & FLAG_NOTIFY_NEW_MESSAGE) > 0) return true;
        return false;
    }

    public void setIsNotifyNewMessage(boolean is) {
        setFlag(is, FLAG_NOTIFY_NEW_MESSAGE);
    }

    public boolean isUsePop() {
        // POP and APOP both count as POP access.
        if ((_flag & FLAG_POP) > 0 || (_flag & FLAG_APOP) > 0) return true;
        return false;
    }

    public void setServerType(int type) {
        // Clears the POP, APOP and all three IMAP selector bits before setting the new type. For
        // example, 0x0025 (LIST_NEW, FILTER, POP) with FLAG_APOP becomes 0x0045, with the other
        // option bits kept.
        _flag &= ~(FLAG_POP | FLAG_APOP | FLAG_SELECTED_IMAP);
        _flag |= type;
    }

    public boolean isUseApop() {
        if ((_flag & FLAG_APOP) > 0) return true;
        return false;
    }

    /**
     * Each constant is one distinct bit of _flag, so any combination fits in one int.
     */
    public static final int FLAG_LIST_NEW = 0x0001;
    public static final int FLAG_SEND_BCC = 0x0002;
    public static final int FLAG_FILTER = 0x0004;
    public static final int FLAG_LINKAND = 0x0008;
    public static final int FLAG_NOTIFY_NEW_MESSAGE = 0x0010;
    public static final int FLAG_POP = 0x0020;
    public static final int FLAG_APOP = 0x0040;
    public static final int FLAG_GENERIC_IMAP = 0x0080;
    public static final int FLAG_COURIER_IMAP = 0x0100;
    public static final int FLAG_MIRA_IMAP = 0x0200;
    public static final int FLAG_STORE_OUTBOX = 0x0400;
    public static final int FLAG_DELETE_IMMEDIATELY = 0x0800;
    public static final int FLAG_USE_SPAM_FILTER = 0x1000;
    /**
     * Combines the three IMAP selector bits into 0x0380, so setServerType and isSystemDefaultIMAP
     * can test them all at once.
     */
    private static int FLAG_SELECTED_IMAP = (FLAG_GENERIC_IMAP|FLAG_COURIER_IMAP|FLAG_MIRA_IMAP);

    public boolean isSystemDefaultIMAP() {
        // True when none of the three IMAP selector bits is set.
        if ((_flag&FLAG_SELECTED_IMAP) == 0) return true;
        return false;
    }

    public final boolean isStoreOutbox() {
        // A POP or APOP account never reports storing to the outbox, even when the bit is set.
        if ((_flag & FLAG_STORE_OUTBOX) != 0 && !isUsePop()) return true;
        return false;
    }

    public final void setIsStoreOutbox(boolean set) {
        if (set) {
            _flag |= FLAG_STORE_OUTBOX;
        }
        else {
            _flag &= ~FLAG_STORE_OUTBOX;
        }
    }

    public boolean isDeleteMessageImmediately() {
        if ((_flag & FLAG_DELETE_IMMEDIATELY) != 0) return true;
        return false;
    }

    public boolean isGenericIMAP() {
        if ((_flag & FLAG_GENERIC_IMAP) > 0) return true;
        return false;
    }

    public boolean isCourierIMAP() {
        if ((_flag & FLAG_COURIER_IMAP) > 0) return true;
        return false;
    }

    public boolean isMiraIMAP() {
        if ((_flag & FLAG_MIRA_IMAP) > 0) return true;
        return false;
    }

    public int getUserLevel() {
        return _userLevel;
    }

    public boolean hasAdminRight() {
        // Any positive level counts as an admin; compare hasSystemAdminRight, which can require
        // one exact level.
        if (_userLevel > 0) return true;
        return false;
    }

    public void setDN(String dn) {
        // Null or blank input is ignored, so a DN, once set, cannot be cleared through this
        // method.
        if (dn != null && dn.trim().length() > 0) {
            _dn = dn.trim();
        }
    }

    public String getDN() {
        return _dn == null ? "" : _dn;
    }

    public String getCellularMailAddress() {
        return _cellularMailAddress == null ? "" : _cellularMailAddress;
    }

    public int getURLNotificationDeviceType() {
        return _urlNotificationDeviceType;
    }

    public Language getLanguage() {
        return _language;
    }

    public void setCellularPhoneNumber(String telno) {
        if (telno != null && telno.trim().length() > 0) {
            _cellularPhoneNumber = telno.trim();
        }
    }

    public String getCellularPhoneNumber() {
        return _cellularPhoneNumber == null ? "" : _cellularPhoneNumber;
    }

    public void setInvalidate() {
        _invalidate = 1;
    }

    public boolean isValidate() {
        if (_invalidate == 0) { return true; }
        return false;
    }

    public void setIsChangePassword(int flag) {
        _isChangePassword = flag;
    }

    public boolean isChangePass() {
        if (_isChangePassword > 0) return true;
        return false;
    }

    public void setBccAddress(String address) {
        // A blank address clears the field to null; a non-blank one is stored untrimmed, and the
        // getter turns null into "".
        if (address != null && address.trim().length() > 0) {
            _bccAddress = address;
        }
        else {
            _bccAddress = null;
        }
    }

    public String getBccAddress() {
        return _bccAddress != null && _bccAddress.length() > 0 ? _bccAddress : "";
    }

    public void setReplyAddress(String address) {
        if (address != null && address.trim().length() > 0) {
            _replyAddress = address;
        }
        else {
            _replyAddress = null;
        }
    }

    public String getReplyAddress() {
        return _replyAddress != null && _replyAddress.length() > 0 ? _replyAddress : "";
    }

    public void setRadiusID(String id) {
        // Blank values are ignored and others are trimmed; setRadiusPIN follows the same rule.
        if (id != null && id.trim().length() > 0) {
            _radius_id = id.trim();
        }
    }

    public String getRadiusID() {
        return _radius_id != null ? _radius_id : "";
    }

    public void setRadiusPIN(String pin) {
        if (pin != null && pin.trim().length() > 0) {
            _radius_pin = pin.trim();
        }
    }

    public String getRadiusPIN() {
        return _radius_pin != null ? _radius_pin : "";
    }

    public void setOTPLength(int len) {
        // Negative lengths are ignored, so a -1 "not given" value from the constructors leaves the
        // current length.
        if (len >= 0) {
            _otplength = len;
        }
    }

    public int getOTPLength() {
        return _otplength;
    }

    public void setLdapEntryRDN(String entryRdn) {
        if (entryRdn != null && entryRdn.trim().length() > 0) {
            _uid = entryRdn;
        }
    }

    /**
     * The RDN is built as "<ldapentryname>=<value>". An ldapentryvalue of 1 uses the full name, 2
     * the cellular number, 3 the mail address, and any other or unreadable value the login name.
     * For example, entry name "uid" with value 0 gives "uid=" followed by the login name.
     */
    public void setLdapEntryRDN(XGateConfig prop) {
        String uid;
        String entry = prop.get("ldapentryname");
        switch (Text.parseInt(prop.get("ldapentryvalue"), 0)) {
            case 1:
                uid = new StringBuffer().append(entry).append("=").append(this.getFullName()).toString();
                break;
            case 2:
                uid = new StringBuffer().append(entry).append("=").append(this.getCellularPhoneNumber()).toString();
                break;
            case 3:
                uid = new StringBuffer().append(entry).append("=").append(this.getMailAddress()).toString();
                break;
            default:
                uid = new StringBuffer().append(entry).append("=").append(this.getLoginName()).toString();
                break;
        }

        this.setLdapEntryRDN(uid);
    }

    public String getLdapEntryRDN() {
        return _uid != null ? _uid : "";
    }

    public void setGroupNo(int group) {
        // Only positive group numbers are accepted; resetGroupNo is the way to return to 0.
        if (group > 0) {
            _groupNo = group;
        }
    }

    public int getGroupNo() {
        return _groupNo;
    }

    public void resetGroupNo() {
        _groupNo = 0;
    }

    public void setTrash(String trash) {
        _trashFolder = trash;
    }

    public String getTrash() {
        return _trashFolder;
    }

    /**
     * In the code here, _crypt is read only by isDes3; a value below 1 means DES3.
     */
    public static final int CRYPT_DES3 = 0;
    public static final int CRYPT_PBEDES3 = 1;
    private int _crypt = 1;		//0: DES3, 1: PBEDES3

    public void setCrypt(int c) {
        _crypt = c;
    }

    public boolean isDes3() {
        if (_crypt < 1) return true;
        return false;
    }

    public void setTerminalFlag(int flag) {
        _terminal_flag = flag;
    }

    public int getTerminalFlag() {
        return _terminal_flag;
    }

    /**
     * Terminal ids are 1-based bit positions: id 1 tests 0x0001 and id 3 tests 0x0004. Id 0 shifts
     * by -1, which Java treats as 31, and a test on bit 31 is never greater than 0, so that id is
     * always refused.
     */
    public boolean canAccess(int terminal_id) {
        int flag = 1;
        flag <<= (terminal_id-1);
        if ((_terminal_flag & flag) > 0) return true;
        return false;
    }

    /**
     * Joins the toStrings lines with the platform line separator through println, so the text ends
     * with the "." line and a separator.
     */
    public String toString() {
        String[] lines = toStrings();
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        for (int n = 0; n < lines.length; n++) {
            writer.println(lines[n]);
        }
        writer.flush();

        return sw.toString();
    }

    /**
     * Builds the "KEY:value" lines that the Hashtable constructor reads back. Optional fields are
     * left out when null, zero or empty, and the list always ends with a line holding only ".".
     */
    public String[] toStrings() {
        Vector vec = new Vector();

        vec.addElement(new StringBuffer("CELLULAR:").append(getCellularPhoneNumber()).toString());
        vec.addElement(new StringBuffer("SUB_ID:").append(getSubID()).toString());
        vec.addElement(new StringBuffer("MAIL_ADDRESS:").append(_mailAddress).toString());
        vec.addElement(new StringBuffer("SMTP_HOST:").append(_smtpServer.getHostName()).toString());
        vec.addElement(new StringBuffer("IMAP_HOST:").append(_recvServer.getHostName()).toString());
        if (_recvServer.getPort() > 0) { vec.addElement(new StringBuffer("IMAP_PORT:").append(_recvServer.getPort()).toString()); }
        if (_smtpServer.getPort() > 0) { vec.addElement(new StringBuffer("SMTP_PORT:").append(_smtpServer.getPort()).toString()); }
        if (_fqdn != null) { vec.addElement(new StringBuffer("FQDN:").append(_fqdn).toString()); }
        vec.addElement(new StringBuffer("LOGIN_NAME:").append(_loginName).toString());
        if (_fullName != null) {
            // ASCII names are written as they are; other names are header encoded as UTF-8, and an
            // encoding failure drops the FULL_NAME line.
            if (Code.isAscii(_fullName)) {
                vec.addElement(new StringBuffer("FULL_NAME:").append(_fullName).toString());
            }
            else {
                try {
                    vec.addElement(new StringBuffer("FULL_NAME:").append(new HeaderTextEncoder().simpleEncode(_fullName, Charset.UTF8)).toString());
                } catch (Exception e) {}
            }
        }
        if (_encryptedPassword != null) { vec.addElement(new StringBuffer("KEYCODE:").append(_encryptedPassword).toString()); }
        if (_encriptedNotificationPassword != null && _encriptedNotificationPassword.length() > 0) {
            vec.addElement(new StringBuffer("RECENTCODE:").append(_encriptedNotificationPassword).toString());
        }

        // USER_FLAG is written only when positive; a missing key reads back as 0 anyway.
        if (_flag > 0) { vec.addElement(new StringBuffer("USER_FLAG:").append(_flag).toString()); }
        vec.addElement(new StringBuffer("TERMINAL_FLAG:").append(_terminal_flag).toString());

        if (_filters != null && _filters.length > 0) {
            for (int n = 0; n < _filters.length; n++) {
                // Filters are numbered from 1 without gaps, which the constructor's loop needs
                // because it stops at the first missing number.
                vec.addElement(new StringBuffer("FILTER_").append(n+1).append(":").append(_filters[n].toString()).toString());
            }
        }
        if (_bccAddress != null) { vec.addElement(new StringBuffer("BCC_ADDRESS:").append(_bccAddress).toString()); }
        if (_replyAddress != null) { vec.addElement(new StringBuffer("REPLY_ADDRESS:").append(_replyAddress).toString()); }
        if (_dn != null) { vec.addElement(new StringBuffer("DN:").append(_dn).toString()); }
        if (_userLevel > 0) { vec.addElement(new StringBuffer("USER_LEVEL:").append(_userLevel).toString()); }
        if (_cellularMailAddress != null) {
            vec.addElement(new StringBuffer("CELLULAR_MAIL:").append(_cellularMailAddress).toString());
        }
        if (_urlNotificationDeviceType > 0) { vec.addElement(new StringBuffer("CELLULAR_BROWSER:").append(_urlNotificationDeviceType).toString()); }
        vec.addElement(new StringBuffer("USER_LANGUAGE:").append(_language.intValue()).toString());

        if (_invalidate > 0) { vec.addElement(new StringBuffer("INVALIDATE:").append(_invalidate).toString()); }

        if (_radius_id != null) { vec.addElement(new StringBuffer("SECURE_ID:").append(_radius_id).toString()); }
        if (_radius_pin != null) { vec.addElement(new StringBuffer("SECURE_PIN:").append(_radius_pin).toString()); }
        // setOTPLength never stores a negative value, so this line is always written.
        if (_otplength >= 0) { vec.addElement(new StringBuffer("OTP_LENGTH:").append(_otplength).toString()); }
        if (_groupNo > 0) { vec.addElement(new StringBuffer("GROUP:").append(_groupNo).toString()); }
        if (_trashFolder != null) {
            try {
                // The trash folder name is always header encoded as UTF-8; an encoding failure
                // leaves the TRASH line out.
                vec.addElement(new StringBuffer("TRASH:").append(new HeaderTextEncoder().simpleEncode(_trashFolder, Charset.UTF8)).toString());
            } catch (Exception e) {}
        }
        // Any positive change-password value is written as 1.
        if (_isChangePassword > 0) { vec.addElement("CHANGE_PASS:1"); }

        //エイリアス
        if (getAliasSize() > 0) {
            for (int n = 0; n < getAliasSize();n++) {
                vec.addElement(new StringBuffer("ALIAS_").append(n+1).append(":").append(getAliasString(n)).toString());
            }
        }

        //署名
        for (int i = 0; i < MAX_SIGNS; i++) {
            // Slot keys "0" to "2" are written as SIGNATURE_NO1 to SIGNATURE_NO3.
            String sign = getSignature(Integer.toString(i));
            if (!Text.isEmpty(sign)) {
                try {
                    // ASCII signatures become Base64 of their ISO-8859-1 bytes, and other text is
                    // header encoded as UTF-8; the constructor tells the two apart by a leading
                    // "=".
                    if (Code.isAscii(sign)) {
                        vec.addElement(new StringBuffer("SIGNATURE_NO").append(Integer.toString(i+1)).append(":").append(Base64.encode(sign.getBytes("8859_1"))).toString());
                    }
                    else {
                        vec.addElement(new StringBuffer("SIGNATURE_NO").append(Integer.toString(i+1)).append(":").append(new HeaderTextEncoder().simpleEncode(sign, Charset.UTF8)).toString());
                    }
                } catch (Exception e) {
                    // If encoding fails, the raw text is written after a warning, so the signature
                    // is kept.
                    Logger.warn(e);
                    vec.addElement(new StringBuffer("SIGNATURE_NO").append(Integer.toString(i+1)).append(":").append(sign).toString());
                }
            }
        }

        //引用符
        if (_replyQuoteString != null) { vec.addElement(new StringBuffer("INDENT:").append(_replyQuoteString).toString()); }
        if (!Text.isEmpty(_webLines)) { vec.addElement(new StringBuffer("WEB_LIST_SIZE:").append(_webLines).toString()); };
        if (!Text.isEmpty(_mobileLines)) { vec.addElement(new StringBuffer("MOBILE_LIST_SIZE:").append(_mobileLines).toString()); };

        // The "." line marks the end of one account's record.
        vec.addElement(".");

        String[] result = new String[vec.size()];
        vec.copyInto(result);
        return result;
    }

    /**
     * The line is parsed in the shared _isLocal format, the same one getAliasString uses to print
     * it.
     */
    public void addAlias(String line) {
        _alias.add(line, _isLocal);
    }

    public void addAlias(String name, String mailbox) {
        _alias.add(name, mailbox);
    }

    public void eraseAlias() {
        _alias.clear();
    }

    public int getAliasSize() {
        return _alias.size();
    }

    public String getAliasName(int index) {
        return _alias.getAliasName(index);
    }

    public String getMailboxFromAlias(int index) {
        return _alias.getMailboxName(index);
    }

    public String getAliasString() {
        return _alias.toString(_isLocal);
    }

    public String getAliasString(int index) {
        return _alias.toString(index, _isLocal);
    }

    /**
     * 署名をセットします。
     * 署名の形式は「番号-署名文字列」です。
     * 番号の範囲は 0～2 です。
     * 
     * @param strs	署名
     */
    public void setSignatures(String[] strs) {
        // A null or empty array keeps the existing signatures. Each entry is "n-text": char 0 is
        // the slot and the text starts at index 2, so "1-Best regards" stores "Best regards" in
        // slot "1". This is the form getSignature(no, true) returns.
        if (strs == null || strs.length == 0) { return; }

        for (int i = 0; i < strs.length; i++) {
            String num = strs[i].substring(0, 1);
            setSignature(num, strs[i].substring(2));
        }
    }

    public void setSignature(int no, String str) {
        setSignature(Integer.toString(no), str);
    }

    public void setSignature(String no, String str) {
        // The old value is removed first, so an empty or null str clears the slot rather than
        // storing an empty signature.
        if (_signatures.containsKey(no)) {
            _signatures.remove(no);
        }

        if (!Text.isEmpty(str)) {
            _signatures.put(no, str);
        }
    }

    /**
     * 引用符をセットします。
     * 
     * @param str	引用符
     */
    public void setReplyQuoteString(String str) {
        // Null is ignored, so a quote string cannot be cleared back to null once it is set.
        if (str == null) { return; }
        _replyQuoteString = str;
    }

    /**
     * PC版ブラウザ用の1リストの行数をセットします。
     * 
     * @param size	行数
     */
    public void setMessageListPageSizePC(String size) {
        _webLines = size;
    }

    public String getSignature(int no) {
        return getSignature(Integer.toString(no), false);
    }

    public String getSignature(String no) {
        return getSignature(no, false);
    }

    /**
     * With addNum the result is "no-text", the form setSignatures parses; an empty slot returns ""
     * with or without the number.
     */
    public String getSignature(String no, boolean addNum) {
        if (_signatures.containsKey(no)) {
            if (addNum) {
                return new StringBuffer().append(no).append("-").append((String)_signatures.get(no)).toString();
            }
            else {
                return (String)_signatures.get(no);
            }
        }
        else {
            return "";
        }
    }

    public String getReplyQuoteString() {
        return _replyQuoteString;
    }

    public String getMessageListPageSizePC() {
        return Text.isEmpty(_webLines) ? "" : _webLines;
    }

    public void setSmtpHostName(String smtpHostName) {
        _smtpServer.setHostName(smtpHostName);
    }

    public void setSmtpPort(int port) {
        _smtpServer.setPort(port);
    }

    public void setMailHostName(String mailHostName) {
        _recvServer.setHostName(mailHostName);
    }

    public void setMailPort(int port) {
        _recvServer.setPort(port);
    }

    public void setFqdn(String fqdn) {
        _fqdn = fqdn;
    }

    public void setFrom(String email) {
        _mailAddress = email;
    }

    public void setLanguage(Language lang) {
        _language = lang;
    }

    public void setCellularMailaddress(String email) {
        _cellularMailAddress = email;
    }

    public void setURLNotificationDeviceType(int urlNotificationDeviceType) {
        _urlNotificationDeviceType = urlNotificationDeviceType;
    }

    /**
     * Unlike setFilters, this does no parsing and no type check: the Vector must hold
     * FilterCondition objects, or copyInto throws ArrayStoreException, and an empty Vector gives
     * an empty array.
     */
    public void changeFilters(Vector filters) {
        _filters = new FilterCondition[filters.size()];
        filters.copyInto(_filters);
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public boolean isUseSpamFilter() {
        if ((_flag & FLAG_USE_SPAM_FILTER) > 0) return true;
        return false;
    }

    public void setIsUseSpamFilter(boolean isUse) {
        setFlag(isUse, FLAG_USE_SPAM_FILTER);
    }

    public boolean hasSystemAdminRight(boolean isEnableGroupOption) {
        // With the group option on, only a level of exactly 99999 counts; otherwise any positive
        // level does, as in hasAdminRight.
        if (isEnableGroupOption) {
            if (_userLevel == 99999) return true;
            return false;
        }
        else {
            return this.hasAdminRight();
        }
    }
    public boolean hasSystemAdminRight() {
        if (_userLevel == 99999) return true;
        return false;
    }

    public MailboxAlias[] getAliases() {
        return _alias.toArray();
    }

    public void setMessageListPageSizeMobile(String size) {
        _mobileLines = size;
    }

    public String getMessageListPageSizeMobile() {
        return Text.isEmpty(_mobileLines) ? "" : _mobileLines;
    }

    private int _faultCount = 0;

    public void incrementFalutCount() {
        _faultCount++;
    }

    public boolean isAccountLocked(int limit) {
        // A limit of 0 turns locking off. Otherwise the account is locked once the count reaches
        // the limit: limit 5 with 5 faults is locked, and 4 faults is not.
        if (limit == 0) return false;

        if (_faultCount >= limit) return true;
        return false;
    }

    public void resetFaultCount() {
        _faultCount = 0;
    }

    public int getFaultCount() {
        return _faultCount;
    }

    public void setFaultCount(int count) {
        _faultCount = count;
    }

    private long lockedTime = 0L;

    public long getLockedTime() {
        return lockedTime;
    }

    /**
     * Uses the same 14-digit pattern that setLockedTime(String) parses, plus "Z".
     * DateFormat.parse(String) ignores trailing text, so that string can be read back.
     */
    public String getLockedTimeFormat() {
        Date day = new Date(lockedTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return new StringBuffer().append(sdf.format(day)).append("Z").toString();
    }

    public void setLockedTime(long time) {
        lockedTime = time;
    }

    public void setLockedTime(String time) {
        try {
            // An empty string keeps the current time; a parse failure is logged and also leaves
            // lockedTime unchanged.
            if (Text.isEmpty(time)) return;

            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            Date day = format.parse(time);
            lockedTime = day.getTime();
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }
}
