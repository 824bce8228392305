package jp.co.pellarex.xgate;

/**
 * X-Mail Gate ウェブメールにおける例外.
 */
public class XGateException extends Exception {

    /** 例外コード : キーコードなし. */
    public static final int NO_KEYCODE = 1;
    /** 例外コード : 復号エラー. */
    public static final int DECRYPT_ERROR = 2;
    /** 例外コード : MailLogin例外. */
    public static final int MAILLOGIN_ERROR = 3;
    /** 例外コード : コマンドが指定されていない. */
    public static final int NO_COMMAND = 4;
    /** 例外コード : マルチセッション情報がない. */
    public static final int NO_TERMINALINFO = 5;
    /** 例外コード : マルチセッション情報が異常. */
    public static final int INVALID_TERMINALINFO = 6;
    /** 例外コード : アカウントオブジェクトがない. */
    public static final int NO_ACCOUNT = 7;
    /** 例外コード : アクセス拒否. */
    public static final int ACCESS_DENY = 8;
    /** 例外コード : セッションタイムアウト. */
    public static final int SESSION_TIMEOUT = 10;
    /** 例外コード : 不正なコマンド. */
    public static final int INVALID_COMMAND = 11;
    /** 例外コード : 指定されたID以降のメールはない. */
    public static final int MAIL_NODATA = 12;
    /** 例外コード : ダウンロードエラー. */
    public static final int DOWNLOAD_ERR = 13;

    // アップロード例外
    /** 例外コード : アップロードファイルのリネームエラー. */
    public static final int UPLOAD_RENAME_FILE_ERR = 14;
    /** 例外コード : アップロードできないファイル種別. */
    public static final int UPLOAD_INVALID_FILE = 15;
    /** 例外コード : ファイルアップロードエラー. */
    public static final int UPLOAD_FILE_ERR = 16;

    // メッセージ関連 100-199
    /** 例外コード : メッセージ本文がない. */
    public static final int MAIL_NOBODY = 100;
    /** 例外コード : メッセージ削除エラー. */
    public static final int MAIL_DEL_ERROR = 102;
    /** 例外コード : メッセージコピーエラー. */
    public static final int MAIL_COPY_ERROR = 103;

    // アドレス関連 200-299
    /** 例外コード : 短縮アドレス保存に失敗. */
    public static final int ADR_FAILED_SAVING = 200;
    /** 例外コード : 短縮アドレス保存時の退避ファイルが作成できない. */
    public static final int ADR_FAILED_BACKUP_FILE = 201;
    /** 例外コード : アドレスデータが存在しない. */
    public static final int ADR_NOT_EXIST = 202;
    /** 例外コード : 短縮アドレス削除に失敗. */
    public static final int ADR_FAILED_REMOVING = 203;
    /** 例外コード : 短縮アドレス削除時のリネームに失敗. */
    public static final int ADR_FAILED_RENAME = 204;
    /** 例外コード : IDが空. */
    public static final int ADR_EMPTY_ID = 210;
    /** 例外コード : ニックネームが空. */
    public static final int ADR_EMPTY_NICKNAME = 211;
    /** 例外コード : メールアドレスが空. */
    public static final int ADR_EMPTY_MAILADDRESS = 212;
    /** 例外コード : LDAPの初期化に失敗. */
    public static final int ADR_LDAP_INIT_FAILED = 213;
    /** 例外コード : LDAPからの削除に失敗. */
    public static final int ADR_FAILED_REMOVING_LDAP = 214;
    /** 例外コード : 短縮アドレス上限値エラー. */
    public static final int ADR_OVER_REGIST = 220;
    /** 例外コード : 短縮アドレスニックネーム空エラー. */
    public static final int ADR_NICKNAME_EMPTY = 221;
    /** 例外コード : 利用不可能な短縮アドレスニックネーム. */
    public static final int ADR_INVALID_NICKNAME = 222;
    /** 例外コード : 短縮アドレスメールアドレス空エラー. */
    public static final int ADR_MAIL_EMTPY = 223;
    /** 例外コード : 不正な短縮アドレスメールアドレス. */
    public static final int ADR_INVALID_MAIL = 224;
    /** 例外コード : 短縮アドレス二重登録エラー. */
    public static final int ADR_EXIST = 225;
    /** 例外コード : 不正なカナ入力. */
    public static final int ADR_INVALID_KATAKANA = 226;
    /** 例外コード : 不正な読み入力. */
    public static final int ADR_INVALID_KANA = 227;
    /** 例外コード : 不正な電話番号入力. */
    public static final int ADR_INVALID_PHONE = 228;

    // ディレクトリサービス、メールボックス関連 300-399
    /** 例外コード : 特殊メールボックスが指定された. */
    public static final int MAILBOX_READONLY = 300;
    /** 例外コード : 不正なメールボックスが指定された. */
    public static final int MAILBOX_INVALID = 301;
    /** 例外コード : メールボックスが存在しない. */
    public static final int MAILBOX_NOTEXIST = 302;
    /** 例外コード : メールボックスサイズが0でない. */
    public static final int MAILBOX_NOEMPTY = 303;
    /** 例外コード : メールボックスの削除処理に失敗した. */
    public static final int MAILBOX_DELETE_ERR = 304;
    /** 例外コード : 不正なメールボックス名が指定された. */
    public static final int MAILBOX_INVALID_NAME = 305;
    /** 例外コード : 既に存在するメールボックス名が指定された. */
    public static final int MAILBOX_EXIST = 306;
    /** 例外コード : メールボックスの作成処理に失敗した. */
    public static final int MAILBOX_CREATE_ERR = 307;
    /** 例外コード : メールボックスのリネーム処理に失敗した. */
    public static final int MAILBOX_RENAME_ERR = 308;
    /** 例外コード : ゴミ箱メールボックスの削除は出来ない. */
    public static final int MAILBOX_TRASH_NOTDELETE = 309;
    /** 例外コード : ゴミ箱メールボックスが設定されていない. */
    public static final int MAILBOX_NO_TRASH = 310;
    /** 例外コード : 不正なエラー. */
    public static final int MAILBOX_FATAL_ERR = 399;

    // メール送信 400-499    
    /** 例外コード : アドレス形式が不正. */
    public static final int SEND_INVALID_ADDRESS = 400;
    /** 例外コード : アドレス形式が不正. */
    public static final int SEND_INVALID_FORMAT_1 = 401;
    /** 例外コード : アドレス形式が不正. */
    public static final int SEND_INVALID_FORMAT_2 = 402;
    /** 例外コード : アドレス形式が不正. */
    public static final int SEND_INVALID_FORMAT_3 = 403;
    /** 例外コード : Re-To の指定が多すぎる. */
    public static final int SEND_INVALID_REPLYTO = 404;
    /** 例外コード : To の指定が多すぎる. */
    public static final int SEND_INVALID_TO = 405;
    /** 例外コード : CC の指定が多すぎる. */
    public static final int SEND_INVALID_CC = 406;
    /** 例外コード : BCC の指定が多すぎる. */
    public static final int SEND_INVALID_BCC = 407;
    /** 例外コード : 件名の上限を超えた. */
    public static final int SEND_SUBJECT_OVERFLOW = 408;
    /** 例外コード : 本文の上限を超えた. */
    public static final int SEND_BODY_OVERFLOW = 409;
    /** 例外コード : 添付ファイルのエンコード、デコードに失敗した. */
    public static final int SEND_ATTACHFILE_FAILED = 410;

    // 公開アドレス帳に関する例外 500-599
    /** 例外コード : 指定アドレス数が多すぎる. */
    public static final int PUB_ADR_EXCEED = 500;

    /*
     * 設定データに関する例外 600-699
     */
    /** 例外コード : 設定データの行数が不正. */
    public static final int SETUP_INVALID_LINE_SIZE = 600;
    /** 例外コード : 差し出し人メールアドレスに何も指定されていない. */
    public static final int SETUP_INVALID_MAILADDRESS = 601;
    /** 例外コード : 返信先メールアドレスに何も指定されていない. */
    public static final int SETUP_INVALID_REPLYTO = 602;
    /** 例外コード : BCCメールアドレスに何も指定されていない. */
    public static final int SETUP_INVALID_BCCADDRESS = 603;

    /** 例外コード : アカウント処理に失敗. */
    public static final int IMPORT_ACCOUNT_EMPTY_PROC = 700;  
    /** 例外コード : アカウント追加時に携帯電話番号が未設定. */    
    public static final int IMPORT_ACCOUNT_EMPTY_CELLULAR = 701;
    /** 例外コード : アカウント追加時にSubIDが未設定. */    
    public static final int IMPORT_ACCOUNT_EMPTY_SUBID = 702;
    /** 例外コード : アカウント追加時にLoginNameが未設定. */    
    public static final int IMPORT_ACCOUNT_EMPTY_LOGINNAME = 703;
    /** 例外コード : アカウント追加時にFullNameが未設定. */    
    public static final int IMPORT_ACCOUNT_EMPTY_FULLNAME = 704;
    /** 例外コード : アカウント追加時にMailAddressが未設定. */    
    public static final int IMPORT_ACCOUNT_EMPTY_MAILADDRESS = 705;
    /** 例外コード : アカウント追加時に変更後パスワードフラグが未設定. */    
    public static final int IMPORT_ACCOUNT_EMPTY_CHANGEPASS_FLAG = 706;
    /** 例外コード : アカウント追加時に変更後パスワードが未設定. */    
    public static final int IMPORT_ACCOUNT_EMPTY_PASSWORD = 707;
    /** 例外コード : アカウント追加時にキーコードが未設定. */     
    public static final int IMPORT_ACCOUNT_EMPTY_KEYCODE = 708;
    /** 例外コード : アカウント追加時にMailHostが未設定. */     
    public static final int IMPORT_ACCOUNT_EMPTY_MAILHOST = 709;
    /** 例外コード : アカウント追加時にSMTPMailHostが未設定. */         
    public static final int IMPORT_ACCOUNT_EMPTY_SMTPHOST = 710;
    /** 例外コード : アカウント追加時にFQDNが未設定. */    
    public static final int IMPORT_ACCOUNT_EMPTY_FQDN = 711;
    /** 例外コード : アカウント追加時に利用可能なサービスを指定していない. */    
    public static final int IMPORT_ACCOUNT_RECENT_NOUSE_POP = 712;
    /** 例外コード : アカウント追加時にSecureID(RadiusID)が未設定. */
    public static final int IMPORT_ACCOUNT_EMPTY_RADIUSID = 713;
    /** 例外コード : アカウント追加時にSecureOTPLength(RadiusOTPLength）が未設定. */
    public static final int IMPORT_ACCOUNT_EMPTY_OTPLENGTH = 714;
    /** 例外コード : アカウント登録済み. */     
    public static final int IMPORT_ACCOUNT_ALREADY_REGISTED = 715;
    /** 例外コード : ライセンスオーバー. */         
    public static final int IMPORT_ACCOUNT_OVER_LICENSE = 716;
    /** 例外コード : なんらかの理由でアカウント追加失敗. */
    public static final int IMPORT_ACCOUNT_FAILD = 717;   
    /** 例外コード : 利用不可なブラウザ種類が指定されている.. */
    public static final int IMPORT_ACCOUNT_INVALID_CELLULAR_BROWSER = 718;
    /** 例外コード : メール送信エラー. */
    public static final int IMPORT_ACCOUNT_FAILED_SENDMAIL = 719;
    /** 例外コード : 復旧時の削除処理エラー. */
    public static final int IMPORT_ACCOUNT_FAILED_DELETE = 720;
    /** 例外コード : 復旧時のサービスが設定されていない場合. */
    public static final int IMPORT_ACCOUNT_NOT_RECENT_SERVICE = 721;
    /** 例外コード : 復旧時のSUBIDが未設定の場合. */
    public static final int IMPORT_ACCOUNT_RECENT_EMPTY_SUBID = 722;
    /** 例外コード : 復旧時に対象アカウントが存在しない場合. */
    public static final int IMPORT_ACCOUNT_RECENT_NO_ACCOUNT = 723;
    
    
    
    /** 例外コード. */
    private int _code;

    /**
     * コンストラクタ.
     */
    public XGateException() {
        // Code 0 means no code was given; none of the named constants use 0.
        _code = 0;
    }

    /**
     * コンストラクタ.
     * @param s 説明テキスト
     */
    public XGateException(String s) {
        // Leaves the code at 0; use the two-argument constructor to carry one of the constants
        // above.
        super(s);
        _code = 0;
    }

    /**
     * コンストラクタ.
     * @param s 説明テキスト
     * @param code コード
     */
    public XGateException(String s, int code) {
        // The code is stored as given and is not checked against the constants above.
        super(s);
        _code = code;
    }

    /** Causeとなった元例外. */
    private Throwable _cause = null;

    /**
     * 例外コードを返す.
     * @return 例外コード
     */
    public int getCode() {
        // Returns 0 when the exception was built without a code.
        return _code;
    }

    /**
     * 元例外を返す.
     * @return 例外
     */
    public Throwable getCause() {
        // Reads only _cause, which initCause() sets; no constructor takes a cause, so this is null
        // until initCause() is called.
        return _cause;
    }

    /**
     * 元例外をセットする.
     * @param e 元例外
     * @return 元例外
     */
    public Throwable initCause(Throwable e) {
        // Unlike Throwable.initCause, this may be called any number of times, accepts null, and
        // returns the given cause rather than this exception.
        _cause = e;
        return e;
    }

}
