package jp.co.pellarex.app.nissho;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  ドメイングループ一行の設定を集めたクラス
 */
public class GroupEntry {
	private int _groupNumber = 0;				//ドメイングループ番号
	private String _domain = null;				//ドメイン名
	private int _flag = 0 ;						//権限のフラグ
	private String _mailServerUrl = null;		//メールサーバのURL
	private String _smtpServerUrl = null;		//SMTPサーバのURL
	private String _adminAddress = null;		//管理者のメールアドレス

	private String _mailProtocol = null;		//メールサーバのプロトコル
	private String _mailServer = null;			//メールサーバ
	/**
	 * -1 (and null for the strings) marks "not parsed yet" for the lazy getters below.
	 */
	private int _mailServerType = -1;			//メールサーバのタイプ
	private int _mailPort = -1;					// IMAP/POP のポート
	private String _smtpProtocol = null;		//SMTPサーバのプロトコル
	private String _smtpServer = null;			//SMTPサーバ
	private int _smtpPort = -1;					// SMTP ポート

	private Vector _adminAddresses = new Vector(); //管理者のメールアドレスの集合
	private int _cellFlag = 0;					//携帯電話のアドレス設定

	/**
	 * Same value as the literal 143 used for the imap defaults in parseMailServer.
	 */
	public static final int IMAP_DEFAULT_PORT = 143;		// IMAP のデフォルトのポート番号

	/**
	 * ドメイングループ設定番号を取得
	 * @return  ドメイングループ設定番号
	 */
	public int getGroupNumber() {
		return _groupNumber;
	}

	/**
	 * Returns the internal Vector itself, so changes by the caller change this entry.
	 */
	public Vector getAdminAddresses() {
		return _adminAddresses;
	}

	/**
	 * ドメイン名を取得
	 * @return  ドメイン名
	 */
	public String getDomain() {
		return _domain;
	}

	/**
	 * 権限のフラグを取得
	 * @return  フラグ
	 */
	public int getFlag() {
		return _flag;
	}

	/**
	 * メールサーバUrlの設定値を取得
	 * @return  設定値
	 */
	public String getMailServerUrl() {
		return _mailServerUrl;
	}

	/**
	 * SMTPサーバUrlの設定値を取得
	 * @return  設定値
	 */
	public String getSmtpServerUrl() {
		return _smtpServerUrl;
	}

	/**
	 * ドメイングループ設定番号を設定
	 * @param num  ドメイングループ設定番号
	 */
	public void setGroupNumber(int num) {
		_groupNumber = num;
	}

	/**
	 * 管理者のメールアドレスを追加
	 * @param addr  管理者のメールアドレス
	 */
	public void addAdminAddresses(String addr) {
		_adminAddresses.add(addr);
	}

	/**
	 * ドメイン名を設定
	 * @param domain  ドメイン名
	 */
	public void setDomain(String domain) {
		_domain = domain;
	}

	/**
	 * 権限のフラグを設定
	 * @param flag  フラグ
	 */
	public void setFlag(int flag) {
		_flag = flag;
	}

	/**
	 * メールサーバUrlの設定値を設定
	 * @param url  設定値
	 */
	public void setMailServerUrl(String url) {
		_mailServerUrl = url;
	}

	/**
	 * SMTPサーバUrlの設定値を設定
	 * @param url  設定値
	 */
	public void setSmtpServerUrl(String url) {
		_smtpServerUrl = url;
	}

	/**
	 * メールサーバのポート番号を取得
	 * @return  設定値
	 */
	public int getMailPort()
	throws AccountManagerException {
		// Parsing is lazy. One parseMailServer call fills protocol, server, port and type
		// together.
		if(_mailPort == -1) parseMailServer();
		return _mailPort;
	}

	/**
	 * プロトコルを取得
	 * @return  設定値
	 */
	public String getMailProtocol()
	throws AccountManagerException {
		if(_mailProtocol == null) parseMailServer();
		return _mailProtocol;
	}

	/**
	 * メールサーバを取得
	 * @return  設定値
	 */
	public String getMailServer()
	throws AccountManagerException {
		if(_mailServer == null) parseMailServer();
		return _mailServer;
	}

	/**
	 * メールサーバのタイプを取得
	 * @return  設定値
	 */
	public int getMailServerType()
	throws AccountManagerException {
		if(_mailServerType == -1) parseMailServer();
		return _mailServerType;
	}

	/**
	 * メールサーバの設定を解析
	 */
	private void parseMailServer()
	throws AccountManagerException {
		StringTokenizer st
			= new StringTokenizer(_mailServerUrl, ":/ ");

		// At least a protocol and a host are required; otherwise INVALID_SERVERNAME (2006).
		if (st.countTokens() < 2)
			throw new AccountManagerException(AccountManagerException.INVALID_SERVERNAME);

		_mailProtocol = st.nextToken();
		_mailServer = st.nextToken();
		_mailPort = -1;
		_mailServerType = -1;
		try {
			// A missing or non-numeric port leaves -1, and the protocol default is used below.
			if(st.hasMoreTokens())
				_mailPort = Integer.parseInt(st.nextToken());
		} catch (NumberFormatException nfe) {
			_mailPort = -1;
		}

		// get the default port if not exist a port num
		if(_mailPort == -1){
			// Defaults: pop and apop use 110, the three imap variants use 143, and any other
			// protocol uses 110.
			if(_mailProtocol.equalsIgnoreCase("pop")){
				_mailPort = 110;
			}else if(_mailProtocol.equalsIgnoreCase("apop")){
				_mailPort = 110;
			}else if(_mailProtocol.equalsIgnoreCase("imap")
							|| _mailProtocol.equalsIgnoreCase("cimap")
							|| _mailProtocol.equalsIgnoreCase("mimap")){
				_mailPort = 143;
			}else{
				_mailPort = 110;
			}
		}

		// プロトコル名からサーバタイプを決定
		if(_mailProtocol.equalsIgnoreCase("pop")){
			_mailServerType = 32;
		}else if(_mailProtocol.equalsIgnoreCase("apop")){
			_mailServerType = 64;
		}else if(_mailProtocol.equalsIgnoreCase("imap")){
			_mailServerType = 128;
		}else if(_mailProtocol.equalsIgnoreCase("cimap")){
			_mailServerType = 256;
		}else if(_mailProtocol.equalsIgnoreCase("mimap")){
			_mailServerType = 512;
		}else{
			_mailServerType = 32;
		}
	}

	/**
	 * SMTPサーバのポートを取得
	 * @return  設定値
	 */
	public int getSmtpPort()
	throws AccountManagerException {
		if(_smtpPort == -1) parseSmtpServer();
		return _smtpPort;
	}

	/**
	 * SMTPサーバのプロトコルを取得
	 * @return  設定値
	 */
	public String getSmtpProtocol()
	throws AccountManagerException {
		if(_smtpProtocol == null) parseSmtpServer();
		return _smtpProtocol;
	}

	/**
	 * SMTPサーバのサーバを取得
	 * @return  設定値
	 */
	public String getSmtpServer()
	throws AccountManagerException {
		if(_smtpServer == null) parseSmtpServer();
		return _smtpServer;
	}

	/**
	 * SMTPの設定を解析
	 */
	private void parseSmtpServer()
	throws AccountManagerException {
		StringTokenizer st
			= new StringTokenizer(_smtpServerUrl, ":/ ");

		if (st.countTokens() < 2)
			throw new AccountManagerException(AccountManagerException.INVALID_SERVERNAME);
		_smtpProtocol = st.nextToken();
		_smtpServer = st.nextToken();
		_smtpPort = -1;
		if( st.hasMoreTokens()) {
		    _smtpPort = Integer.parseInt(st.nextToken());
		}

		// get the default port if not exist a port num
		if(_smtpPort == -1) _smtpPort = 25;
	}

	/**
	 * 携帯アドレス設定の種別を表す値を取得
	 * 0 の場合は携帯アドレスの入力が必須
	 * @return 携帯アドレス設定の種別
	 */
	public int getCellFlag() {
		return _cellFlag;
	}

	/**
	 * 携帯アドレス設定の種別を表す値を設定
	 * 0 の場合は携帯アドレスの入力が必須
	 */
	public void setCellFlag(int cellFlag) {
		_cellFlag = cellFlag;
	}
}
