/*
 * Holds on/off flags for six optional services in one boolean array indexed by the OPTION_
 * constants. The flags start false and are filled from configuration keys by init; enableOption
 * and disableOption can change them afterwards. The isEnable methods only read them.
 */
package jp.co.pellarex.xgate;

import javax.servlet.ServletContext;

/***
 *
 * 各種オプションの管理クラスです。
 * 
 */
public class OptionManager {
  private static final int OPTION_LDAP = 0;
  private static final int OPTION_RADIUS = 1;
  private static final int OPTION_JAVACAT = 2;
  private static final int OPTION_RECENT = 3;
  private static final int OPTION_ADDRESS = 4;
  private static final int OPTION_GROUP = 5;

  /**
   * Indexed by the OPTION_ constants 0 to 5; its length must match their count.
   */
  private boolean[] _enableServices = new boolean[6];

  /***
   * OptionManagerインスタンスを作成します。
   */
  public OptionManager() {
    for (int n = 0; n < _enableServices.length; n++) {
      _enableServices[n] = false;
    }
  }

  /***
   * OptionManagerインスタンスを作成し、設定値を読み込みます。
   * 
   * @param properties setting を持つ Properties
   */
  public OptionManager(XGateConfig properties) {
    for (int n = 0; n < _enableServices.length; n++) {
      _enableServices[n] = false;
    }
    init(properties);
  }

  /***
   * OptionManagerインスタンスの作成メソッドです。
   * 
   * @return OptionManagerインスタンス
   */
  public static OptionManager createInstance(XGateConfig conf) {
    return new OptionManager(conf);
  }

  public static OptionManager createInstance(ServletContext ctx) {
    // Reads the configuration held for the servlet context through XGateConfig.getInstanse.
    XGateConfig conf = XGateConfig.getInstanse(ctx);
    return new OptionManager(conf);
  }

  /***
   * propertiesからオプションごとの有効無効を読み込みます。
   */
  public void init(XGateConfig properties) {

    // Pairs each flag index with its configuration key. The entries need not follow index order,
    // because each entry writes only its own slot.
    class OptionTable {
      public int index;
      public String name;

      public OptionTable(int index, String name) {
        this.index = index;
        this.name = name;
      }
    }
    OptionTable[] table =
     {
       new OptionTable(OPTION_LDAP, "option_ldap_use"),
       new OptionTable(OPTION_RADIUS, "option_radius_use"),
       new OptionTable(OPTION_JAVACAT, "option_javacat_use"),
       new OptionTable(OPTION_ADDRESS, "option_address_use"),
       new OptionTable(OPTION_RECENT, "option_recentmail_use"),
       new OptionTable(OPTION_GROUP, "option_group_use")
     };

    for (int n = 0; n < table.length; n++) {
      // getBoolean is given false as the default, so an absent key leaves the option off.
      _enableServices[table[n].index] = properties.getBoolean(table[n].name, false);
    }
  }

  /***
   * オプションを有効にします。
   * 
   * @param option 有効にするオプション
   */
  public void enableOption(int option) {
    // The argument is a raw array index; values outside 0 to 5 throw
    // ArrayIndexOutOfBoundsException.
    _enableServices[option] = true;
  }

  /***
   * オプションを無効にします。
   * 
   * @param option 無効にするオプション
   */
  public void disableOption(int option) {
    _enableServices[option] = false;
  }

  /***
   * LDAPが有効かどうか判断します。
   * 
   * @return LDAPが有効なら true そうでなければ false
   */
  public boolean isEnableLDAPOption() {
    return _enableServices[OPTION_LDAP];
  }

  /***
   * OTPが有効かどうか判断します。
   * 
   * @return OTPが有効なら true そうでなければ false
   */
  public boolean isEnableOTPOption() {
    // The OTP check reads the RADIUS flag.
    return _enableServices[OPTION_RADIUS];
  }

  /***
   * Javacatの変換が有効かどうか判断します。
   * 
   * @return Javacatの変換が有効なら true そうでなければ false
   */
  public boolean isEnableJavacatOption() {
    return _enableServices[OPTION_JAVACAT];
  }

  /***
   * 受信通知が有効かどうか判断します。
   * 
   * @return 受信通知が有効なら true
   */
  public boolean isEnableNotificationOption() {
    // Notification reads the recent-mail flag, loaded from the option_recentmail_use key.
    return _enableServices[OPTION_RECENT];
  }

  /***
   * 公開アドレス帳が有効かどうか判断します。
   * 
   * @return 公開アドレス帳が有効なら true
   */
  public boolean isEnablePublicAddressbookOption() {
    return _enableServices[OPTION_ADDRESS];
  }

  /***
   * Group-Wareが有効かどうか判断します。
   * 
   * @return Group-Wareが有効なら true
   */
  public boolean isEnableGroupOption() {
    return _enableServices[OPTION_GROUP];
  }
}
