package jp.co.pellarex.xgate;

/**
 * LDAP 属性名を定義します。
 *
 */
public interface LdapAttribute {
    /** cn */
    public static final String CN = "cn";
    /** sn */
    public static final String SN = "sn";
    /** ou */
    public static final String OU = "ou";
    /** mail */
    public static final String MAIL = "mail";

    /** 日本語版の属性の接尾辞 */
    public static final String SUFFIX_LANG_JA = ";lang-ja";

    /** orangeCellular */
    public static final String ORANGE_CELLULAR = "orangeCellular";
    /** orangeSubscriberID */
    public static final String ORANGE_SUBSCRIBERID = "orangeSubscriberID";
    /** orangeMailAddress */
    public static final String ORANGE_MAILADDRESS = "orangeMailAddress";
    /** orangeMailAlternate */
    public static final String ORANGE_MAILALTERNATE = "orangeMailAlternate";
    /** orangeLoginName */
    public static final String ORANGE_LOGINNAME = "orangeLoginName";
    /** orangeFullName */
    public static final String ORANGE_FULLNAME = "orangeFullName";
    /** orangeKeyCode */
    public static final String ORANGE_KEYCODE = "orangeKeyCode";
    /** orangeRecentCode */
    public static final String ORANGE_RECENTCODE = "orangeRecentCode";
    /** orangeImapHost */
    public static final String ORANGE_IMAPHOST = "orangeImapHost";
    /** orangeSmtpHost */
    public static final String ORANGE_SMTPHOST = "orangeSmtpHost";
    /** orangeFqdn */
    public static final String ORANGE_FQDN = "orangeFqdn";
    /** orangeCellularMail */
    public static final String ORANGE_CELLULARMAIL = "orangeCellularMail";
    /** orangeCellularBrowser */
    public static final String ORANGE_CELLULARBROWSER = "orangeCellularBrowser";
    /** orangeUserFlag */
    public static final String ORANGE_USERFLAG = "orangeUserFlag";
    /** orangeUserLanguage */
    public static final String ORANGE_USERLANGUAGE = "orangeUserLanguage";
    /** orangeRadiusID */
    public static final String ORANGE_RADIUSID = "orangeRadiusID";
    /** orangeRadiusPIN */
    public static final String ORANGE_RADIUSPIN = "orangeRadiusPIN";
    /** orangeOTPLength */
    public static final String ORANGE_OTPLENGTH = "orangeOTPLength";
    /** orangeChangePass */
    public static final String ORANGE_CHANGEPASS = "orangeChangePass";
    /** orangeBccAddress */
    public static final String ORANGE_BCCADDRESS = "orangeBccAddress";
    /** orangeReplyAddress */
    public static final String ORANGE_REPLYADDRESS = "orangeReplyAddress";
    /** orangeGroupNo */
    public static final String ORANGE_GROUPNO = "orangeGroupNo";
    /** orangeTrashMailBox */
    public static final String ORANGE_TRASHMAILBOX = "orangeTrashMailBox";
    /** orangeUserFilter */
    public static final String ORANGE_USERFILTER = "orangeUserFilter";
    /** orangeUserAlias */
    public static final String ORANGE_USERALIAS = "orangeUserAlias";
    /** orangeQuoteString */
    public static final String ORANGE_QUOTESTRING = "orangeQuoteString";
    /** orangeTitleLines */
    public static final String ORANGE_TITLELINES = "orangeTitleLines";
    /** orangeSignatures */
    public static final String ORANGE_SIGNATURES = "orangeSignatures";
    /** orangeSignatures */
    public static final String ORANGE_ADDRESSBOOK_ENTRY = "orangeSignatures";
    /** orangeTerminalFlag */
    public static final String ORANGE_TERMINALFLAG = "orangeTerminalFlag";
    /** orangeUserLevel */
    public static final String ORANGE_USERLEVEL = "orangeUserLevel";

    /** orangeFaultCount */
    public static final String ORANGE_FAULTCOUNT = "orangeFaultCount";
    /** orangeLockedTime */
    public static final String ORANGE_LOCKEDTIME = "orangeLockedTime";

    // 連絡先関連
    /** orangeAddressId */
    public static final String ORANGE_ADDRESSID = "orangeAddressId";
    /** orangeNickname */
    public static final String ORANGE_NICKNAME = "orangeNickname";
    /** orangeKana */
    public static final String ORANGE_KANA = "orangeKana";
    /** orangePostalAddress */
    public static final String ORANGE_POSTALADDRESS = "orangePostalAddress";
    /** orangeTelephoneNumber */
    public static final String ORANGE_TELEPHONENUMBER = "orangeTelephoneNumber";

    // グループアカウント同期関連.
    /** orangeGroupName */
    public static final String ORANGE_GROUP_NAME = "orangeGroupName";
    /** orangeAddressServer */
    public static final String ORANGE_GROUP_ADDRESSSERVER = "orangeAddressServer";
    /** orangeAddressSearchBase */
    public static final String ORANGE_GROUP_ADDRESSSEARCHBASE = "orangeAddressSearchBase";
    /** orangeAddressCN */
    public static final String ORANGE_GROUP_ADDRESS_CN = "orangeAddressCN";
    /** orangeAddressMail */
    public static final String ORANGE_GROUP_ADDRESSMAIL = "orangeAddressMail";
    /** orangeGroupFlag */
    public static final String ORANGE_GROUP_FLAG = "orangeGroupFlag";
    /** orangeMaxAccount */
    public static final String ORANGE_GROUP_MAXACCOUNT = "orangeMaxAccount";
}
