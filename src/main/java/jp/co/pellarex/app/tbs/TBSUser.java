/*
 * Holds one user's IDs, inner mail address, IMAP credentials and server, keycode, notify flag and
 * cellular type. The full constructor takes imapID and uid from the first '@'-separated token of
 * the inner mail address and uses it as subid when none is given. equals and hashCode use the same
 * seven fields, so equal users hash alike. fullName, titleMax, imapID and cellularType do not
 * affect equality.
 */
package jp.co.pellarex.app.tbs;

import java.util.StringTokenizer;

public class TBSUser {
  public TBSUser() {
    isSendNotifyMessage = false;
  }
  
  public boolean equals(Object obj) {
    if(!(obj instanceof TBSUser)) return false;
    TBSUser tbs = (TBSUser)obj;
    if(!uid.equals(tbs.uid))
      return false;
    
    if(!subid.equals(tbs.subid))
      return false;
    
    if(!innerMailAddress.equals(tbs.innerMailAddress))
      return false;
    
    if(isSendNotifyMessage != tbs.isSendNotifyMessage)
      return false;
    
    if(!imapPassword.equals(tbs.imapPassword))
      return false;

    if(!keycode.equals(tbs.keycode))
      return false;

    if(!imapServer.equals(tbs.imapServer))
      return false;

    return true;
  }

  public int hashCode()
  {
    // Folds each field in with the 17/37 scheme, in the same order as equals checks them.
    int result = 17;
    result = 37 * result + uid.hashCode();
    result = 37 * result + subid.hashCode();
    result = 37 * result + innerMailAddress.hashCode();
    result = 37 * result + (isSendNotifyMessage ? 1 : 0);
    result = 37 * result + imapPassword.hashCode();
    result = 37 * result + keycode.hashCode();
    result = 37 * result + imapServer.hashCode();
    return result;
  }


  public TBSUser(int cellular, String subidi, String name, String inmail, String imapaddress, String password, String keycodei, String maxtitle, boolean notify) throws CreateUserException {
    cellularType = cellular;
    subid = subidi;
    innerMailAddress = inmail;
    isSendNotifyMessage = notify;
    imapPassword = password;
    keycode = keycodei;
    imapServer = imapaddress;
    fullName = name;
    titleMax = maxtitle;
   StringTokenizer st = new StringTokenizer(inmail, "@");
   if( st.hasMoreTokens()){
      imapID = st.nextToken();
      // A null or empty subid falls back to the mail ID, and uid is always set to that same ID
      // here.
      if(subid == null || subid.length() == 0) subid = imapID;
      uid = imapID;
    }else {
      throw new CreateUserException();
    }
   
  }
  
  public String toString(){
    return "userID=" + uid +
           ",subid=" + subid +
           ",innerMailAddress=" + innerMailAddress + 
           ",imapid=" + getImapID() +
           ",password=" + getImapPassword() +
           ",isSendNotifyMessage=" + isSendNotifyMessage;
  }

  public String getSubid() { return subid; }
  public String getUid() { return uid; }
  public void setSubid(String id) { subid = id; }
  public void setUid(String id) { uid = id; }
  
  /**
   * Trims the number, then deletes every ')', '(' and '-' one at a time; "(03) 1234-5678" becomes
   * "03 12345678", and the inner space is kept.
   */
  public static String regularizePhonenumber(String number) {
    number = number.trim();
    char[] removeChars = {')', '(', '-'};
    for(int i=0; i<removeChars.length; i++) {
      for (;;) {
        int pos = number.indexOf(removeChars[i]);
        if (pos == -1) break;
        number = new StringBuffer(number).deleteCharAt(pos).toString();
      }
    }
    return number;
  }
  
  public String getInnerMailAddress() { return innerMailAddress; }
  public void setInnerMailAddress(String address) { innerMailAddress = address; }
  
  public int getCellularType() { return cellularType; }
  public void setCellularType(int type) { cellularType = type; }
  
  public boolean isSendNotifyMessage() { return isSendNotifyMessage; }
  public void setIsSendNotifyMessage(boolean bool) { isSendNotifyMessage = bool; }
  
  /**
   * imapID has no setter and changes only through the full constructor.
   */
  public String getImapID () {
    return imapID;
  }
  
  public String getImapPassword() { return imapPassword; }
  public void setImapPassword(String i) { imapPassword = i; }
  
  public String getFullName() { return fullName; }
  public void setFullName(String i) { fullName = i; }
  
  public String getImapServer() {return imapServer; }
  
  public String getKeycode() { return keycode; }
  public String getTitleMax() { return titleMax; }

  private String uid;
  private String imapID;
  private String subid;
  private String innerMailAddress;  
  private String imapPassword;
  private String keycode;
  boolean isSendNotifyMessage;
  private String imapServer;
  private String fullName;
  private String titleMax;

  public static final int EZWEB = 0;
  public static final int IMODE = 1;
  public static final int JSKY = 2;
  int cellularType;
}
