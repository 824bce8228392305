/*
 * Turns one comma-separated import line into a GateAccount and keeps the import-only fields beside
 * it: procedure code, plain password, key code, change-password text and mail-send flag.
 * importLine replaces the held account each time, so the pass-through setters and createAccount
 * act on the most recently parsed line, and any setter called before importLine is lost.
 * checkAccount rejects a line whose subscriber ID or phone number already exists, createAccount
 * hands the account to GateAccountManager, and the error code, message ID, message and execution
 * number are stored here only for the caller to read back.
 */
package jp.co.pellarex.xgate.account;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.naming.NamingException;

import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.OptionManager;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.UnknownLaguageException;

/**
 * 新規アカウントインポートクラス
 */
public class ImportAccount
{
  private String _password = null;
  private String _keycode = null;
  private String _changepass = null;
  private String _mail_send = null;

  public static final int PROC_CREATE = 1;
  public static final int PROC_DELETE = 2;
  public static final int PROC_NOTIFY = 3;
  /**
   * Holds the first column's value, meant to be compared with PROC_CREATE, PROC_DELETE or
   * PROC_NOTIFY; an unparsable column is passed to Text.parseInt with default 0.
   */
  private int _proc = 0;

  private int _errCode = 0; //エラーコード

  private String _errorMessageID = null; //エラーメッセージID

  private String errorMessage = null;
  /**
   * Stays -1 until setExecNo is called.
   */
  private int _execNo = -1;
  private GateAccount _account = null;

  public GateAccount getGateAccount(){
    return _account;
  }

  /**
   * インスタンス作成
   */
  public ImportAccount(){
    _account = new GateAccount();
  }

  /**
   *
   * @param s String
   * @return int
   */
  public int importLine(String s){
    // A fresh account per line keeps values from the previous line from carrying over.
    _account = new GateAccount();

    // Columns are read strictly in order; a line with fewer columns yields null tokens for the
    // rest, and "a,,b" yields an empty string for the middle column.
    SimpleTokenizer token =
        new SimpleTokenizer(s, ","); // トークナイザを作成する
    // 1
    _proc = Text.parseInt(token.nextToken(), 0);
    // 2
    _account.setCellularPhoneNumber(token.nextToken());
    // 3
    _account.setSubID(token.nextToken());
    // 4
    _account.setLoginName(token.nextToken());
    // 5
    _account.setFullName(token.nextToken());
    // 6
    _account.setFrom(token.nextToken());
    // 7
    setChangePassFlag(token.nextToken());
    // 8
    _password = token.nextToken();
    // 9
    _keycode = token.nextToken();
    // 10 メールサーバ種別をフラグに変換する
    int flag = 0;
    // Server type sets exactly one bit: 0→128, 1→32, 2→64, 3→256, 4→512; any other text adds
    // nothing.
    String serverType = token.nextToken();
    if( "0".equals(serverType) ){
      flag += 128;
    }
    else  if( "1".equals(serverType) ){
      flag += 32;
    }
    else  if( "2".equals(serverType) ){
      flag += 64;
    }
    else  if( "3".equals(serverType) ){
      flag += 256;
    }
    else  if( "4".equals(serverType) ){
      flag += 512;
    }

    // 11
    _account.setMailHostName(token.nextToken());
    // 12
    _account.setMailPort(Text.parseInt(token.nextToken(),-1));
    // 13
    _account.setTrash( token.nextToken());
    // 14
    _account.setSmtpHostName( token.nextToken());
    // 15
    _account.setSmtpPort( Text.parseInt( token.nextToken() ,-1));
    // 16
    _account.setFqdn( token.nextToken());
    // 17
    _account.setBccAddress( token.nextToken());
    // 18
    _account.setReplyAddress( token.nextToken());
    // 19
    _account.setCellularMailaddress( token.nextToken());
    // 20
    _account.setURLNotificationDeviceType(Text.parseInt(token.nextToken(),0));
    // 21
    String _list = token.nextToken();
    // Columns 21, 22 and 25 add bits 1, 2 and 16 when they are exactly "1". Example: server type
    // "1", list "1", bcc "0", recent "1" gives 32+1+16 = 49.
    if( "1".equals( _list ) ){
      flag += 1;
    }
    // 22
    String _bcc = token.nextToken();
    if( "1".equals( _bcc ) ){
      flag += 2;
    }
    // 23
    try{
      // An unrecognised language number falls back to the system language instead of failing the
      // line.
      _account.setLanguage(Language.getInstance(Text.parseInt(token.nextToken(),0)));
    }
    catch(UnknownLaguageException e){
      _account.setLanguage(Language.System);
    }
    // 24
    _mail_send = token.nextToken();
    // 25
    String recent = token.nextToken();
    if( "1".equals(recent)){
      flag += 16;
    }

    // The flag is set only after every contributing column has been read.
    _account.setFlag( flag);
    // Columns 26 to 30 follow the numbered ones: RADIUS ID, RADIUS PIN, OTP length (default -1),
    // group number (default 0) and terminal flag (default -1).
    _account.setRadiusID( token.nextToken());
    _account.setRadiusPIN( token.nextToken());
    _account.setOTPLength( Text.parseInt( token.nextToken(),-1));
    _account.setGroupNo( Text.parseInt(token.nextToken(),0) );
    String value = token.nextToken();
    Logger.trace("TERMINAL : "+_account.getSubID()+"  "+value);
    _account.setTerminalFlag(Text.parseInt( value,-1));
    return _proc;
  }

  /**
   * アカウントを作成する．
   * @param accountManeger GateAccountManager
   * @return boolean
   * @throws IOException LDAPエラー
   */
  public boolean createAccount(GateAccountManager accountManeger,OptionManager option, XGateConfig prop)throws IOException{
    // Both branches create the account; with the LDAP option on, the entry RDN is first set from
    // the configuration.
    if( option.isEnableLDAPOption()){
    _account.setLdapEntryRDN(prop);
    return accountManeger.createAccount(_account);
    }
    else{
      return accountManeger.createAccount(_account);
    }
  }
  /**
   *
   * @return int
   */
  public int getProc(){
    return _proc;
  }

  // ChangePass フラグを返す
  public String getChangePassFlag(){
    return _changepass;
  }

  // ChangePass フラグを設定する
  public void setChangePassFlag( String flag ){
    _changepass = flag;
    // Only "0" or "1" changes the account's change-password setting; any other text is kept here
    // but not applied.
    if( "1".equals(_changepass) || "0".equals(_changepass)){
      _account.setIsChangePassword("1".equals(_changepass)?1:0);
    }
  }

  // 登録するパスワードを返す
  public String getPassword(){
    return _password;
  }

  public void setPassword(String pass){
    _password = pass;
  }

  public String getKeyCode(){
    return _keycode;
  }

  public void setKeyCode(String key){
    _keycode = key;
  }

  public void setErrCode( int code ){
    _errCode = code;
  }

  public int getErrCode(){
    return _errCode;
  }

  public void setErrorMessageID( String msg ){
    _errorMessageID = msg;
  }

  public String getErrorMessageID(){
    return _errorMessageID;
  }

  public int getMailSendFlag(){
    // Column 24 as a number, defaulting to 0.
    return Text.parseInt( _mail_send, 0);
  }

  public void setExecNo( int i ){
    _execNo = i;
  }

  public int getExecNo(){
    return _execNo;
  }

  /**
   * 暗号化されたパスワードを返す．
   * @return String
   * @throws GeneralSecurityException
   */
  public String getEncPassword()throws GeneralSecurityException{
    // Encrypts the stored plain password with the stored key code.
    return CipherHelper.encrypt( getKeyCode(), getPassword(),
                                1 );
  }

  /**
   * インポートしようとするアカウントが、
   * LDAP上に存在するアカウントと被っていないかを検査する．
   * @param accountManeger GateAccountManager
   * @return boolean
   * @throws NamingException LDAPエラー
   * @throws IOException LDAPエラー
   */
  public synchronized boolean checkAccount( GateAccountManager accountManeger )throws NamingException,IOException{
    // True only when neither the subscriber ID nor the phone number finds an existing account.
    return (accountManeger.getAccountFromSubID(_account.getSubID()) != null
    || accountManeger.getAccountFromTelno(_account.getCellularPhoneNumber()) != null) ? false : true;

  }



  /**
   * 最も簡単なトークナイザです。
   * 指定された文字列をデリミタで区切って返します。
   */
  class SimpleTokenizer {

    /**
     * 繰り返すデータ
     */
    public String _data = null;

    /**
     * デリミタ
     */
    public String _delim = ",";


    /**
     * コンストラクタ
     * @param data String
     * @param delim String
     */
    public SimpleTokenizer( String data ,String delim ){
      // Blank data leaves _data null, and a blank delimiter keeps the default comma.
      if( !Text.isEmpty(data) ){
        _data = new String(data);
      }
      if( !Text.isEmpty(delim)){
        _delim = delim;
      }
    }

    /**
     *
     * @return boolean
     */
    public boolean hasMoreToken(){
      // Reports true only while a delimiter remains, so it is false for the last token even though
      // nextToken can still return it.
      if( _data.indexOf( _delim ) >= 0 ){
        return true;
      }
      else{
        return false;
      }
    }

    /**
     *
     * @return String
     */
    public String nextToken(){
      // Splits at the first delimiter and keeps the rest; for "a, b" it returns "a", then "b",
      // then null.
      int pos = _data.indexOf( _delim );
      if( pos < 0 ){
        // With no delimiter left, the remainder is returned trimmed and the buffer emptied, so the
        // next call returns null.
        if( _data.length() > 0 ){
          String last = _data;
          _data = "";
          return last.trim();
        }
        else{
          return null;
        }
      }
      else{
        String left = _data.substring( 0, pos );
        String right = _data.substring( pos+_delim.length());
        _data = right;
        return left.trim();
      }
    }
  }
  /**
     * 平文のパスワードを設定する．（アカウントのPasswordを暗号化したものをセットする）
     * @param keycode String
     * @param new_password String
     * @throws GeneralSecurityException
     */
    public void setPassword(String keycode,String new_password) throws GeneralSecurityException{
      // Hands the key code and plain password to the account, which stores them encrypted, unlike
      // setPassword(String), which only keeps the plain text here.
      _account.setPassword(keycode,new_password);
    }

  /**
   * 暗号化されたパスワードを設定する．
   * @param new_keycode String
   */
  public void setEncryptedPassword(String new_keycode){
    _account.setEncryptedPassword(new_keycode);
  }

  public void setMailHostName(String sMailHostName){
    _account.setMailHostName(sMailHostName);
  }
  public void setMailPort(int sMailPort){
    _account.setMailPort(sMailPort);
  }
  public void setTrash(String sTrash){
    _account.setTrash(sTrash);
  }
  public void setSmtpHostName(String sSmtpHostName){
    _account.setSmtpHostName(sSmtpHostName);
  }

  public void setSmtpPort(int sSmtpPort){
    _account.setSmtpPort(sSmtpPort);
  }

  public void setFqdn(String sFqdn){
    _account.setFqdn(sFqdn);
  }

  public void setRadiusID(String sRadiusID){
    _account.setRadiusID(sRadiusID);
  }

  public void setOTPLength(int sOTPLength) {
    _account.setOTPLength(sOTPLength);
  }

  /**
   * 端末フラグをアカウントに設定する．<br>
   * @param flag int
   */
  public void setTerminalFlag(int flag){
    _account.setTerminalFlag(flag);
  }

/**
 * getter
 * @return String
 */
public String getErrorMessage() {
  return errorMessage;
}

/**
 * setter
 * @param errorMessage String
 */
public void setErrorMessage(String errorMessage) {
  this.errorMessage = errorMessage;
}

}
