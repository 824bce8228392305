/*
 * Carries an error code as its message; AccountManager copies getMessage() into the session
 * attribute errorCode for falt.jsp or login.jsp. The constants below are those codes, numbered
 * 2001 to 2019.
 */
package jp.co.pellarex.app.nissho;

/**
 *  AccountManager各種のエラーのエラーコードを返す例外クラス
 *
 */
public class AccountManagerException extends Exception {

    /* 例外番号定義 */
    public static final String INVALID_MAILADDRESS = "2001";    //無効なパソコン用のメールアドレス単語である
    public static final String NOTEXIST_XGATEACCOUNT = "2002";       //XGateに指定のアカウントの登録ない　or　無効なアカウント名単語がある
    public static final String NOTEXIST_DOMAINGROUP = "2003";   //無効なドメイングループの設定がある
    public static final String NO_GROUPINFO = "2004";           //ドメイングループの設定ファイルがない
    public static final String FALT_AUTH = "2005";              //認証失敗（メールサーバーにも存在しない）
    public static final String INVALID_SERVERNAME = "2006";     //無効なサーバー名
    /**
     * AccountManager writes "2007" as a literal when the delete bit of the login flag is clear.
     */
    public static final String NOTENOUGH_PERMISSION = "2007";   //操作権限がない
    public static final String INVALID_OPERATION = "2008";      //無効の操作
    public static final String ALREADYEXIST_ACCOUNT = "2009";   //同一のアカウントが既に存在している
    public static final String FALT_CREATEACCOUNT = "2010";     //アカウント作成失敗
    public static final String FALT_MODIFYACCOUNT = "2011";     //アカウント編集失敗
    public static final String FALT_DELETEACCOUNT = "2012";     //アカウント削除失敗
    public static final String FALT_ACCOUNTOPERATION = "2013";  //アカウント操作失敗
    public static final String ERROR_SECURITY = "2014";         //不正な操作
    /**
     * AccountManager also writes "2015" as a literal for a missing, overlong or unknown proc and
     * for a missing login flag, so the two must change together.
     */
    public static final String INVALID_PARAMETER = "2015";      //無効なパラメータ
    public static final String FALT_SENDNOTIFYMAIL = "2016";    //管理者通知のメール送信失敗
    public static final String FALT_SENDUSERMAIL = "2017";      // ユーザへの通知のメール送信失敗
    public static final String FALT_SENDURLMAIL = "2018";        //URLメール送信失敗(XGate接続不許可の場合のみ)
    public static final String INVALID_USER_OPERATION = "2019"; //ユーザの無効な操作

    /**
     * デフォルトのコンストラクタ
     */
    public AccountManagerException() {
        // With no message getMessage() is null, and setAttribute("errorCode", null) then removes
        // the attribute instead of storing a code.
        super();
    }

    /**
     * コンストラクタ
     * @param message  エラーコード
     */
    public AccountManagerException(String message) {
        // Pass one of the constants above; its text becomes the errorCode session value.
        super(message);
    }

    /**
     * コンストラクタ
     * @param cause 原因となった例外
     */
    public AccountManagerException(Throwable cause) {
        super(cause);
    }

    /**
     * コンストラクタ
     * @param message  エラーコード
     * @param cause 原因となった例外
     */
    public AccountManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
