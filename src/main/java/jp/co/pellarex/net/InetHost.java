/*
 * Holds a host name and a port number, from separate values or from one "host:port" string.
 * toString gives the same form back, leaving the port out when it is 0 or below.
 */
package jp.co.pellarex.net;

/**
 *  ホスト名・ポート番号
 */
public class InetHost {
	
    //ホスト名
    private String _hostName;

    //ポート番号
    private int    _port;
    
    /**
     * コンストラクタ
     */
    public InetHost(String hostName, int port) {
    	_hostName = hostName;
    	// Null is stored as an empty string, so getHostName does not return null for hosts built
    	// here.
    	if(_hostName == null) {
    		_hostName = "";
    	}
    	_port   = port;
	}

    /**
     * コンストラクタ
     */
    public InetHost(String name) {
	// Splits at the first colon: "mail.example:110" gives host mail.example and port 110;
	// "mail.example:abc" gives port 0; a name with no colon keeps the default port 0.
	int index = name.indexOf(":");
	if(index == -1) {
	    _hostName = name;
	} else {
	    _hostName = name.substring(0, index);
	    try {
		_port = Integer.parseInt(name.substring(index + 1));
	    } catch(NumberFormatException e) {
		_port = 0;
	    }
	}
    }
    
    /**
     * コンストラクタ
     */
    public InetHost() {
      _hostName = "";
    	_port = 0;
	}

    /**
     * 初期化
     * @param host
     */
    public void init(InetHost host) {
      // Copies both fields from the other host; later changes to either object do not affect the
      // other.
      _hostName = host._hostName;
      _port   = host._port;
	}
	
    /**
     * ホスト名返し
     */
    public String hostname() {
    	return _hostName;
    }
    
    /**
     * ホスト名を設定
     * @param hostName ホスト名
     */
    public void setHostName ( String hostName ) {
      if (hostName == null) {
      	_hostName = "";
      	return;
      }
      _hostName = hostName;
    }

    /**
     * ホスト名を返す。
     * @return ホスト名
     */
    public String getHostName() {
    	return _hostName;
    }

    /**
     * ポート番号を設定
     */
    public void setPort( int port ) {
      _port = port;      
    }

    /**
     * ポート番号を返す。
     */
    public int getPort() {
      return _port;
    }
  
    /**
     * to String 文字列に
     */
    public String toString() {
    	if ( getPort() > 0 ) {
    		return getHostName() + ":" + getPort();
  		}
  		else {
  			return getHostName();
  		}
    }
  
}
