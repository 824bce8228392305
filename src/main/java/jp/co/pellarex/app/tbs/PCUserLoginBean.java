/*
 * Handles a PC user's login: the mail address is split into a user ID and domain, the password is
 * checked by an IMAP login to the configured default mail server, and the directory is then
 * searched for, or given, an account built from those parts. setServletContext and setMailAddress
 * must run first, since later methods read what they set.
 */
package jp.co.pellarex.app.tbs;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.net.imap.ImapServer;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;
import jp.co.pellarex.xgate.util.Language;

public class PCUserLoginBean {
  private ServletContext servletContext;

  private String imapUserID;
  private String domain;
  private String password;
  private String mailAddress;

  /**
   * コンストラクタ
   */
  public PCUserLoginBean() {
  }

  public void setServletContext(ServletContext s) {
    servletContext = s;
  }
  
  public boolean setMailAddress(String mail) {
    StringTokenizer st = new StringTokenizer(mail, "@");
    if(st.countTokens() < 2) return false; 
    imapUserID = st.nextToken();
    domain = st.nextToken();
    this.mailAddress = mail;
    return true;
  }
  
  public void setPassword(String p) {
    password = p;
  }

  /*
   *IMAPサーバ(設定のメールサーバ。利用者の書いたドメインではない)で、ユーザーIDとパスワードによるLoginにより認証を行う
   *ログインに成功すればtrue、そうでなければfalse
   * 
   */
  public boolean authenticate() throws ImapParseException, IOException {
    InetHost imapHost = XGateConfig.getInstanse(servletContext).getDefaultMailServer();
    ImapServer imap = new ImapServer();
    // A failed connection returns false before any login, so it looks the same as wrong
    // credentials.
    if (!imap.connect(imapHost)) return false;
    boolean canLogin = imap.login(imapUserID, password);
    imap.logout();
    return canLogin;
  }
  
  public boolean existLDAP() throws ServletException, NamingException, IOException {
    GateAccountManager manager = GateAccountManager.createInstance(servletContext);
    GateAccount a = manager.getAccountFromSubID(imapUserID);
    if(a != null) return true;
    else          return false;
  }
  
  
  public boolean storeLDAP() throws ServletException, NamingException, IOException {
    // SMTP and IMAP hosts come from the user's own domain plus fixed ports, such as
    // "mail.example:25" and "mail.example:143".
    GateAccount gAccount = new GateAccount(
      imapUserID, 
      imapUserID,
      mailAddress,
      new InetHost(domain+":25"),
      new InetHost(domain+":143"),
      "customer.example", 
      imapUserID,
      imapUserID,
      "",
      1,
      null,
      0,
      mailAddress,
      0);

    XGateConfig prop = XGateConfig.getInstanse(servletContext);
    
    gAccount.setLdapEntryRDN(prop);
    gAccount.setLanguage(Language.Japanese);

    Logger.debug(gAccount.toString());
    System.out.println(gAccount.toStrings());

    GateAccountManager manager = GateAccountManager.createInstance(servletContext);
    GateAccount oAccount = manager.getAccountFromSubID(gAccount.getSubID());
    // Any account with the same sub ID is deleted first; if creating the new one fails, the old
    // one is created again so the entry is not lost.
    if(oAccount != null) {
      manager.deleteAccount(oAccount);
    }
    boolean isOK = manager.createAccount(gAccount);
    if(!isOK && oAccount != null) manager.createAccount(oAccount);
    return isOK;  
  }
  
}
