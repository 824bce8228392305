/*
 * Checks a login name and password by opening a real session with the mail server named in a
 * server spec string. The three setters fill the fields, and then authenticate splits the spec
 * into protocol, host and optional port. It picks a POP, APOP or IMAP client, logs in and logs
 * out, or skips the check for "pass". Every failure is turned into an AccountManagerException
 * carrying an error code.
 */
package jp.co.pellarex.app.nissho;

import java.io.Serializable;
import java.util.StringTokenizer;

import jp.co.pellarex.net.Apop;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.Pop;
import jp.co.pellarex.net.imap.ImapServer;

public class PopAuthBean implements Serializable {
  /**
   * Server spec in the form protocol, host and optional port, split on ':', '/' or space.
   */
  private String _serverUrl;
  private String _loginname;
  private String _password;
  
  /**
   * コンストラクタ
   */
  public PopAuthBean() {
  }
  
  /**
   * ログイン名（メールアドレス）を返す。
   * @return ログイン名
   */
  public String getLoginname() { return _loginname; }
  
  /**
   * POP3/IMAP4サーバ名を返す。
   * @return POP3/IMAP4サーバ名
   */
  public String getServerUrl() { return _serverUrl; }
  
  /**
   * パスワードを返す。
   * @return パスワード
   */
  public String getPassword() { return _password; }
  
  /**
   * ログイン名（メールアドレス）をセットする。
   * @param name ログイン名
   */
  public void setLoginname(String name) { _loginname = name; }
  
  /**
   * POP3/IMAP4サーバ名のをセットする。
   * @param name POP3/IMAP4サーバ名
   */
  public void setServerUrl(String name) { _serverUrl = name; }
  
  /**
   * パスワードをセットする。
   * @param password パスワード
   */
  public void setPassword(String password) { _password = password; }
  
  /**
   * POP3/IMAP4プロトコルの認証を行う。
   * @return 認証結果
   * @throws AccountManagerException 認証エラー
   */
  public boolean authenticate() throws AccountManagerException {
    try {
      StringTokenizer st = new StringTokenizer(_serverUrl, ":/ ");
      // A spec such as "pop" with no host fails here with code 2006.
      if (st.countTokens() < 2) {
        throw new AccountManagerException("2006");
      }
      
      String protocol = st.nextToken();
      String server = st.nextToken();
      int port = -1;
      // A non-numeric port makes parseInt throw, and the catch below turns that into code 2005.
      if (st.hasMoreTokens()) port = Integer.parseInt(st.nextToken());
      
      if (protocol.equalsIgnoreCase("pop")) {
        Pop pop = new Pop();
        if (port == -1) port = 110;
        // This branch returns true whenever connect, login and logout all return normally; any
        // exception they throw ends in the catch.
        pop.connect(server, port);
        pop.login(_loginname, _password);
        pop.logout();
        return true;
      }
      else if (protocol.equalsIgnoreCase("apop")) {
        Apop apop = new Apop();
        if (port == -1) port = 110;
        apop.connect(server, port);
        apop.login(_loginname, _password);
        apop.logout();
        return true;
      }
      else if (protocol.equalsIgnoreCase("imap") ||
               protocol.equalsIgnoreCase("cimap") ||
               protocol.equalsIgnoreCase("mimap")) {
        // All three IMAP spellings share the default port 143 and the same client.
        if (port == -1) port = 143;
        InetHost imapHost = new InetHost(server + ":" + Integer.toString(port));
        ImapServer imap = new ImapServer();
        // A failed connect gives false without an exception, unlike the POP branches.
        if (!imap.connect(imapHost)) return false;
        boolean canLogin = imap.login(_loginname, _password);
        // Logout runs whether or not login succeeded, and the login result is what gets returned.
        imap.logout();
        return canLogin;
      }
      else if (protocol.equalsIgnoreCase("pass")) {
        // "pass" accepts any credentials without contacting a server.
        return true;
      }
      else {
        throw new AccountManagerException("2006");
      }
    }
    catch (Exception ex) {
      // keep the message of our own errors, map anything else to a generic code
      if (ex.getClass() == AccountManagerException.class) {
        // The exact class test means a subclass of AccountManagerException does not keep its
        // message and falls through to code 2005.
        throw new AccountManagerException(ex.getMessage());
      }
      throw new AccountManagerException("2005");
    }
  }
  
}
