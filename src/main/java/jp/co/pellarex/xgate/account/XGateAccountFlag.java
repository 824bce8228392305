/*
 * Holds an account's option bits in one int and defines the bit constants, each a distinct power
 * of two so they combine with OR. Bits 0x20 through 0x200 name the mail server type, the set
 * ImportConfig.getMailServerType chooses from. set, clear and get take a mask, so a combined mask
 * changes or tests several bits at once.
 */
package jp.co.pellarex.xgate.account;

public class XGateAccountFlag {
   final public static int FLAG_LIST_NEW = 1;
   final public static int FLAG_SEND_BCC = 2;
   final public static int FLAG_FILTER = 4;
   final public static int FLAG_LINKAND = 8;
   public final static int FLAG_NOTIFY_NEW_MESSAGE = 0x10;

   public final static int FLAG_POP		= 0x20;
   public final static int FLAG_APOP		= 0x40;
   public final static int FLAG_GENERIC_IMAP = 0x80;
   public final static int FLAG_COURIER_IMAP = 0x100;
   public final static int FLAG_MIRA_IMAP = 0x200;

   public final static int FLAG_STORE_OUTBOX = 0x400;

   public final static int FLAG_DELETE_IMMEDIATELY = 0x800;

	 public final static int FLAG_USE_SPAM_FILTER = 0x1000;
// LDAP addressbook switch
   public final static int FLAG_NEW_STYLE_LDAP_PRIVATE_ADDRESSBOOK = 0x2000;
	 
   final private static int FLAG_SELECTED_IMAP = FLAG_GENERIC_IMAP |
												 FLAG_COURIER_IMAP | 
												 FLAG_MIRA_IMAP;

   static public boolean isIMAP(int intValue) {
	  if ((intValue & FLAG_SELECTED_IMAP) == 0) return true;
	  return false;
   }

   private int value = 0;

  public XGateAccountFlag() {
  }

  public XGateAccountFlag(int value) {
	this.value = value;
  }

  public int intValue() {
	return value;
  }

  /**
   * bitIndex is a mask, not a position: set(FLAG_POP | FLAG_APOP, false) clears both bits and
   * leaves the rest.
   */
  public void set(int bitIndex, boolean value) {
	if (value)
	  this.value |= bitIndex;
	else{
	  this.value &= ~bitIndex;
	}
  }

  public void clear(int bitIndex)
  {
	  value &= ~bitIndex;
  }
  
  public void set(int bitIndex) {
	  value |= bitIndex;
  }
  
  public boolean get(int bitIndex) {
	// True when any bit of the mask is set: with value 3, get(FLAG_SEND_BCC) computes 3 & 2 = 2,
	// so true, while get(FLAG_FILTER) computes 0, so false.
	if ((value & bitIndex) >0) return true;
	else return false;
  }
}
