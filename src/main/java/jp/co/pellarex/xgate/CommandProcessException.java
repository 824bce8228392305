package jp.co.pellarex.xgate;

/**
 * コマンド処理中のエラー発生を示す例外
 * <p>エラー発生時にブラウザ画面に表示するメッセージIDと、エラー元
 * ページへのジャンプ時に必要となる「戻り先」のコマンド名を保持する</p>
 */
public class CommandProcessException extends Exception {

    /**
     * Private so that every instance carries a message ID.
     */
    private CommandProcessException() {
    }

    /** エラーメッセージID */
    public String errorMessageID = "";
    /** ジャンプするコマンドID */
    public String jumpCommandID = "";
    

    /** エラーコード */
    public int errorCode =-1;

    /**
     * <code>CommandProcessException</code> コンストラクタ.
     * エラーメッセージIDを指定して例外を作成する
     * 
     * @param msgid エラー発生時に出力すべきメッセージID
     */
    public CommandProcessException(String msgid) {
        errorMessageID = msgid;
    }

    /**
     * <code>CommandProcessException</code> コンストラクタ.
     * エラーメッセージIDと次のジャンプ先コマンドIDを指定して例外を作成する
     * 
     * @param msgid エラー発生時に出力すべきメッセージID
     * @param cmdid 画面上のリンク先として用いるコマンドID
     */
    public CommandProcessException(String msgid, String cmdid) {
        errorMessageID = msgid;
        jumpCommandID = cmdid;
    }
/**
     * <code>CommandProcessException</code> コンストラクタ.
     * エラーメッセージIDと次のジャンプ先コマンドID、エラーコードを指定して例外を作成する
     * 
     * @param msgid エラー発生時に出力すべきメッセージID
     * @param cmdid 画面上のリンク先として用いるコマンドID
     * @param errorCode エラーコード
     */
    public CommandProcessException(String msgid, String cmdid,int errorCode) {
        errorMessageID = msgid;
        jumpCommandID = cmdid;
        this.errorCode=errorCode;
    }

    /**
     * エラーコード有無確認
     * @return 存在時true
     */
    public boolean hasErrorCode(){
    	// -1 is the sentinel for "no code", so passing -1 to the three-argument constructor still
    	// gives false.
    	if(errorCode!=-1){
    		return true;
    	}
    	return false;
    }
}
