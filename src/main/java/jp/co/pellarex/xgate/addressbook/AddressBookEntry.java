package jp.co.pellarex.xgate.addressbook;

import javax.naming.directory.Attributes;

import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.net.ldap.AttributeTable;
import jp.co.pellarex.util.Text;

/** アドレス帳内の1つのエントリを示すクラス */
public class AddressBookEntry {
  /** ID */
  private String _id = null;
  /** ニックネーム */
  private String _nickName = null;
  /** メールアドレス */
  private String _mailAddress = null;
  /** 表示 */
  private boolean _isShow;
  /** 住所 */
  private String _address = null;
  /** 電話番号 */
  private String _phone = null;
  /** ニックネームのふりがな */
  private String _kana = null;
  /** セパレータ文字 */
  public static final String SEPARATER = ",;，；";

  /**
   * コンストラクタ
   */
  public AddressBookEntry() {
    // Every constructor starts an entry as visible.
    _isShow = true;
  }
  
  /**
   * コンストラクタ
   * 
   * @param address
   *          MailAddress
   */
  public AddressBookEntry(MailAddress address) {
    _isShow = true;
    setNickName(address.getNickname());
    setMailAddress(address.getAddress());
    // An empty nickname falls back to the bare mail address, so the entry always has a display
    // name.
    if (Text.isEmpty(getNickName())) {
      // ニックネームが空ならメールアドレスを設定
      setNickName(address.getAddress());
    }
  }  
  
  /** 更新フラグ */
  private boolean _isModify = false;
  /** 言語フラグ */
  private boolean _isOldLang_ja = false;
  /** 組織名 */
  private String _organization = null;
  
  public static final String INS_ADDRESS_SELECT = "address_select";
  
  /**
   * 組織名を取得
   * @return String
   */
  public String getOrganizationUnit() { 
  	// Returns "" instead of null, so callers can print or compare it without a null check.
  	if(_organization==null) return ""; 
  	return _organization;  	
  }
    
  
  /**
   * コンストラクタ
   * 
   * @param id
   *          String
   * @param nickName
   *          String
   * @param mailAddress
   *          String
   * @param organizationUnit
   *          String
   * @param kana
   *          String
   */
  public AddressBookEntry(String id, String nickName, String mailAddress, String organizationUnit, String kana) {
    _isShow = true;
    _id = id;
    _nickName = nickName;
    _mailAddress = mailAddress;
    // Entries built from caller values start as modified. Entries read from LDAP start unmodified.
    _isModify = true;
    _organization = organizationUnit;
    // A missing kana is stored as "". setKana and the LDAP constructor can still leave it null.
    _kana = Text.isEmpty(kana) ? "" : kana;
  }

  /**
   * コンストラクタ
   * 
   * @param id
   *          String
   * @param nickName
   *          String
   * @param mailAddress
   *          String
   * @param address
   *          String
   * @param phone
   *          String
   * @param kana
   *          String
   */
  public AddressBookEntry(String id, String nickName, String mailAddress, String address, String phone, String kana) {
    _isShow = true;
    _id = id;
    _nickName = nickName;
    _mailAddress = mailAddress;
    _address = address;
    _phone = phone;
    _kana = Text.isEmpty(kana) ? "" : kana;
    _isModify = true;
  }

  /**
   * コンストラクタ
   * 
   * @param id
   *          AddressID
   * @param attrs
   *          Attributes
   * @param table
   *          AttributeTable
   */

  public AddressBookEntry(String id, Attributes attrs, AttributeTable table) {
    _isShow = true;
    _id = getAttribute(attrs, table.get("orangeAddressId"));
    _nickName = getAttribute(attrs, table.get("orangeNickname"));
    _mailAddress = getAttribute(attrs, table.get("orangeMailAddress"));
    _address =  getAttribute(attrs, table.get("orangePostalAddress"));
    _phone =  getAttribute(attrs, table.get("orangeTelephoneNumber"));
    _kana =  getAttribute(attrs, table.get("orangeKana"));
    // The values match what is stored in the directory, so the entry starts unmodified.
    _isModify = false;
  }

  /**
   * 属性の値を取得.
   * 
   * @param attrs
   *          Attributes
   * @param key
   *          String
   * @return String
   */
  private String getAttribute(Attributes attrs, String key) {
    // A missing attribute, a non-String value or a naming error all give null rather than an
    // exception, so the field just stays null.
    try {
      String attr = (String) attrs.get(key).get();
      return attr;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * IDを取得
   * 
   * @return String
   */
  public String getId() {
    return _id;
  }

  /**
   * ID番号(int)を取得
   * 
   * @return int
   */
  public int getID() {
    // A null or empty ID gives -1. A non-numeric ID throws NumberFormatException.
    if (_id != null && !_id.equals("")) {
      return Integer.parseInt(_id);
    }
    return -1;

  }

  /**
   * ニックネームを取得
   * 
   * @return String
   */
  public String getNickName() {
  	// The nickname, mail address, organization and address getters never return null. Phone and
  	// kana can.
  	if(_nickName==null) return "";
    return _nickName;
  }

  /**
   * メールアドレスを取得
   * 
   * @return String
   */
  public String getMailAddress() {
  	if(_mailAddress==null) return "";
    return _mailAddress;
  }

  /**
   * 住所を取得
   * 
   * @return String
   */
  public String getAddress() {
  	if(_address==null) return "";
    
    return _address;
  }
  
  /**
   * 電話番号を取得
   * 
   * @return String
   */
  public String getPhone() {
    // Unlike getAddress, this can return null.
    return _phone;
  }

  /**
   * 振り仮名を取得
   * 
   * @return String
   */
  public String getKana() {
    return _kana;
  }
  
  public void setId(String id) {
    _id = id;
  }
  /**
   * ニックネームをセットする.
   * 
   * @param nickName
   *          String
   */
  public void setNickName(String nickName) {
    _nickName = nickName;
  }

  /**
   * メールアドレスをセットする.
   * 
   * @param mailaddress
   *          String
   */
  public void setMailAddress(String mailaddress) {
    _mailAddress = mailaddress;
  }

  /**
   * 住所をセットする.
   * 
   * @param address
   *          String
   */
  public void setAddress(String address) {
    _address = address;
  }
  
  /**
   * 電話番号をセットする.
   * 
   * @param phone
   *          String
   */
  public void setPhone(String phone) {
    _phone = phone;
  }
  
  /**
   * 振り仮名をセットする.
   * 
   * @param kana
   *          String
   */
  public void setKana(String kana) {
    _kana = kana;
  }
  
  /**
   * 住所の有無
   * 
   * @return 住所がある場合はtrue
   */
  public boolean hasAddress() {
  	return !Text.isEmpty( _address );
  }
  
  /**
   * 振り仮名の有無
   * 
   * @return 振り仮名がある場合はtrue
   */
  public boolean hasKana() {
  	return !Text.isEmpty( _kana ); 
  }
 
  /**
   * 電話番号の有無
   * 
   * @return 電話番号がある場合はtrue
   */
  public boolean hasPhone() {
  	return !Text.isEmpty( _phone );
  }
  
  
  /**
   * @return 表示ならtrue
   */
  public boolean isShow() {
    return _isShow;
  }

  /**
   * @param value
   *          boolean
   */
  public void setShow(boolean value) {
    _isShow = value;
  }
  
  /**
   * 宛先のメールアドレス文字列を取得する.
   * 
   * @return 文字列
   */
  public String getSendTo() {
    // The stored value may hold several addresses. One gives the quoted nickname form. Several are
    // joined with commas in their own form, without the nickname. None gives "".
    MailAddress as[] = MimeHeader.splitMailAddresses(_mailAddress);
    if (as.length == 1)
      return getSendTo(_nickName, _mailAddress);
    if (as.length > 1) {
      StringBuffer buf = new StringBuffer();
      for (int n = 0; n < as.length; n++) {
        if (n > 0)
          buf.append(",");
        buf.append(as[n].toString());
      }
      return buf.toString();
    }
    return "";
  }

  /**
   * 宛先の文字列を取得
   * 
   * @param nickName
   *          String
   * @param mailAddress
   *          String
   * @return String
   */
  public static String getSendTo(String nickName, String mailAddress) {
    // The nickname is put in quotes and the address in angle brackets, e.g. ("x", "y") gives
    // "x"<y>.
    return new StringBuffer("\"").append(nickName).append("\"")
        .append("<").append(mailAddress).append(">").toString();

  }
  
  /**
   * アドレスセパレータをエスケープする
   * 
   * @param text
   *          String
   * @return String
   */
  public static  String escapeSeparater(String text) {
    // null is returned unchanged.
    if (text != null) {
      // セパレータ文字のいずれかを含む場合は引用符で囲む
      for (int i = 0; i < SEPARATER.length(); i++) {
        // Checks the half-width and full-width comma and semicolon. The first match wraps the
        // whole text, e.g. a;b becomes "a;b".
        if (text.indexOf(SEPARATER.charAt(i)) != -1) {
          return new StringBuffer("\"").append(text).append("\"").toString();
        }
      }
    }
    return text;
  }

  /**
   * 更新状態を取得する.
   * @return boolean
   */
  public boolean isModify() {
    return _isModify;
  }

  /**
   * 更新状態をセットする.
   * 
   * @param value
   *          boolean
   */
  public void setModifyFlag(boolean value) {
    _isModify = value;
  }

  /**
   * 日本語のニックネームかどうかのフラグを取得する.
   * 
   * @return boolean 日本語の場合はtrue
   */
  public boolean isOldNickName_Ja() {
    return _isOldLang_ja;
  }

  /**
   * ニックネームの言語をセットする.
   * 
   * @param value
   *          boolean 日本語の場合はtrue
   */
  public void setLang_ja(boolean value) {
    _isOldLang_ja = value;
  }

  /**
   * CSV形式の値を取得する
   * @return String
   */
  public String toCSVString() {
  	// Always five fields in the order nickname, kana, mail address, address, phone, each followed
  	// by a comma. Only the nickname and address are quoted when they contain a comma. _nickName
  	// must not be null here.
  	String comma = ",";
  	
  	StringBuffer buf = new StringBuffer();
  	
    //ニックネーム
    if (_nickName.indexOf(comma) != -1) {
      // E.g. nickname "a,b" with only mail m gives "a,b",,m,,, with the quotes included.
      buf.append( new StringBuffer( "\"" ).append( _nickName ).append( "\"" ).toString() );
    } else {
      buf.append( _nickName );
    }		
		buf.append( comma );
		
		//ふりがな
		if( hasKana() ){
		  buf.append( _kana );
		}
		buf.append( comma );		
		
		//メールアドレス
	  buf.append( _mailAddress + comma );
	  
	  //アドレス
	  if( hasAddress() ) {
	    
	    if (_address.indexOf( comma ) != -1) {
	      buf.append( new StringBuffer( "\"" ).append( _address ).append( "\"" ).toString() );
	    } else {
	      buf.append( _address );
	    }	    
	  }
	  buf.append( comma );		
		  
	  //電話番号
	  if( hasPhone() ) {
	    buf.append( _phone );
	  }
	  buf.append( comma );	  
	  	  
	  return buf.toString();	  
  }

  /** チェックフラグ */
  private boolean _isChecked = false;

  /**
   * チェックフラグを示す. 
   * 
   * @return boolean 選択した場合はtrue
   */
  public boolean isChecked() {
    return _isChecked;
  }

  /**
   * チェックフラグをセットする.
   * 
   * @param value
   *          boolean
   */
  public void setChecked(boolean value) {
    _isChecked = value;
  }

}
