package jp.co.pellarex.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import jp.co.pellarex.util.HexEncoder;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.MD5;
import jp.co.pellarex.util.Text;

/**
 * APOP protocol class.
 */
public class Apop extends Pop {
  /**
   * constructer.
   */
  public Apop() {
    super();
  }

  /**
   * Connect to host
   * @param host connected host
   * @param port connected port
   * @exception IOException File in/out error
   * @exception PopException POP service error
   */
  public void connect( String host, int port ) throws IOException, PopException {
    //ソケット生成
    _socket = new Socket( host, port );
    _in     = new BufferedInputStream(  _socket.getInputStream() );
    _out    = new BufferedOutputStream( _socket.getOutputStream() );

    //Hello → ここにタイムスタンプが入ってる <1234.5678@mail.example> のような形式
    _timeStamp = getTimestamp( readResponse() );
    // login needs this timestamp, so connect must run first. A greeting without "<...>" leaves it
    // null.
    Logger.debug( "greeding:" + _timeStamp );

    _state = 1;
  }

  /**
   * <Number.Number.Number.Number@Domain> 等のUID取り出し
   * @param greeding サーバの挨拶文
   * @return <> included UID-version 
   */
  private String getTimestamp( String greeding ) {
    int iStart = greeding.indexOf( "<" );
    int iEnd   = greeding.indexOf( ">" );
    if ( iStart >= 0 && iEnd >= 0 ) {
      return greeding.substring( iStart, iEnd + 1 );
    }
    return null;
  }

  /**
   * login to e-post box
   * @param userName user name
   * @param password password
   * @exception IOException File in/out error
   * @exception PopException POP service error
   */
  public void login( String userName, String password ) throws IOException, PopException {

    //タイムスタンプがない場合 PLAIN のログインへ移行
    if ( Text.isEmpty( _timeStamp ) ) {
      super.login( userName, password );
      return;
    }

    //MD5ハッシュ計算
    MD5 md5 = new MD5();
    // Order matters: the digest covers the timestamp bytes, then the password bytes. 8859_1 maps
    // each char to one byte.
    md5.update( _timeStamp.getBytes( "8859_1" ) );
    md5.update( password.getBytes(   "8859_1" ) );
    _loginname = userName;
    // If execCommand throws, the exception propagates and _state stays unchanged.
    execCommand( "APOP " + userName + " " + HexEncoder.encodeBytes( md5.digest() ) );

    //現在、トランザクションの状態
    _state = 2;
  }

  private String _timeStamp;

  /**
   * Start Test
   * @param args Input Parameter
   */
  public static void main( String[] args ) {
    try {
      Apop pop = new Apop();
      // Manual test: host, user and password come from args, on port 110.
      pop.connect( args[0], 110 );
      pop.login( args[1], args[2] );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
