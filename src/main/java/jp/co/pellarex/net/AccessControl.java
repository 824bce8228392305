package jp.co.pellarex.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * AccessControl class.
 */
//権限設定
//ip形式
//     ドット区切りのip→完全一致
//     ドットで終わるip→前方一致
//     ドットで始まるip→後方一致
//     "/"でつながったip→ネットワーク/サブネットマスク

class AccessControl {
  /**
   * constructer.
   * @param line from access control file
   */
  public AccessControl( String line ) {
    parseLine( line );
  }

  /**
   * Parse input line Principal:HostAdress----→1つのホストグループＳＥＴ
   * パースだけしてあとは外で。
   * @param line to be parsed
   */
  private void parseLine( String line ) {

    // Text before the first colon is the user name, which AccessControlList reads; only the part
    // after it holds host items. A line without a colon gives no items.
    int pos = line.indexOf( ":" );
    if ( pos == -1 ) return;

    line = line.substring( pos + 1 );
    line = line.trim();

    //ハイフンはまだパースしない
    StringTokenizer st = new StringTokenizer( line, " ," );
    while ( st.hasMoreTokens() ) {
      String item = st.nextToken();
      _items.addElement( item );
    }
  }

  /**
   * Compare inputed address
   * @param address compared address
   * @return compare result
   * @exception UnknownHostException Unknown Host
   * @exception ACLBadFormatException Format is bad.
   */
  public boolean isAllow( InetAddress address ) throws UnknownHostException, ACLBadFormatException {

    // Items are ORed: the first match allows. An empty list denies every address.
    for ( int n = 0; n < _items.size(); n++ ) {
      if ( isAllow( (String)_items.elementAt( n ), address ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compare inputed address
   * @param item compared netmask
   * @param addr to be compared
   * @return is Allow
   * @exception UnknownHostException Unknown Host
   * @exception ACLBadFormatException Format is bad.
   */
  private boolean isAllow( String item, InetAddress addr ) throws UnknownHostException, ACLBadFormatException {

    String address = addr.getHostAddress();

    int pos = item.indexOf( "/" );
    if ( pos == -1 ) {
      item = item.trim();

      // Leading-dot and trailing-dot forms compare the dotted address text, e.g. "192.168."
      // matches 192.168.1.2. "192.168.1" without the dot falls to the exact branch.
      if ( item.startsWith( "." ) ) {
        if ( address.endsWith( item ) ) {
          return true;
        }
      }
      else if ( item.endsWith( "." ) ) {
        if ( address.startsWith( item ) ) {
          return true;
        }
      }
      else {
        // Exact items may be host names, resolved on every check; resolution can throw
        // UnknownHostException.
        if ( address.equals( InetAddress.getByName( item ).getHostAddress() ) ) {
          return true;
        }
      }
    }
    else {
      String net = item.substring( 0, pos ).trim();
      String mask = item.substring( pos + 1 ).trim();

      //inputed address and netmask AND
      //Is it equal "net" ?
      if ( ( getInetAddressValue( mask ) & getInetAddressValue( address ) ) == getInetAddressValue( net ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * InetAddress 文字列の値取得
   * @param addr ドット区切りのアドレス文字列
   * @return value
   * @exception ACLBadFormatException Format is bad.
   */
  private long getInetAddressValue( String addr ) throws ACLBadFormatException {

    StringTokenizer st = new StringTokenizer( addr, "." );
    if ( st.countTokens() != 4 ) {
      throw new ACLBadFormatException( "ACL bad format=" + addr );
    }

    long value = 0;
    value += Long.valueOf( st.nextToken() ).longValue() << 24;
    value += Long.valueOf( st.nextToken() ).longValue() << 16;
    value += Long.valueOf( st.nextToken() ).longValue() << 8;
    value += Long.valueOf( st.nextToken() ).longValue();

    return value;

  }

  /**
   * toString
   * @return control address
   */
  public String toString() {

    StringBuffer sb = new StringBuffer();
    for ( int n = 0; n < _items.size(); n++ ) {
      if ( sb.length() > 0 ) sb.append( "," );
      sb.append( (String)_items.elementAt( n ) );
    }

    // Gives null, not "", when there are no items.
    return ( sb.length() > 0 ) ? sb.toString() : null;
  }

  private Vector _items = new Vector();
}
