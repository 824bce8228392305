package jp.co.pellarex.net;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/**
 * AccessControlList class.
 */
public class AccessControlList {
  private Hashtable _accessControls = new Hashtable();

  /**
   * constructer.
   */
  public AccessControlList() {
  }

  /**
   * constructer.
   * @param filename AccessControl filename
   * @exception IOException  File in/open error
   */
  public AccessControlList( String filename ) throws IOException {
    // FileReader decodes with the platform default charset.
    readAccessControlList( filename );
  }

  /**
   * <p>read access control list file.</p>
   * @param filename      read access control file
   * @exception IOException File open error.
   */
  public void readAccessControlList( String filename ) throws IOException {
    Reader reader = new FileReader( filename );
    readAccessControlList( reader );
  }

  /**
   * <p>read access control list file.</p>
   * @param in      read access control file.
   * @exception IOException read error.
   */
  public void readAccessControlList( Reader in ) throws IOException {
    //クリア処理
    _accessControls = new Hashtable();

    // Each read replaces the whole table, so reloading drops names absent from the new input.
    BufferedReader reader = new BufferedReader( in );
    String line;
    while ( ( line = reader.readLine() ) != null ) {
      line = line.trim();
      
      //コメント行、空行は飛ばす
      if ( line.startsWith( "#" ) ) continue;
      if ( line.length() == 0 ) continue;
      
      StringTokenizer st = new StringTokenizer( line, ":" );
      if ( st.countTokens() < 1 ) continue;

      // Names are stored lowercased, but isAllow, getControlData and hasName look up the name as
      // given, so callers must pass it in lowercase.
      String name = st.nextToken().trim();

      //ユーザ名を小文字にそろえる
      name = name.toLowerCase();

      AccessControl ac = new AccessControl( line );

      // A later line for the same name replaces the earlier one.
      _accessControls.put( name, ac );
    }
  }

  /**
   * check host access control.
   * @param name     user name
   * @param address  host address
   * @return is allow address
   * @exception UnknownHostException error occur in resolving host name 
   * @exception ACLBadFormatException acl format error
   */
  public boolean isAllow( String name, String address ) throws UnknownHostException, ACLBadFormatException {
    // The address may be a host name. Resolving it can throw UnknownHostException.
    return isAllow( name, InetAddress.getByName( address ) );
  }

  /**
   * check host access control.
   * @param name     user name
   * @param address  destination host address
   * @return is allow address
   * @exception UnknownHostException error occur in resolving host name 
   * @exception ACLBadFormatException acl format error
   */
  public boolean isAllow( String name, InetAddress address ) throws UnknownHostException, ACLBadFormatException {
    //設定が無ければ全部許可する
    if ( ! _accessControls.containsKey( name ) ) return true;

    // A name with no entry is allowed from any address. A listed name with no host items is denied
    // from every address.
    return ( (AccessControl)_accessControls.get( name ) ).isAllow( address );
  }

  /**
   * get control data string.
   * @param name   user name
   * @return ACL data(list of netmask)
   */
  public String getControlData( String name ) {
    if ( ! _accessControls.containsKey( name ) ) return null;

    return ( (AccessControl)_accessControls.get( name ) ).toString();
  }

  /**
   * <p>get is enable.</p>
   * @param name     user name
   * @return is enable
   */
  public boolean isEnable( String name ) {
    // Unknown names count as enabled. A listed name whose entry has no items gets null from
    // getControlData and counts as disabled.
    if ( ! _accessControls.containsKey( name ) ) return true;

    String value = getControlData( name );
    Logger.debug( "*********value=" + value + "." );
    return ( Text.isEmpty( value ) ) ? false : true;
  }

  /**
   * アクセスコントロールリストにユーザ情報があるか?
   * @param name     ユーザ名
   * @return アクセスコントロールリストにあれば true 
   */
  public boolean hasName( String name ) {
    return _accessControls.containsKey( name );
  }

  /**
   * Start Test
   * @param args Input Parameter
   */
  public static void main( String[] args ) {
    try {
      // Manual check: reads a fixed path and prints allow or deny for sample addresses. Errors are
      // swallowed.
      Reader reader = new FileReader( "c:\\temp\\acl.txt" );

      AccessControlList acl = new AccessControlList();
      acl.readAccessControlList( reader );

      String[] addrs = { "131.155.73.255",
                         "131.155.72.100",
                         "131.156.72.100",
                         "192.168.10.10" };
      for ( int n = 0; n < addrs.length; n++ ) {
        try {
          if ( acl.isAllow( "admin", addrs[n] ) ) {
            System.out.println( addrs[n] + ":allow" );
          }
          else {
            System.out.println( addrs[n] + ":deny" );
          }
        }
        catch ( Exception e ) {
        }
      }
    }
    catch ( Exception e ) {
    }
  }

}
