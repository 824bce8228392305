/*
 * Value pair of a mailbox name and its alias, equal only when both strings match. Both
 * constructors leave the fields non-null, so equals can call equals on them without a null check.
 */
package jp.co.pellarex.xgate.account;

public class MailboxAlias {
  private String mailboxName = "";
  private String aliasName = "";

  public MailboxAlias() {

  }
  public MailboxAlias(String mailboxName, String aliasName) {
    if(mailboxName == null) throw new NullPointerException();
    if(aliasName == null) throw new NullPointerException();
    this.mailboxName = mailboxName;
    this.aliasName = aliasName;
  }
  public boolean equals(Object obj) {
    if(!(obj instanceof MailboxAlias)) return(false);
    MailboxAlias x = (MailboxAlias)obj;
    if(!mailboxName.equals(x.mailboxName)) return(false);
    if(!aliasName.equals(x.aliasName)) return(false);

    return(true);
  }

  /**
   * Hashes the concatenation, so ("ab","c") and ("a","bc") collide but stay unequal; equal pairs
   * always get equal hashes, keeping hash-based collections consistent.
   */
  public int hashCode() {
    String s = mailboxName + aliasName;
    return s.hashCode();
  }

  public String getAliasName() {
    return aliasName;
  }

  public String getMailboxName() {
    return mailboxName;
  }
}
