/*
 * Implements an IMAP client over one socket: connect reads the server greeting and capabilities,
 * login moves to the authenticated state, selectMailbox moves to the selected state, and most
 * commands first check one of those states through getStatus. Every command goes through
 * writeCommand, which prefixes a tag from a static counter, and then readImap4Item, which feeds
 * bytes one at a time to an ImapTokenizer and parses the first complete item into a Response or
 * other ImapItem. Callers then pick typed items out of the Response by casting and skipping any
 * ClassCastException. Message content is fetched lazily by MessageVisitor subclasses that download
 * each part by its assigned section name.
 */
package jp.co.pellarex.net.imap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.mime.Utf7;
import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/**
 * IMAP Server
 */
public class ImapServer {

	/** デフォルトポート番号 */
	public static final int DEFAULT_PORT = 143;

	/**
	 * IMAPサーバの状態
	 */
	static class Status {
		/**
		 * Label that tells the four constants apart; the constructor is private, so these four are
		 * the only instances.
		 */
		private String name;
		private Status(String name){
			this.name=name;
		}
		/**
		 * Final and identity-based, so states compare by reference and no subclass can change
		 * that; the class compares states with == throughout.
		 */
		public final boolean equals(Object obj) {
			return super.equals(obj);
		}
		public final int hashCode() {
			return super.hashCode();
		}
		/** 接続していない状態 */
		public static final Status STATE_DISCONNECTED = new Status("STATE_DISCONNECTED");
		
		/** 接続した状態 */
		public static final Status STATE_CONNECTED = new Status("STATE_CONNECTED");
		
		/** 認証した状態 */
		public static final Status STATE_AUTHENTICATED = new Status("STATE_AUTHENTICATED");
		
		/** ボックスを選択した状態 */
		public static final Status STATE_SELECTED = new Status("STATE_SELECTED");
	}


	/**
	 * Open socket while connected; logout sets it to null and connect replaces it.
	 */
	private Socket _socket;
	
	/** 送受信バッファ */
	private BufferedOutputStream _outputStream=null;
	/**
	 * Read by readImap4Item one byte at a time and also by ReadResponseThread.run, so bytes
	 * consumed by one reader are not seen by the other.
	 */
	private BufferedInputStream _inputStream=null;

	/**
	 * Current protocol state; only setStatus writes it and getStatus reads it, both synchronized
	 * on this instance.
	 */
	private Status _state;
	
	/** 選択中のMailbox */
	private Mailbox _selectedMailbox;

	/** タグ番号 */
	static int _tagNumber=0;

	/** メールダイレクトリの区切り文字 */
	private String _delimiter = null;

	/** このimapサーバーが Quota 拡張に対応しているか */
	private boolean _isSupportQuotaExtension = false;


	/** IMAPサーバに登録しているユーザ名 */
	private String _loginname = "********";

	/** このimapサーバーが namespace に対応しているか */
	private boolean _isSupprtNameSpace = false;

	/** このimapサーバーが ACLextension に対応しているか */
	private boolean _isSupprtACL = false;

	/** IMAPサーバータイプ */
	private ServerType _serverType = ServerType.GENERIC;
	
	/** デフォルトコンストラクタ */
	public ImapServer() {
		// A new instance starts disconnected with no socket, so connect must be called before any
		// command.
		_socket = null;
		setStatus(Status.STATE_DISCONNECTED);
	}

	/** destructor */
	protected void finalize() throws Throwable {
		// Closes a socket still open when the instance is collected without logout.
		try {
			if(_socket!=null){
				_socket.close();
			}
		} finally {
			super.finalize();
		}
	}

	
	public void setServerType(ServerType server) {
		// Chooses the mailbox-listing strategy in getMailboxList and the header request form in
		// getHeaderFields; the default is ServerType.GENERIC.
		_serverType = server;
	}

	
	/**
	 * メッセージを追加します。
	 * @param mailboxName メールボックス名
	 * @param message メールメッセージ本文
	 * @param dwFlags フラグ
	 */
	public synchronized boolean appendMessage(
		String mailboxName, InputStream message, int dwFlags) throws IOException
	{
		// The whole message is buffered in memory because the APPEND literal must announce its
		// exact byte count before any byte is sent.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] CRLF = { '\r', '\n' };
		int dat;
		while((dat=message.read())!=-1){
			out.write(dat);
		}
		
		byte[] msg = out.toByteArray();
		
		long dwSize = msg.length;
		
		// An empty message sends no command and still reports success.
		if(dwSize==0){
			return true;
		}

		// Builds the flag list from the bit layout that getFlags also uses; for example dwFlags
		// 0x12 yields \Seen and \Answered, giving (\Seen \Answered). Bits are checked in a fixed
		// order, not bit order, so output order is always Seen, Answered, Deleted, Recent, Draft,
		// Flagged.
		String strFlag = "";
		if(( dwFlags & 0x02 ) != 0) {
			if( strFlag.length() > 0 )
				strFlag += " ";
			strFlag += "\\Seen";
		}
		if(( dwFlags & 0x10 ) != 0) {
			if( strFlag.length() > 0 )
				strFlag += " ";
			strFlag += "\\Answered";
		}
		if(( dwFlags & 0x01 ) != 0) {
			if( strFlag.length() > 0 )
				strFlag += " ";
			strFlag += "\\Deleted";
		}
		if(( dwFlags & 0x08 ) != 0) {
			if( strFlag.length() > 0 )
				strFlag += " ";
			strFlag += "\\Recent";
		}
		if(( dwFlags & 0x20 ) != 0) {
			if( strFlag.length() > 0 )
				strFlag += " ";
			strFlag += "\\Draft";
		}
		if(( dwFlags & 0x04 ) != 0) {
			if( strFlag.length() > 0 )
				strFlag += " ";
			strFlag += "\\Flagged";
		}
		if( strFlag.length() > 0 )
			strFlag = "(" + strFlag + ")";
		try {
			Mailbox mbox = new Mailbox(mailboxName);
			
			// Example: mailbox INBOX, flags 0x02 and 1200 bytes give APPEND "INBOX" (\Seen)
			// {1200}; the size in braces announces a literal that is sent only after the server's
			// continuation line.
			String strCmd= new StringBuffer()
				.append("APPEND \"")
				.append(mbox.toModifiedUTF7(true))
				.append("\" ")
				.append(strFlag.length() > 0 ? strFlag + " " : "")
				.append("{")
				.append(dwSize)
				.append("}")
				.toString();
			
			//------------------------------------------
			// コマンド送信(へッダ行)
			//------------------------------------------
			writeCommand(strCmd);
			
			// Only the first reply line is read here, raw; if it does not start with + the server
			// refused the literal (for example for a missing mailbox) and the message is not sent.
			StringBuffer resp = new StringBuffer();

			int ch=0;
			while( true) {
				// End of stream before a full line means the connection closed; this is reported
				// as false rather than as an exception.
				if((ch=_inputStream.read())==-1) {
					return false;
				}
				if(ch=='\n') {
					String lastLine = resp.toString();
					if(!lastLine.startsWith("+")) {
						// 存在しないなどでエラーになった場合
						return false;
					} else {
						// 送信開始
						break;
					}
				}
				resp.append((char)ch);
			}
			
			//------------------------------------------
			// コマンド送信
			//------------------------------------------

			_outputStream.write(msg,0,msg.length);
			// The CRLF after the literal ends the APPEND command line; without it the server keeps
			// waiting for input and no tagged reply arrives.
			_outputStream.write(CRLF, 0, CRLF.length);
			_outputStream.flush();
			
			//------------------------------------------
			// 返信待ち
			//------------------------------------------
			Response response = new Response();
			// Reads the tagged completion; a null tagged item is failure, while a missing
			// condition state passes the check below as success.
			readImap4Item(response);

			Response_tagged data =response.getResponseTaged();
			
			if(data==null) {
				return false;
			}
			Resp_cond_state _state = data.getRespCondState();

			if(_state!=null && _state.getState()!=0) {
				return false;
			}
			return true;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			// Errors other than IOException are logged and turned into false; IOException reaches
			// the caller so a broken connection stays visible.
			Logger.warn(e);
		}
		return false;
	}
	
	public boolean capability() throws ImapParseException, IOException {
		
		boolean result = false;
		
		// The three support flags are cleared first so a repeated call reflects only the latest
		// reply.
		_isSupportQuotaExtension = false;
		_isSupprtNameSpace = false;
		_isSupprtACL = false;
		
		try {
			Response response = new Response();
			execCommand("CAPABILITY", response);
			
			Response_tagged tagData =response.getResponseTaged();
			Resp_cond_state state =tagData.getRespCondState();
			
			// A zero condition state is the success case throughout this class; any other value,
			// or no state, returns false before any capability is read.
			if(state==null || state.getState()!=0) {
				return result;
			}
			
			// Untagged items that are not Capability_data fail the cast and are skipped. Matching
			// is by substring on upper-cased text, so for example any capability containing ACL
			// sets the ACL flag.
			for(int n=0;n< response.getSize();n++) {
				try {
					Response_data data = (Response_data)response.getAt(n);
					Capability_data capability = (Capability_data)data.getItemData();
					
					String strCapabilities = capability.getCapability();
					if(strCapabilities.toUpperCase().indexOf("IMAP4REV1")!=-1) {
						result = true;
					}
					if(strCapabilities.toUpperCase().indexOf("QUOTA")!=-1) {
						_isSupportQuotaExtension = true;
					}
					if(strCapabilities.toUpperCase().indexOf("NAMESPACE")!=-1) {
						_isSupprtNameSpace = true;
					}
					if(strCapabilities.toUpperCase().indexOf("ACL")!=-1) {
						_isSupprtACL = true;
					}
				} catch (ClassCastException e) {
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		}
		// True only when some capability text contains IMAP4REV1; connect returns this value.
		return result;
	}


	/**
	 * IMAPサーバーに認証済みかどうか調べます。	
	 * @return 認証済みの場合はtrue,それ以外はfalse
	 */
	public boolean isLogined()
	{
		// Both the authenticated and the selected states count as logged in, since selecting a
		// mailbox keeps the login.
		if(getStatus() != Status.STATE_AUTHENTICATED
			&& getStatus() != Status.STATE_SELECTED){
			
			return false;
		}
		return true;
	}
	
	/**
	 * IMAPサーバーがメールボックスを選択済みかどうかを調べます。
	 * @return 選択済みの場合はtrue,それ以外はfalse
	 */
	public boolean isSelected()
	{
		if(getStatus() == Status.STATE_SELECTED){
			return true;
		}
		return false;
	}


	/**
	 * IMAPサーバーに接続します。
	 */
	public boolean connect( InetHost host ) throws ImapParseException, IOException{

		// A port of 0 in the host means none was given and falls back to DEFAULT_PORT, 143.
		return connect( host.getHostName(), host.getPort()==0 ? DEFAULT_PORT:host.getPort());
	}

	/** サーバに接続します。 */
	public synchronized boolean connect(String hostName,int portNumber)
	throws ImapParseException,IOException,IllegalStateException {

		try{
			// Connecting starts only from the disconnected state; logout must run first to reuse
			// an instance.
			if(getStatus()!=Status.STATE_DISCONNECTED){
				throw new IllegalStateException();
			}

			_socket = new Socket(hostName,portNumber);
			_inputStream = new BufferedInputStream(_socket.getInputStream());
			_outputStream = new BufferedOutputStream(_socket.getOutputStream());
			// The state moves to connected before the greeting is read, so the capability call and
			// a later login see a connected server.
			setStatus(Status.STATE_CONNECTED);

			Greeting greeting = new Greeting();
			readImap4Item(greeting);
			
			ImapItem item = greeting.getItemData();
			// Only a greeting parsed as Resp_cond_auth is accepted, and the result of CAPABILITY
			// then becomes the return value; any other greeting closes the socket.
			if(item instanceof Resp_cond_auth) {
				return capability();
			} else {
				_socket.close();
				setStatus(Status.STATE_DISCONNECTED);
				return false;
			}

		}catch(UnknownHostException ee){
			// Both handlers close any socket that was opened and go back to disconnected, so
			// connect can be tried again on this instance.
			Logger.error("unknown imap server:["+hostName+"].");
			if(_socket!=null){
				_socket.close();
			}
			setStatus(Status.STATE_DISCONNECTED);
			return false;
			
		}catch(Exception e){
			Logger.warn(e);
			if(_socket!=null){
				_socket.close();
			}
			setStatus(Status.STATE_DISCONNECTED);
			return false;
		}
	}

	/** コマンド送信＆レスポンス受信 */
	synchronized void execCommand(String strCmd,Response response)
	throws ImapParseException,IOException {

		//------------------------------------------
		// コマンド送信(へッダ行)
		//------------------------------------------
		writeCommand(strCmd);

		//------------------------------------------
		// 返信待ち(Response_data を受信するまで)
		//------------------------------------------
		readImap4Item(response);
	}

	/**
	 * コマンド送信
	 * @param strCmd Imap文字列
	 * @param response Response_data用ダミーオブジェト
	 * @param bracket [とか]を要素のデリミタとみなすかどうか
	 * @exception ImapParseException
	 * @exception IOException
	 */
	synchronized void execCommand(String strCmd,Response response,boolean bracket)
		throws ImapParseException,IOException {
		
		//------------------------------------------
		// コマンド送信(へッダ行)
		//------------------------------------------
		writeCommand(strCmd);
		//------------------------------------------
		// 返信待ち(Response_data を受信するまで)
		//------------------------------------------
		readImap4Item(response,bracket);
	}
	
	/**
	 * コマンドを実行します。<br>
	 * EXPUNGE,NOOP,CLOSE,command等、説明の少ないコマンドを実行する場合に使用も可。
	 */
	private boolean execSimpleCommand(String strCmd) throws IOException, IllegalStateException  {

		// Commands sent this way need a login; any other state throws the unchecked
		// IllegalStateException, which callers such as copyMessage let through.
		if(getStatus() != Status.STATE_AUTHENTICATED && getStatus() != Status.STATE_SELECTED) {
			Logger.error("[ImapServer#execSimpleCommand] status is incorrect");
			throw new java.lang.IllegalStateException();
		}

		Response response = new Response();
		execCommand(strCmd,response);

		// The result comes only from the tagged reply: missing tagged data is failure, and a zero
		// or missing condition state counts as success. Untagged data is discarded.
		Response_tagged data = response.getResponseTaged();
		if(data==null) {
			Logger.error("[execSimpleCommand] ResponseTagged is null");
			return false;
		}
		Resp_cond_state _state = data.getRespCondState();
		if(_state!=null && _state.getState()!=0) {
			Logger.error("[execSimpleComand] Response cond state is not STAT_OK");
			return false;
		}
		return true;
	}

	/** 1通分のデータをダウンロードします */
	public byte[] fetchEntireMessage(long uid)
	throws  ImapParseException,IOException {

		// BODY[] without PEEK lets the server set \Seen on the message, as IMAP specifies;
		// fetchPart uses BODY.PEEK instead.
		String message = fetchData( uid,"BODY[]" );
		// fetchData returns null on a non-zero state or when no BODY[ attribute came back, and
		// that null passes straight to the caller.
		if (message == null) {
			return null;
		}
		return ImapStringConverter.getBytes(message);
	}

	/**
	 * BODY[]などのデータを取得します。
	 * @param uid メッセージUID
	 * @param dataType 取得データタイプ
	 * @return 指定されたデータ
	 */
	private String fetchData(long uid, String dataType) throws ImapParseException,IOException,IllegalStateException  {

		// UID FETCH needs a selected mailbox.
		if(getStatus()!=Status.STATE_SELECTED) {
			throw new IllegalStateException();
		}

		// コマンド送信
		Response response = new Response();
		// Example: uid 42 and dataType BODY[] give UID FETCH 42 (BODY[]).
		String strCmd = 
			new StringBuffer()
			.append("UID FETCH ")
			.append(Long.toString(uid))
			.append(" (")
			.append(dataType)
			.append(")")
			.toString();
		
		execCommand(strCmd,response);

		// 返信チェック
		if(response.getStateCode()!=0) {
			return null;
		}

		// メッセージ取り出し
		Msg_att fetch = null;
		// Only the first untagged item carrying message attributes is used; items of other types
		// fail the cast and are skipped.
		for(int n=0;n< response.getSize();n++) {
			try {
				Response_data data = (Response_data)response.getAt(n);
				Message_data msg = (Message_data)data.getItemData();
				if((fetch=msg.getMsgAtt())!=null) {
					break;
				}
			} catch (ClassCastException e) {
			}
		}

		// データ取り出し
		if(fetch==null) {
			return null;
		}

		NString nstring = null;
		// The attribute name is matched by prefix because the server echoes the section, for
		// example BODY[] or BODY[1].
		for(int n=0;n<fetch.getSize(); n++ ) {

			String name = fetch.getName( n ).toString().toUpperCase();
			if( name.startsWith("BODY[") == true ) {
				nstring =(NString)fetch.getValue( n );
				break;
			}
		}

		// レスポンスの解析に失敗(対象データなし)
		if(nstring==null) {
			return null;
		}
		return nstring.toString();
	}

	/**
	 * getMessage() で本文も含めて一括取得する場合に利用されるVisitor
	 */
	class DefaultPartDownloader extends MessageVisitor {
		
		/**
		 * UID of the message whose sections are fetched; each visit issues its own UID FETCH.
		 */
		private long uid;

		public DefaultPartDownloader(long uid) {
			this.uid = uid;
		}

		/**
		 * Text parts get their body fetched by section name; other parts are only printed and keep
		 * no data. Any fetch failure is swallowed, so a part may end up without data.
		 */
		public void visit(SimpleContent message,int level) {
			
			if(message.isTextPart() ) {

				try {
					System.out.println(">>download="+message.getBody().getSectionName());
					String s = fetchPart(uid,message.getBody().getSectionName());
					message.getBody().setData(s);
				} catch (Exception e){
					;
				}

			} else {
				System.out.println(">>not download="+message.getBody().getSectionName());
				System.out.println(">>>>>>"+ message.getHeader().extract("content-dispositon"));
				System.out.println("+>>>>>>"+ message.getHeader().toString());
			}
		}
		/**
		 * Each visited header is fetched by its section name, so assignSectionName must have run
		 * before the visitor is accepted.
		 */
		public void visit(MessageHeader header,int level) {
			
			try {
				System.out.println(">>download="+header.getSectionName());
				String s = fetchPart(uid,header.getSectionName());
				header.setHeaderText(s);
			}catch (Exception e) {
				;
			}
		}
	}


	/**
	 * ヘッダだけほしいというデフォルト場合にコールされる。getMessage() からコールされる。
	 */
	class DefaultHeaderDownloader extends MessageVisitor {
		
		/**
		 * UID used for the header fetches.
		 */
		private long uid;

		public DefaultHeaderDownloader(long uid) {
			this.uid = uid;
		}

		/**
		 * Same header fetch as DefaultPartDownloader without touching bodies; a failure leaves the
		 * previous header text.
		 */
		public void visit(MessageHeader header,int level) {
			
			try {
				System.out.println(">>download="+header.getSectionName());
				String s = fetchPart(uid,header.getSectionName());
				header.setHeaderText(s);
			}catch (Exception e) {
				;
			}
		}
	}
	/**
	 * テキストパートの本文だけをダウンロードするVisitor
	 */
	class DefaultBodyDownloader extends MessageVisitor {
	
		private long uid;
	
		public DefaultBodyDownloader(long uid) {
			this.uid = uid;
		}
	
		/**
		 * Fetches only text parts, run after headers are loaded; non-text parts stay without data.
		 */
		public void visit(SimpleContent message,int level) {
			if(message.isTextPart() ) {
				try {
					System.out.println(">>download="+message.getBody().getSectionName());
					String s = fetchPart(uid,message.getBody().getSectionName());
					message.getBody().setData(s);
				} catch (Exception e){
					;
				}
			} else {
				System.out.println(">>not download="+message.getBody().getSectionName());
			}
		}
	}


	/**
	 * 特定の一部をダウンロードする場合に使うVisitor。
	 */
	class PartDownloader extends MessageVisitor {
		private long uid;
		/**
		 * Section name matched exactly, such as 1.2; it must not be null because equals is called
		 * on it.
		 */
		private String _part=null;
		/**
		 * Last matching part whose fetch succeeded, or null.
		 */
		private SimpleContent _content=null;
		
		public PartDownloader(long uid,String part) {
			this.uid = uid;
			_part = part;
		}

		/**
		 * Only the part whose section name equals _part is fetched; if the fetch throws, _content
		 * stays unset and getContent returns null.
		 */
		public void visit(SimpleContent message,int level) {
			if(_part.equals(message.getBody().getSectionName())){
				try {
					String s = fetchPart(uid,message.getBody().getSectionName());
					message.getBody().setData(s);
					_content= message;
				} catch (Exception e){
					;
				}
			}
		}
		public SimpleContent getContent() {
			return _content;
		}
	}


	/**
	 * メールメッセージを取得します。
	 * @param uid UID
	 * @return MIMEコンテントオブジェクト
	 */
	public MimeContent getMessage(MessageUid uid)
		throws ImapParseException, IOException {

		// Loads bodies too, the same as passing true to the two-argument form.
		return getMessage(uid.longValue(),true);
	}
	
	/**
	 * メールメッセージを取得します。
	 * @param uid UID
	 * @param loadall 本文も含め、一括でメッセージを取得する場合 true
	 * @return MIMEコンテントオブジェクト
	 */
	public MimeContent getMessage(MessageUid uid,boolean loadall)
		throws ImapParseException, IOException {

		return getMessage(uid.longValue(),loadall);
	}
	
	/**
	 * メールメッセージを取得します。
	 * @param uid UID
	 * @param loadall 本文も含め、一括でメッセージを取得する場合 true
	 * @return MIMEコンテントオブジェクト
	 */
	private MimeContent getMessage(long uid,boolean loadall)
		throws ImapParseException, IOException {

		System.out.println("getMessage,"+uid);

		Body body = null;
		// Errors other than IOException during the BODYSTRUCTURE fetch, including an
		// IllegalStateException for a wrong state, give null instead of an exception.
		try {
			body = fetchBodyStructure(uid);
		} catch (IOException ioe){
			throw ioe;
		} catch (Exception e){
			return null;
		}
		if(body==null){
			return null;
		}
		
		// The top body item is taken to be a MimeContent; its parsed header is replaced by a
		// MessageHeader built from its text, the type the header visitors receive.
		MimeContent msg = (MimeContent)body.getMessageItem();
		
		//
		// ヘッダ部は正規化して読み込みなおす。
		//
		MimeHeader h = msg.getHeader();
		msg.setHeader(new MessageHeader(h.toString()));
		
		//
		// トップレベルからセクション名を割り当てる。
		//
		msg.assignSectionName("");
		
		
		
		// Section names must be assigned before either visitor runs, since every fetch is
		// addressed by them. With loadall false only headers are fetched, plus text bodies for
		// delivery status reports, so other bodies need getMessagePart later.
		if (loadall) {
			// 本文も含めてダウンロードする
			msg.accept(new DefaultPartDownloader(uid),0);
		} else {
			
			// 最初はヘッダだけ
			msg.accept(new DefaultHeaderDownloader(uid),0);
			
			// 必要な本文だけ
			ContentType ctype = msg.getContentType();
			if(ctype.isDeliveryStatusReport()) {

				//
				// 配信状態通知の場合は本文もダウンロードする。
				//
				msg.accept(new DefaultBodyDownloader(uid),0);
			}
		}

		
		
		return msg;
	}
	
	
	/**
	 * 特定の一部分のみを取得します。
	 * @param uid UID
	 * @param part セクション名
	 * @return MIMEコンテントオブジェクト
	 */
	public SimpleContent getMessagePart(long uid,String part) throws ImapParseException, IOException {


		System.out.println("getMessagePart,"+uid);
		
		// 最上位から降りてきて、指定されたsectionを持っている
		// contentを返す。
		Body body = fetchBodyStructure(uid);
		// Unlike getMessage, exceptions from fetchBodyStructure propagate here; a null structure
		// still gives null.
		if(body==null){
			return null;
		}
		
		MimeContent msg = (MimeContent)body.getMessageItem();

		
		//
		// ヘッダ部は正規化して読み込みなおす。
		//
		MimeHeader h = msg.getHeader();
		msg.setHeader(new MessageHeader(h.toString()));
		
		//
		// トップレベルからセクション名を割り当てる
		//
		msg.assignSectionName("");
		
		// The visitor walks the whole tree; a section name that matches no part gives null.
		PartDownloader pd = new PartDownloader(uid,part);
		msg.accept(pd,0);
		return pd.getContent();
	}

	
	/**
	 * メールの構造を取得します。
	 * @param uid UID
	 * @return 本文を構築しているBodyクラスのオブジェクト
	 */
	public Body fetchBodyStructure(long uid) throws ImapParseException, IOException,IllegalStateException  {

		if(getStatus()!=Status.STATE_SELECTED) {
			throw new IllegalStateException();
		}

		// コマンド送信
		Response response = new Response();
		
		String strCmd = new StringBuffer()
			.append("UID FETCH ")
			.append(Long.toString(uid))
			.append(" (BODYSTRUCTURE)")
			.toString();
		
		// Errors other than IOException are logged and the response is still examined; the state
		// check below then decides.
		try {
			execCommand(strCmd,response);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Logger.warn(e);
		}

		// 返信チェック
		if(response.getStateCode()!=0) {
			return null;
		}
		
		// メッセージ取り出し
		for(int n=0;n< response.getSize();n++) {
			try {
				Response_data data = (Response_data)response.getAt(n);
				Message_data msg = (Message_data)data.getItemData();
				Msg_att fetch = msg.getMsgAtt();
				for(int pos=0;pos<fetch.getSize();pos++) {
					try {
						Body body = (Body)fetch.getValue(pos);
						return body;
					} catch (ClassCastException e) {
					}	
				}
			} catch (ClassCastException e) {}
		}
		
		return null;
	}
	/**
	 * 検索します。
	 * @param command コマンド文字列 
	 * @return 該当UID配列
	 */
	protected long[] search(String command) throws IOException, IllegalStateException {

		// Both UID SEARCH and plain SEARCH need a selected mailbox; command holds the full command
		// text.
		if(getStatus()!=Status.STATE_SELECTED) {
			throw new IllegalStateException();
		}

		Response response = new Response();
		execCommand(command, response);

		if(response.getStateCode()!=0) {
			return null;
		}
		
		// The first Mailbox_data whose item is a Search_list gives the result, and a null
		// Search_list returns null. The numbers are UIDs or sequence numbers depending on the
		// command sent.
		for(int n=0;n< response.getSize();n++) {
			try {
				Response_data data = (Response_data)response.getAt(n);
				Mailbox_data mailboxData = (Mailbox_data)data.getItemData();
				Search_list searchList = (Search_list)mailboxData.getItemData();
					
				if(searchList==null){
					return null;
				}
				return searchList.getSearchNumber();
					
			} catch (ClassCastException e) {}
		}

		return null;
	}

	/**
	 * メッセージフラグ情報を取得します。
	 * @param uid UID
	 * @return フラグ情報を返します
	 */
	public Integer getMessageFlags(long uid)
	throws IOException, IllegalStateException {

		if(getStatus()!=Status.STATE_SELECTED) {
			throw new java.lang.IllegalStateException();
		}
		try {
			// コマンド送信
			Response response = new Response();
			
			// Example: uid 42 gives UID FETCH 42 (FLAGS).
			String strCmd= new StringBuffer()
				.append("UID FETCH ")
				.append(uid)
				.append(" (FLAGS)")
				.toString();
			
			execCommand(strCmd, response);
			
			// 返信チェック
			if(response.getStateCode()==0) {
			
				// UID 分の最初のデータを後でみつける
				for(int n=0;n< response.getSize();n++) {
					
					try {
						Response_data data = (Response_data)response.getAt(n);
						Message_data messge_data =
							(Message_data)data.getItemData();
						Msg_att fetch = messge_data.getMsgAtt();
						
						// The first item with attributes decides the result; flags stay 0 if it
						// has no FLAGS attribute, and a later FLAGS attribute overrides an earlier
						// one.
						if(fetch!=null) {
							int flags = 0;
							for(int pos=0;pos<fetch.getSize();pos++) {
								try {
									if(fetch.getName(pos).toString().equalsIgnoreCase("FLAGS")) {
										flags = getFlags(fetch.getValue(pos));
									}
								} catch (ClassCastException e) {
								}	
							}
							return new Integer(flags);
						}
					} catch (ClassCastException e) {
					}
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Logger.warn(e);
		}

		return null;
	}

	
	/**
	 * 特定の文字列を含むメールをサーバー上で検索します。
	 * @param command 検索文字列
	 * @return 検索結果の通番(UID)配列
	 */
	public long[] search(String command,boolean isUIDSearch) throws IOException {

		try {
			// Example: command ALL UNDELETED with isUIDSearch true sends UID SEARCH ALL UNDELETED
			// and yields UIDs; false yields sequence numbers.
			if( isUIDSearch == true ) {
				return search("UID SEARCH "+command);
			} else {
				return search("SEARCH "+command);
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
		}

		// Other exceptions, including IllegalStateException when no mailbox is selected, are
		// swallowed here and give null.
		return null;
	}

	/** 特定の文字列を含むメールをサーバー上で検索し、それが見つかればtrueを返します。*/
	public boolean search(jp.co.pellarex.mail.Envelope envelope,String text)
	throws IOException, IllegalStateException {

		if(getStatus()!=Status.STATE_SELECTED) {
			throw new IllegalStateException();
		}

		try {
			// The text is encoded with the JIS charset and declared to the server as ISO-2022-JP,
			// whose switches to Japanese start with the escape byte 0x1b.
			byte[] textBytes = text.getBytes("JIS");

			// Any escape byte means the text left ASCII, so the search must name the charset; pure
			// ASCII text is sent without CHARSET.
			boolean isUsAscii = true;
			for (int n = 0; n < textBytes.length; n++) {
				// JISのエスケープ文字が含まれている場合日本語として検索
				if (textBytes[n] == 0x1b) {
					isUsAscii = false;
				}
			}

			String comand;
			if (isUsAscii) {
				// Example: uid 42 and text abc encode to 3 bytes, giving UID SEARCH UID 42
				// UNDELETED TEXT {3}; the count is in bytes, not chars.
				comand = 
					new StringBuffer()
					.append("UID SEARCH UID ")
					.append(envelope.getUid().longValue())
					.append(" UNDELETED TEXT {")
					.append(textBytes.length)
					.append("}")
					.toString();
			} else {
				comand = new StringBuffer()
					.append("UID SEARCH CHARSET ISO-2022-JP UID ")
					.append(envelope.getUid().longValue())
					.append(" UNDELETED TEXT {")
					.append(textBytes.length)
					.append("}")
					.toString();
			}

			Response response = new Response();
			Response continuationRequest = new Response();
			
			// The command ends with a literal size, so the server's continuation line is read into
			// its own Response before the text bytes are written; its content is not checked.
			writeCommand(comand);
			readImap4Item(continuationRequest);

			byte[] CRLF = { '\r', '\n' };

			// The literal bytes go out unchanged, then CRLF ends the command line.
			_outputStream.write(textBytes, 0, textBytes.length);
			_outputStream.write(CRLF, 0, CRLF.length);
			_outputStream.flush();

			// 結果を受け取る
			readImap4Item(response);

			if (response.getStateCode() != 0) {
				return false;
			}
			// Restricting the search to one UID makes a non-empty result mean this message
			// contains the text. Here a non-Mailbox_data item throws ClassCastException, which the
			// catch below turns into false.
			for (int n = 0; n < response.getSize(); n++) {
				Response_data data = (Response_data) response.getAt(n);
				Mailbox_data mailboxData = (Mailbox_data) data.getItemData();

				if (mailboxData.getItemData() instanceof Search_list) {
					long[] found = ((Search_list) mailboxData.getItemData()).getSearchNumber();
					return found != null && found.length > 0;
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * UIDから通番を求めます。
	 * @param uid UID
	 * @return 指定されたUIDが何番かを返します。
	 */
	public Long getMessageNumberFromUid(long uid) throws IOException {

		try {
			// SEARCH UID n answers with the sequence number of that UID, for example 3 when UID
			// 500 is the third message; an empty or null result makes numbers[0] throw, which is
			// caught and gives null.
			long[] numbers = search("SEARCH " + "UID " + uid);
			return new Long(numbers[0]);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 通番からUIDを求めます。
	 * @param number 通番
	 * @return 指定された通番のUIDを返します。
	 */
	public Long getUidFromMessageNumber(long number) throws IOException {

		try {
			// UID SEARCH n treats n as a sequence set and answers with UIDs, so the first entry is
			// the UID of message n.
			long[] numbers = search("UID SEARCH " + number);
			return new Long(numbers[0]);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * 特定の一部分のデータを取り出します。
	 * @param uid UID
	 * @param section セクション名
	 * @param start 開始アドレス
	 * @param size 開始アドレスからの取得サイズ
	 * @return 取り出し結果
	 */
	public String fetchPart(long uid,String section, long start, long size)
	throws ImapParseException, IOException,IllegalStateException {

		if(getStatus()!=Status.STATE_SELECTED) {
			throw new IllegalStateException();
		}

		// コマンド送信
		Response response = new Response();
		
		String cmd = "";
		// A negative start fetches the whole section; otherwise a partial fetch, e.g. uid 7,
		// section 1.2, start 0, size 1024 gives UID FETCH 7 (BODY.PEEK[1.2]<0.1024>). PEEK keeps
		// the server from setting \Seen.
		if( start >= 0L ) {
			cmd = 
				new StringBuffer()
				.append("UID FETCH ")
				.append(Long.toString(uid))
				.append(" (BODY.PEEK[")
				.append(section)
				.append("]")
				.append("<")
				.append(start)
				.append(".")
				.append(size)
				.append(">)")
				.toString();
		} else {
			cmd = 
				new StringBuffer()
				.append("UID FETCH ")
				.append(Long.toString(uid))
				.append(" (BODY.PEEK[")
				.append(section)
				.append("])")
				.toString();
		}
		
		execCommand(cmd,response);

		// 返信チェック
		if(response.getStateCode()!=0) {
			return null;
		}

		// メッセージ取り出し
		Msg_att fetch = null;
		// Uses the first untagged item that has message attributes, as fetchData does.
		for(int n=0;n< response.getSize();n++) {
			try {
				Response_data data = (Response_data)response.getAt(n);
				Message_data msg = (Message_data)data.getItemData();
				if((fetch=msg.getMsgAtt())!=null) {
					break;
				}
			} catch (ClassCastException e) {
			}
		}

		// データ取り出し
		if(fetch==null) {
			return null;
		}

		NString nstring = null;

		// Unlike fetchData this loop does not stop, so when several BODY[ attributes arrive the
		// last one that is an NString wins; other value types are skipped.
		for(int n=0;n<fetch.getSize(); n++ ) {

			String name = fetch.getName( n ).toString().toUpperCase();
			if(name.startsWith("BODY[") == true) {
				try {
					nstring =(NString)fetch.getValue( n );
				} catch (ClassCastException e) {
				}
			}
		}

		// レスポンスの解析に失敗(対象データなし)
		if(nstring==null) {
			return null;
		}

		return nstring.toString();
	}

	/**
	 * 特定の一部分のデータを取り出します。
	 * @param uid UID
	 * @param section セクション名
	 * @return 取り出し結果
	 */
	public String fetchPart(long uid,String section)
	throws ImapParseException, IOException{
		// -1 as start selects the whole-section form, and size is then not used.
		return fetchPart(uid,section,-1,0);
	}

	/**
	 * フラグ情報を取り出します
	 * @param item フラグ項目
	 * @return フラグ情報
	 */
	private int getFlags(ImapItem item)
	{
		// Bits: 0x01 Deleted, 0x02 Seen, 0x04 Flagged, 0x08 Recent, 0x10 Answered, 0x20 Draft, as
		// in appendMessage and modifyFlags. Names compare case-insensitively; keywords and unknown
		// flags add nothing, and a non-Flag_list item gives 0. Example: (\Seen \Answered) gives
		// 0x12.
		int flags = 0;

		try {
			Flag_list flagList = (Flag_list)item;

			String[] ret = flagList.getFlagList();

			for(int n=0;n<ret.length;n++) {
				if(ret[n].equalsIgnoreCase("\\Deleted")) {
					flags |= 0x01;
				} else
				if(ret[n].equalsIgnoreCase("\\Seen")) {
					flags |= 0x02;
				} else
				if(ret[n].equalsIgnoreCase("\\Recent")) {
					flags |= 0x08;
				} else
				if(ret[n].equalsIgnoreCase("\\Flagged")) {
					flags |= 0x04;
				} else
				if(ret[n].equalsIgnoreCase("\\Answered")) {
					flags |= 0x10;
				} else
				if(ret[n].equalsIgnoreCase("\\Draft")) {
					flags |= 0x20;
				}
			}

		} catch (ClassCastException e) {
		}

		return flags;
	}
	
	/**
	 * メールのエンベロープ情報を取得します。
	 * ------------------------------------------
	 * メールボックスが選択されているかどうかは
	 * 事前にチェックすること。
	 * ------------------------------------------
	 * 対象のメッセージUIDを指定しても
	 * 取得できなかったら null を戻す。
	 * 返されたUIDが指定したUIDと一致するかを厳密にチェックする。
	 */
	public jp.co.pellarex.mail.Envelope getEnvelope(long uid) throws IOException,IllegalStateException {

		if(getStatus()!=Status.STATE_SELECTED) {
			Logger.error("[getEnvelope] Status is not Selected");
			throw new java.lang.IllegalStateException();
		}

		try{

			// コマンド送信
			Response response = new Response();
			// Requests UID, flags, size and the header set from getHeaderFields in one fetch; PEEK
			// leaves \Seen unchanged.
			String strCmd=
				new StringBuffer()
				.append("UID FETCH ")
				.append(uid)
				.append(" (UID FLAGS RFC822.SIZE BODY.PEEK[")
				.append(getHeaderFields())
				.append("])")
				.toString();
			
			execCommand(strCmd, response);

			// 返信チェック
			if(response.getStateCode() != 0) {
				Logger.error("[getEnvelope] State code is not STAT_OK");
				return null;
			}

			// UID 分の最初のデータを後でみつける
			for(int n=0;n< response.getSize();n++) {
				try {
					Response_data data = (Response_data)response.getAt(n);
					Message_data messge_data = (Message_data)data.getItemData();
					
					Msg_att fetch = messge_data.getMsgAtt();
					
					if(fetch!=null) {
						// -1 marks a UID not yet seen; an item is accepted only when its UID
						// equals the requested one and it carried non-empty header text, so a
						// fetch reply for another message is skipped.
						long result_uid = -1;
						int flags = 0;
						String strHeader = null;
						long size = 0;
						
						for(int pos=0;pos<fetch.getSize();pos++) {
							try {
								String name = fetch.getName(pos).toString().toUpperCase();
								
								if(name.equals("UID")) {
									Uniqueid unique_id =(Uniqueid)fetch.getValue(pos);
									result_uid = unique_id.getNumber();
									
								}else if(name.equals("FLAGS")) {
									flags = getFlags(fetch.getValue(pos));
									
								}else if(name.startsWith("BODY[")) {
									NString nstring =(NString)fetch.getValue(pos);
									strHeader = nstring.toString();
									
								}else if(name.equals("RFC822.SIZE")) {
									Number number = (Number)fetch.getValue(pos);
									size = number.getNumber();
								}
							} catch (ClassCastException e) {
								Logger.error(e);
							}	
						}
						if(result_uid!=-1 &&
							result_uid == uid &&
							!Text.isEmpty(strHeader)) {
							
							jp.co.pellarex.mail.Envelope envelope =
								new jp.co.pellarex.mail.Envelope(
									uid,strHeader);
							envelope.setFlags(flags);
							envelope.setSize(size);
							return envelope;
						}
					}
				} catch (ClassCastException e) {
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			// Other errors are logged with the UID and give null.
			Logger.error("getEnvelope error uid="+Long.toString(uid));
			Logger.error(e);
		}
		return null;
	}
	
	
	/**
	 * メールのエンベロープ情報を取得します。
	 * @param nStart 取得開始位置
	 * @param nCount 取得数
	 * @param messages 取得結果
	 */
	public boolean getMessageList(long nStart, long nCount,Vector messages)
		throws IOException, IllegalStateException {
		
		if(getStatus()!=Status.STATE_SELECTED) {
			throw new java.lang.IllegalStateException();
		}
		
		// -1 as count is rejected; 0 means up to the last message.
		if(nCount==-1){
			return false;
		}
		
		try {
			// コマンド送信
			Response response = new Response();
			String strCmd="";
			
			// nStart is a zero-based offset while sequence numbers start at 1: nStart 0 and nCount
			// 10 give FETCH 1:10, and nStart 20 with count 0 gives FETCH 21:*.
			if(nCount!=0) {
				strCmd = new StringBuffer()
					.append(  "FETCH ")
					.append(Long.toString(nStart+1))
					.append(":")
					.append(Long.toString(nStart+nCount))
					.append(" (UID FLAGS RFC822.SIZE BODY.PEEK[")
					.append(getHeaderFields())
					.append("])")
					.toString();
			} else {
				
				//
				// カウント未指定の場合は末尾まで取得する。
				//
				strCmd = new StringBuffer()
					.append(  "FETCH ")
					.append(Long.toString(nStart+1))
					.append(":*")
					.append(" (UID FLAGS RFC822.SIZE BODY.PEEK[")
					.append(getHeaderFields())
					.append("])")
					.toString();
			}
			
			execCommand(strCmd, response);

			// 返信チェック
			if(response.getStateCode() != 0) {
				return false;
			}

			// UID 分の最初のデータを後でみつける
			for(int n=0;n<response.getSize();n++) {
				
				try {
					Response_data data = (Response_data)response.getAt(n);
					Message_data messge_data = (Message_data)data.getItemData();
					
					Msg_att fetch = messge_data.getMsgAtt();
					
					if(fetch!=null) {
						long uid = -1;
						int flags = 0;
						String strHeader = null;
						long size = 0;
						
						for(int pos=0;pos<fetch.getSize(); pos++) {
							
							try {
								String name = fetch.getName(pos).toString().toUpperCase();
								
								if(name.equals("UID")) {
									Uniqueid unique_id =(Uniqueid)fetch.getValue(pos);
									uid = unique_id.getNumber();
								} else if(name.equals("FLAGS")) {
									flags = getFlags(fetch.getValue( pos ));
								} else if(name.startsWith("BODY[")) {
									NString nstring =(NString)fetch.getValue(pos);
									strHeader = nstring.toString();
								} else if(name.equals("RFC822.SIZE")) {
									Number number = (Number)fetch.getValue(pos);
									size = number.getNumber();
								}
							} catch (ClassCastException e) {
							}	
						}
						
						// Items without a UID are dropped; the header may be null here, unlike in
						// getEnvelope. Envelopes are appended to the caller's vector without
						// clearing it.
						if ( uid != -1 )	{
							jp.co.pellarex.mail.Envelope envelope = new jp.co.pellarex.mail.Envelope(uid,strHeader);
							envelope.setFlags(flags);
							envelope.setSize(size);
							messages.addElement( envelope );
						}
					}
				} catch (ClassCastException e) {
				}
			}
			// True whenever the command succeeded, even if nothing was appended.
			return true;

		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e){
			Logger.warn(e);
		}
		
		return false;
	}
	
	/**
	 * 選択中のMailboxを返します。選択中のMailboxがない場合は null を返します。
	 * @return 選択中のMailboxです。
	 */
	public Mailbox getSelectedMailbox() {
		// Set by each successful selectMailbox; closeMailbox and logout leave it as it was, so
		// isSelected tells whether it is still selected.
		return _selectedMailbox;
	}
	
	
	/** IMAPサーバの状態を調べます */
	public synchronized Status getStatus() {
		return _state;
	}

	/** IMAPサーバの状態を変更します */
	protected synchronized void setStatus(Status newState) {
		_state = newState;
	}


	/**
	 * IMAPサーバに対してログインします。<br>
	 * 既にログイン済の場合は何もせず true が戻ります。
	 * @param userName ユーザ名
	 * @param password パスワード
	 * @return ログインに成功したら true ,失敗は false
	 */
	public boolean login(String userName,String password)
	throws IllegalStateException {

		// A second call after login returns true without a command; in the selected state, or
		// before connect, the check below throws.
		if(getStatus()==Status.STATE_AUTHENTICATED){
			return true;
		}

		if(getStatus()!=Status.STATE_CONNECTED){
			// ソケットを接続していない
			throw new java.lang.IllegalStateException();
		}

		// Stored before the attempt, so even a failed LOGIN is logged under this name.
		_loginname = userName;

		try{

			Response response = new Response();
			String command;

			// Imap4Helper.toQuotedString prepares each value for the quoted strings built below.
			String tmpUserName = Imap4Helper.toQuotedString(userName);
			String tmpPassword = Imap4Helper.toQuotedString(password);

			command = 
				new StringBuffer()
				.append("LOGIN \"")
				.append(tmpUserName)
				.append("\" \"")
				.append(tmpPassword)
				.append("\"")
				.toString();
				
			execCommand(command,response);

			Response_tagged data = response.getResponseTaged();
			if(data==null){
				return false;
			}
			Resp_cond_state _state = data.getRespCondState();
			// Here a missing condition state is failure, stricter than in execSimpleCommand.
			if(_state==null
				|| _state.getState()!=0){
				return false;
			}

			setStatus(Status.STATE_AUTHENTICATED);

			return true;

		}catch(Exception e){
			// Any exception, including IOException, becomes false, and the state then stays
			// connected.
			return false;
		}
	}
	
	/** ログアウトします */
	public void logout() {
		try {
			
			// LOGOUT is sent only when a socket exists and the state is not disconnected; its
			// IOException is ignored because the socket is closed next anyway.
			if(_socket!=null) {
				if(getStatus()!=Status.STATE_DISCONNECTED) {
					try {
						Response response = new Response();
						execCommand("LOGOUT",response);
					} catch (IOException e) {
						//ログアウト時エラーは残しておかない。
					}
				}
				_socket.close();
			}
		} catch (Exception e) {
		} finally {
			// Whatever happened, the instance ends disconnected with no socket, ready for connect.
			setStatus(Status.STATE_DISCONNECTED);
			_socket = null;
		}
	}

	/**
	 * 受信を常に監視するスレッド
	 */
	static class ReadResponseThread extends Thread {
		/**
		 * Queue of received lines, each a byte array ending with its newline.
		 */
		Vector lines;
		/**
		 * Error that ended run; a fresh IOException at end of stream.
		 */
		IOException exception;
		boolean _isError;
		/**
		 * Server whose input stream run reads directly.
		 */
		final ImapServer server;

		ReadResponseThread(ImapServer server) {
			this.server = server;
			lines = new Vector();
		}

		/**
		 * Called from run for each complete line; notify wakes a thread waiting in getLine.
		 */
		synchronized void push(byte[] line)
		{
			lines.addElement(line);
			notify();
		}

		public synchronized byte[] getLine() {
			// Blocks when the queue is empty; if the wait ends and the queue is still empty,
			// elementAt throws and null is returned.
			if (lines.size() == 0) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}

			try {
				byte[] bytes = (byte[]) lines.elementAt(0);
				lines.removeElementAt(0);
				return bytes;
			} catch (Exception e) {
				return null;
			}
		}

		public synchronized IOException getException()
		{
			return exception;
		}

		public synchronized boolean hasError()
		{
			return _isError;
		}

		public synchronized void setError(boolean error, IOException ex)
		{
			_isError = error;
			exception = ex;
		}

		public void run()
		{
			// Clears any earlier error before reading starts.
			setError(false, null);
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				while (true) {
					// Bytes are collected until a newline, so each line keeps its CR LF; a final
					// partial line without newline is never pushed.
					int data = server._inputStream.read();
					if (data == -1) {
						break;
					}
					buffer.write(data);
					if (data == '\n') {
						push(buffer.toByteArray());
						buffer.reset();
					}
				}
				// Reaching end of stream is recorded as an error too, with a fresh IOException.
				setError(true, new IOException());
			} catch (IOException e) {
				setError(true, e);
			}
		}


	}

	/**
	 * read Response Item
	 * @param item Item
	 */
	void readImap4Item( ImapItem item ) throws ImapParseException, IOException {
		// Only the LIST path passes true; every other read uses false.
		readImap4Item(item,false);
	}
	
	/**
	 * read Response Item
	 * @param item Item
	 * @param bracket [とか]を要素のデリミタとみなすかどうか
	 */
	void readImap4Item( ImapItem item , boolean bracket ) throws ImapParseException, IOException {

		// tokens collects what the tokenizer produces for this one item, and item.parse reads it
		// from index 0.
		Vector tokens = new Vector();
		ImapTokenizer tokenizer = new ImapTokenizer(tokens);

		StringBuffer resp = new StringBuffer();

		// resp only holds the current line for logging: it is cleared at the first byte of each
		// line.
		boolean bLineTop = true;
		
		while( true ) {

			// One byte per read; end of stream throws, so a closed connection never yields a
			// partial item.
			int ch = _inputStream.read();
			if( ch == -1 ) {
				throw new IOException();
			}
			if(bLineTop){
				resp.setLength(0);
			}
			if( ch == '\n' ) {
				Logger.debug("[IMAP RESP][" + _loginname + "]" + resp.toString() );
				bLineTop = true;
			} else {
				bLineTop = false;
				// CR is dropped from the logged line only; the tokenizer below still receives it.
				if( ch != '\r' ) {
					resp.append((char)ch);
				}
			}

			// Each byte becomes one char of the same value, so non-ASCII bytes are not decoded
			// here. The tokenizer's code decides: -1 returns without parsing, 1 parses now, 2
			// parses now except for a Response, which keeps reading, and any other code keeps
			// reading. A Response thus spans lines until the tokenizer returns 1 or -1.
			switch(tokenizer.tokenize((char)ch,bracket)) {
			case -1:
				return;
				
			case 1:
				break;
				
			case 2:
				// Response の場合は続けて読み込む
				if(item instanceof Response) {
					continue;
				}
				break;
				
			default:
				continue;
			}
			Logger.info("[IMAP RESP][" + _loginname + "]" + resp.toString() );

			// A parse result of -1 throws ImapParseException; any other result ends the read.
			int result = item.parse(tokens,0);

			if(result==-1){
				throw new ImapParseException(result, (byte) -1);
			}
			return;
		}
	}

	/**
	 * サーバに対してメールボックス選択コマンドを実行します。
	 * いったんIMAPサーバに対して選択済の場合、最初に選択されているメールボックス
	 * の選択が解除されます。
	 * @param mailbox 選択するメールボックス
	 * @param counts 選択したメールボックス内に存在するメールメッセージの個数
	 * counts[0]の意味：EXISTS
	 * counts[1]の意味：RECENT
	 */
	public boolean selectMailbox(Mailbox mailbox, int[] counts) throws IOException
	{
		// Requires authenticated or selected; selecting again replaces the current mailbox.
		if(!isLogined()){
			Logger.trace("getStatus()=" + getStatus());
			Logger.assertTrue(false,this);
			return false;
		}

		// Per-mailbox values are reset before the command; -1 for permanent flags and UIDNEXT
		// means the reply did not report them.
		_isReadOnly = false;
		_nPermanentFlags = -1;
		_uidNext = -1;

		try{
			Response response = new Response();
			String command = "SELECT \"" + mailbox.toModifiedUTF7(true) + "\"";

			execCommand(command,response);
			
			if(response.getSize()<=0){
				Logger.error("[selectMailbox] response size = 0");
				return false;
			}
			
			Response_tagged tagData =response.getResponseTaged();
			if(tagData==null){
				return false;
			}

			Resp_cond_state state =tagData.getRespCondState();
			if(state==null){
				return false;
			}

			// IMAP puts READ-ONLY or READ-WRITE in the tagged OK, so the tagged text code is
			// examined as well as the untagged ones.
			getFolderInformation(state);
			
			if(state.getState() == 0){
				for(int n=0;n< response.getSize();n++){
					try{
						Response_data data = (Response_data)response.getAt(n);
						try{
							// EXISTS sets counts[0] and RECENT counts[1]; counts needs two
							// elements, and entries the reply does not report keep the caller's
							// values.
							Mailbox_data mailboxData = (Mailbox_data)data.getItemData();
							if(mailboxData.isExistResponce()){
								Logger.assertTrue(counts.length >= 1,this);
								counts[0] = mailboxData.getMessageCount();
							}else if(mailboxData.isRecentResponce()){
								Logger.assertTrue(counts.length >= 2,this);
								counts[1] = mailboxData.getMessageCount();
							}
						}catch(ClassCastException e2){
							// Untagged items that are not mailbox data are tried as condition
							// states, which carry codes such as UIDVALIDITY, UIDNEXT and
							// PERMANENTFLAGS.
							Resp_cond_state state2 = (Resp_cond_state)data.getItemData();
							getFolderInformation(state2);
						}
					}catch(ClassCastException e){
					}
				}
				Logger.trace("MessageCount=" + counts[0] + "," + counts[1]);
				//
				// ステータスの変更
				//
				setStatus(Status.STATE_SELECTED);
				setSelectedMailbox(mailbox);
				return true;
			}else{
				Logger.error("[selectMailbox] Status is not STAT_OK. " + state.getRespText());
				// Under IMAP a failed SELECT leaves no mailbox selected on the server, so an
				// earlier selection drops back to authenticated.
				if(getStatus() == Status.STATE_SELECTED){
					setStatus(Status.STATE_AUTHENTICATED);
				}
				return false;
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Logger.warn(e);
		}
		return false;
	}

	/**
	 * Set by getFolderInformation on a READ-ONLY code and reset at each select.
	 */
	private boolean _isReadOnly;

	/**
	 * 選択したメールボックスのフォルダ属性 READ-ONLYを調べます。
	 * @return READ-ONLYならtrue　それ以外はfalse
	 */
	public boolean isMailboxReadOnly(){
		return _isReadOnly;
	}

	
	/**
	 * Prefixes compared against the upper-cased response text code; the trailing space separates a
	 * keyword from its number.
	 */
	private static String TOP_UIDVARIDTY = "UIDVALIDITY ";
	private static String RESPTEXT_READONLY = "READ-ONLY";
	private static String PERMANENTFLAGS = "PERMANENTFLAGS";
	private static String UIDNEXT = "UIDNEXT ";

	/**
	 * Last UIDVALIDITY reported by a select; a select that reports none leaves the previous value.
	 */
	private long _nUidValidity;

	/**
	 * Last UIDNEXT, or -1 after a select that did not report one.
	 */
	private long _uidNext;

	/** PERMANENTFLAGS のフラグセット */
	private int _nPermanentFlags;

	/**
	 * フォルダ情報の取得
	 */
	private void getFolderInformation(Resp_cond_state state)
	{
		// A null state is ignored.
		if(state==null){
			return;
		}
		// Example: text code UIDVALIDITY 3857529045 gives _nUidValidity 3857529045, and UIDNEXT
		// 4392 gives _uidNext 4392. A number that does not parse throws NumberFormatException,
		// which selectMailbox catches and reports as false.
		String strRespTextCode = state.getRespTextCode().toUpperCase();
		if(strRespTextCode.startsWith(TOP_UIDVARIDTY)){
			String strVaridity = strRespTextCode.substring(TOP_UIDVARIDTY.length());
			strVaridity.trim();
			_nUidValidity = Long.parseLong(strVaridity);
		}
		
		if(strRespTextCode.startsWith(UIDNEXT)){
			String strNext = strRespTextCode.substring(UIDNEXT.length());
			strNext.trim();
			_uidNext = Long.parseLong(strNext);
		}
	
		// READ-ONLY must be the whole code; once set it stays true until the next select.
		if(strRespTextCode.equals(RESPTEXT_READONLY)){
			_isReadOnly = true;
		}
		
		if(strRespTextCode.startsWith(PERMANENTFLAGS)){

			// The first PERMANENTFLAGS code turns the -1 marker into 0 before OR-ing; e.g.
			// PERMANENTFLAGS (\Deleted \Seen \*) gives 0x03. \Recent gets no bit here, since IMAP
			// clients cannot set it.
			if(_nPermanentFlags == -1){
				_nPermanentFlags = 0;
			}

			String text = strRespTextCode.toLowerCase();
			if(text.indexOf("\\answered") != -1 ){
				_nPermanentFlags |= 0x10;
			}
			if(text.indexOf("\\flagged") != -1 ){
				_nPermanentFlags |= 0x04;
			}
			if(text.indexOf("\\draft") != -1 ){
				_nPermanentFlags |= 0x20;
			}
			if(text.indexOf("\\deleted") != -1 ){
				_nPermanentFlags |= 0x01;
			}
			if(text.indexOf("\\seen") != -1 ){
				_nPermanentFlags |= 0x02;
			}
		}
	}
	
	private void setSelectedMailbox(Mailbox mailbox) {
		_selectedMailbox = mailbox;
	}
	
	
	/** コマンドを送信します。 */
	synchronized void writeCommand(String command) throws IOException
	{
		// タグ番号を1加算
		_tagNumber++;
		// リクエストタグ作成(A0000 ...)
		String commandLine = 
			new StringBuffer()
			.append("A")
			.append(Integer.toString(_tagNumber))
			.append(" ")
			.append(command)
			.append("\r\n")
			.toString();

		
		// Tags have no padding: the fifth command since class load is A5. The counter is static,
		// so all instances share one sequence. LOGIN is logged without its arguments, so the
		// password does not reach the log.
		if( command.startsWith("LOGIN")) {
			Logger.info("[IMAP REQ ]["
				+ _loginname + "]"+ 
				new StringBuffer()
				.append("A")
				.append(Integer.toString(_tagNumber))
				.append(" LOGIN...")
				.toString());
		} else {
			Logger.info("[IMAP REQ ]["
				+ _loginname + "]"+ 
				new StringBuffer()
				.append("A")
				.append(Integer.toString(_tagNumber))
				.append(" ")
				.append(command)
				.toString());
		}

		// Code.getRawBytes turns the line into the bytes sent; the flush pushes the whole line out
		// before the reply is read.
		byte[] bytes = Code.getRawBytes(commandLine);
		_outputStream.write(bytes,0,bytes.length);
		_outputStream.flush();
	}



	/**
	 * ユーザが参加可能なメールボックスの名前を全て取得します。
	 * @return メールボックス名、メールボックスが1つも存在しない場合はnull
	 */
	public MailboxAttribute[] getMailboxList() throws IOException,IllegalStateException {
		// Needs a login; the namespace path is taken whenever the server advertised NAMESPACE,
		// before the server type is considered.
		if(getStatus()!=Status.STATE_AUTHENTICATED
			&& getStatus()!=Status.STATE_SELECTED){
			throw new IllegalStateException();
		}
		//
		// namespaceがサポートされているときはそれを優先する。
		//
		if( _isSupprtNameSpace ){
			Response response = new Response();
			execCommand("NAMESPACE", response);
			// A failed NAMESPACE, or one without a parsed reply, gives an empty array rather than
			// falling back to another strategy.
			if( response.getStateCode() != 0 ){
				return new MailboxAttribute[0];
			}
			GetNamespaceVisitor visitor = new GetNamespaceVisitor();
			response.accept(visitor);
			if(visitor.item == null){
				return new MailboxAttribute[0];
			}
			
			Namespace_response nameSpaceResp = visitor.item;
			
			Vector result = new Vector();
			Namespace_item[] items;
			
			// Each prefix of each of the three namespace groups is listed with a * wildcard, e.g.
			// prefix INBOX. lists INBOX.*, all into one vector.
			items = nameSpaceResp.getUserNamespace().getNamespaceItems();
			for(int n=0;n<items.length;n++){
				getMailboxList(items[n].getPrefix()+"*",result);
			}
			items = nameSpaceResp.getSharedNamespace().getNamespaceItems();
			for(int n=0;n<items.length;n++){
				getMailboxList(items[n].getPrefix()+"*",result);
			}
			items = nameSpaceResp.getPublicNamespace().getNamespaceItems();
			for(int n=0;n<items.length;n++){
				getMailboxList(items[n].getPrefix()+"*",result);
			}
			//
			// INBOX を取得し、最初に見つかった INBOX を一つ取り除く
			//
			if(getMailboxList("\"\"","\"inbox\"",result)){
				for(int n=0;n<result.size();n++){
					MailboxAttribute attr = (MailboxAttribute)result.elementAt(n);
					if("INBOX".compareTo(attr.getName()) == 0){
						result.removeElementAt(n);
						break;
					}
				}
			}
			
			//
			// 重複を解消する
			//
			java.util.Set set = new HashSet();
			for(int n=0;n<result.size();n++){
				set.add(result.elementAt(n));
			}
			
			MailboxAttribute[] mailboxes = new MailboxAttribute[set.size()];
			Iterator it = set.iterator();
			int cnt=0;
			while(it.hasNext()){
				MailboxAttribute mbox = (MailboxAttribute)it.next();
				mailboxes[cnt++] = mbox;
			}
			
			return mailboxes;
		}else if(_serverType==ServerType.CYRUS
			|| _serverType==ServerType.COURIER){
			// These two server types list only INBOX and its children; other servers list
			// everything with *.
			return getMailboxList_mirapoint();
		}else {
			return getMailboxList_default();
		}
	}
	
	private boolean getMailboxList(String filter,Vector result)
	throws IOException {
		try{
			// The filter is quoted with an empty reference; errors other than IOException are
			// logged and give false.
			if(getMailboxList("\"\"","\""+filter+"\"",result)){
				return true;
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch(Exception e){
			Logger.warn(e);
		}
		return false;
	}
	/**
	 * 全てのメールボックスを取得します。
	 */
	private MailboxAttribute[] getMailboxList_default()
	throws IOException {
		
		try {
			Vector result = new Vector();
			// null when LIST fails, an empty array when it succeeds with no mailboxes.
			if(!getMailboxList("\"\"", "\"*\"",result)){
				return null;
			}
			MailboxAttribute[] mailboxes = new MailboxAttribute[result.size()];
			result.copyInto(mailboxes);
			return mailboxes;
			
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Logger.warn(e);
		}
		return null;
	}

	/**
	 * INBOX と INBOX 配下のメールボックスを取得します。
	 */
	private MailboxAttribute[] getMailboxList_mirapoint()
	throws IOException {
		
		Vector vec = new Vector();

		try {
			Vector result = new Vector();
			// A failed LIST of inbox with nothing collected gives null; otherwise its entries
			// start the result.
			if(!getMailboxList("\"\"", "\"inbox\"",result)){
				if(result.size()==0){
					return null;
				}
			}
			vec = (Vector)result.clone();
			
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Logger.warn(e);
			return null;
		}

		try {
			Vector result = new Vector();
			// Children are listed with the pattern inbox.*, which uses . as separator; failures
			// here are logged and the INBOX entries alone are returned.
			if(getMailboxList("\"\"", "\"inbox.*\"",result)){
				
				if(result.size()>0){
					for(int i=0;i<result.size();i++){
						vec.addElement(result.elementAt(i));
					}
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Logger.warn(e);
		}
		

		//
		// まったく mailbox がない場合
		//
		if(vec.size()==0){
			// null when neither listing found a mailbox.
			return null;
		}

		MailboxAttribute[] mailboxes = new MailboxAttribute[vec.size()];
		vec.copyInto(mailboxes);
		return mailboxes;
	}

	/**
	 * ユーザが参加可能なメールボックスの名前を全て取得します。
	 * @return メールボックス名
	 */
	boolean getMailboxList( String reference, String mailboxName,Vector mailboxes )
		throws ImapParseException, IOException {

		// コマンド送信
		Response response = new Response();
		
		// Callers pass reference and name already quoted, e.g. "" and "*" give LIST "" "*"; the
		// name is converted with Mailbox.toModifiedUTF7 first.
		String command = 
			new StringBuffer()
			.append("LIST ")
			.append(reference)
			.append(" ")
			.append(Mailbox.toModifiedUTF7(mailboxName,false))
			.toString();
		
		
		// bracket true makes the tokenizer treat [ and ] as delimiters for the LIST reply.
		execCommand(command,response,true);

		// 返信チェック
		if(response.getStateCode()!=0) {
			return false;
		}

		for(int n=0;n< response.getSize();n++) {
			try {
				Response_data responce_data = (Response_data)response.getAt(n);
				Mailbox_data mailbox_data = (Mailbox_data)responce_data.getItemData();
				Mailbox_list mailbox_list = mailbox_data.getMailboxList();
				if(mailbox_list!=null) {
				
					// Each entry with a non-empty delimiter overwrites _delimiter, so the last
					// such entry wins.
					String delim = mailbox_list.getDelimiter();
					if(!Text.isEmpty(delim)) {
						_delimiter = mailbox_list.getDelimiter();
					}
					
					MailboxAttribute mbox = mailbox_list.getMailboxInfo();
					if(mbox!=null) {
						mailboxes.addElement(mbox);
					}
				}
			} catch (ClassCastException e) {
			}
		}

		// True even when no entries were added; new entries are appended to the caller's vector.
		return true;
	}
	
	/**
	 * メールボックスのステータス情報を取得します。
	 * @param mailbox メールボックス
	 * @param mailboxStatus ステータスオブジェクト
	 */
	public boolean getMailboxStatus(Mailbox mailbox, MailboxStatus mailboxStatus)
	throws IOException {

		// Requires a login but not a selected mailbox.
		if(!isLogined()){
			return false;
		}
		try {
			// コマンド送信
			Response response = new Response();
			
			// Example: mailbox INBOX gives STATUS "INBOX" (MESSAGES RECENT UNSEEN UIDNEXT).
			String strCmd = new StringBuffer()
			.append("STATUS \"")
			.append(mailbox.toModifiedUTF7(true))
			.append("\" (MESSAGES RECENT UNSEEN UIDNEXT)")
			.toString();
			
			execCommand(strCmd, response);
			
			if(response.getSize()<=0){
				return false;
			}

			Response_tagged taggedData =response.getResponseTaged();
			if(taggedData==null){
				return false;
			}
			
			Resp_cond_state _state = taggedData.getRespCondState();
			if(_state==null || _state.getState()!=0) {
				return false;
			}

			// The first Status_list is copied into mailboxStatus; with none found the method still
			// returns true and mailboxStatus keeps its old values.
			for(int n=0;n< response.getSize();n++) {
				try {
					Response_data data = (Response_data)response.getAt(n);
					Mailbox_data mailboxData = (Mailbox_data)data.getItemData();
					Status_list status = mailboxData.getStatusList();
					if(status!=null) {
						mailboxStatus.setStatus(status);
						return true;
					}
				} catch (ClassCastException e) {
				}
			}
			
			return true;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
		}
		
		// Non-IO exceptions are swallowed and give false.
		return false;
	}

	/**
	 * メールボックスを削除します。
	 * @param mailbox メールボックス
	 */
	public boolean deleteMailbox(Mailbox mailbox)
	throws IOException {

		// Returns false when not logged in instead of the IllegalStateException execSimpleCommand
		// would throw.
		if(!isLogined()){
			return false;
		}
		String strCmd = new StringBuffer()
			.append("DELETE \"")
			.append(mailbox.toModifiedUTF7(true))
			.append("\"")
			.toString();
		
		return execSimpleCommand(strCmd);
	}
	
	/**
	 * メールボックスを作成します。
	 * @param mailbox メールボックス
	 */
	public boolean createMailbox(Mailbox mailbox)
	throws IOException {

		// Same login check as deleteMailbox; the name is sent quoted in modified UTF-7 form.
		if(!isLogined()){
			return false;
		}
		
		String strCmd=new StringBuffer()
		.append("CREATE \"")
		.append(mailbox.toModifiedUTF7( true ))
		.append("\"")
		.toString();
		
		return execSimpleCommand(strCmd);
	}


	/**
	 * メールボックスの名前を変更します。
	 * @param oldMailbox 旧メールボックス
	 * @param newMailbox 新しいメールボックス
	 */
	public boolean renameMailbox(Mailbox oldMailbox, Mailbox newMailbox)
		throws IOException {

		if(!isLogined()){
			return false;
		}
		
		// Both names are converted the same way and quoted; the server's tagged reply is the only
		// result.
		String strCmd=
			new StringBuffer()
			.append("RENAME \"")
			.append(oldMailbox.toModifiedUTF7(true))
			.append("\" \"")
			.append(newMailbox.toModifiedUTF7(true))
			.append("\"")
			.toString();
				
		return execSimpleCommand(strCmd);
	}
	
	String toRemoteMailboxName(String localName)
	{
		// Converts with Utf7.unicodeToUtf7Imap4 and decodes the bytes as UTF-8; used for names
		// given as plain strings, while Mailbox objects convert themselves.
		byte[] remote = Utf7.unicodeToUtf7Imap4(localName);
		try {
			return new String(remote ,"UTF8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached in practice; only
			// the message would be kept.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * フラグを変更します。
	 * @param envelope エンベロープ
	 * @param isAddFlags 追加 true / 削除 false
	 * @param nFlagList 追加または削除するフラグ ORの集合で表す
	 * @return フラグの更新結果(正常に更新されたらtrue / エラーがあった場合はfalse)
	 */
	public boolean modifyFlags(jp.co.pellarex.mail.Envelope envelope,boolean isAddFlags, int nFlagList)
	throws IOException,IllegalStateException {

		// Needs a selected mailbox; unlike the UID-string form, this one skips flags the envelope
		// already has.
		if(getStatus()!=Status.STATE_SELECTED) {throw new java.lang.IllegalStateException();
		}

		//------------------------------------------
		// フラグ文字列生成
		//------------------------------------------
		String strFlags = new String();

		// \Deleted is sent only when it changes something: adding it to a deleted message or
		// removing it from an undeleted one is skipped.
		if((nFlagList & 0x01 )!=0) {
			if((envelope.isDeleted() && isAddFlags)
			 ||(!envelope.isDeleted() && !isAddFlags)
			 ) {
			} else {
				strFlags = "\\Deleted";
			 }
		}

		// \Seen uses isNewMessage as its inverse: adding Seen to a message that is not new, or
		// removing it from a new one, is skipped. Example: a new message, add, 0x02|0x04 gives
		// \Seen \Flagged.
		if((nFlagList & 0x02)!=0) {
			if((!envelope.isNewMessage() && isAddFlags)
			 ||(envelope.isNewMessage() && !isAddFlags)
			 ) {
			} else {
				if(strFlags.length()>0) strFlags += " ";
				strFlags += "\\Seen";
			 }
		}
		// \Flagged and \Answered are sent without checking the envelope; bits 0x08 and 0x20 are
		// not handled here.
		if((nFlagList & 0x04)!=0) {
			if(strFlags.length()>0) strFlags += " ";
			strFlags += "\\Flagged";
		}
		if((nFlagList & 0x10)!=0) {
			if(strFlags.length()>0) strFlags += " ";
			strFlags += "\\Answered";
		}
			
		// Nothing left to change, so no command is sent.
		if(strFlags.length()==0) {
			// 既に望み通りのフラグになっている
			return true;
		}
		
		// Example: adding \Seen sends UID STORE, the envelope's UID and +FLAGS (\Seen); + adds and
		// - removes the listed flags.
		String strCmd = new StringBuffer()
			.append("UID STORE ")
			.append(envelope.getUid())
			.append(" ")
			.append(isAddFlags ? "+" : "-")
			.append("FLAGS (")
			.append(strFlags)
			.append(")")
			.toString();
		
		if(!execSimpleCommand(strCmd)) {
			return false;
		}
		// The local envelope is updated only after the server accepted the store, and before
		// CHECK; a failed CHECK still returns false with the envelope already changed.
		envelope.modifyFlags(isAddFlags,nFlagList);
		
		// CHECKコマンド発行
		if(!execSimpleCommand("CHECK")) {
			return false;
		}
		return true;
	}

	/**
	 * NOOPコマンドを発行します
	 */
	public void noop() throws IllegalStateException, IOException {
		// The result is ignored; the call still requires a login and reads the tagged reply, so a
		// broken connection surfaces as IOException.
		execSimpleCommand("NOOP");
	}

	/**
	 * フラグを変更します。
	 * @param uid メールUID
	 * @param isAddFlags 追加 true / 削除 false
	 * @param nFlagList 追加または削除するフラグ ORの集合で表す
	 * @return フラグの更新結果(正常に更新されたらtrue / エラーがあった場合はfalse)
	 */
	public boolean modifyFlags(long uid,boolean isAddFlags, int nFlagList)
	throws IOException {

		// Delegates with the UID as a one-element set.
		return modifyFlags(Long.toString(uid),isAddFlags,nFlagList);
	}
	
	/**
	 * フラグを変更します。
	 * @param uids メールUID
	 * @param isAddFlags 追加 true / 削除 false
	 * @param nFlagList 追加または削除するフラグ ORの集合で表す
	 * @return フラグの更新結果(正常に更新されたらtrue / エラーがあった場合はfalse)
	 */
	public boolean modifyFlags(String uids,boolean isAddFlags, int nFlagList)
	throws IOException,IllegalStateException {

		// uids goes into the command as given, so a UID set such as 3:7 or 3,5 works; no envelope
		// check is done.
		if(getStatus()!=Status.STATE_SELECTED) {
			throw new java.lang.IllegalStateException();
		}

		//------------------------------------------
		// フラグ文字列生成
		//------------------------------------------
		String strFlags = new String();

		// Same bit layout as getFlags; e.g. 0x05 gives \Deleted \Flagged.
		if((nFlagList & 0x01 )!=0) {
			strFlags = "\\Deleted";
		}

		if((nFlagList & 0x02)!=0) {
			if(strFlags.length()>0) strFlags += " ";
			strFlags += "\\Seen";
		}
		if((nFlagList & 0x04)!=0) {
			if(strFlags.length()>0) strFlags += " ";
			strFlags += "\\Flagged";
		}
		if((nFlagList & 0x10)!=0) {
			if(strFlags.length()>0) strFlags += " ";
			strFlags += "\\Answered";
		}
			
		if(strFlags.length()==0) {
			// 変更するフラグがない
			return true;
		}
		
		String strCmd = new StringBuffer()
			.append("UID STORE ")
			.append(uids)
			.append(" ")
			.append(isAddFlags ? "+" : "-")
			.append("FLAGS (")
			.append(strFlags)
			.append(")")
			.toString();

		// STORE then CHECK; either failing gives false, and the store stays done if only CHECK
		// fails.
		if(!execSimpleCommand(strCmd)) {
			return false;
		}
		// CHECKコマンド発行
		if(!execSimpleCommand("CHECK")) {
			return false;
		}
		return true;
	}
	
	/**
	 * クローズします。
	 * @return なんらかのエラーが発生した場合は false / 正常に処理された場合は trueが戻ります。
	 * @throws IOException 
	 */
	public boolean closeMailbox()
	throws IOException {

		// Only valid when selected; returns false otherwise instead of throwing.
		if(getStatus()!=Status.STATE_SELECTED) {
			return false;
		}
		
		// Under IMAP, CLOSE also expunges messages marked \Deleted; only on success does the state
		// go back to authenticated.
		if(!execSimpleCommand("CLOSE")) {
			return false;
		}

		setStatus(Status.STATE_AUTHENTICATED);

		return true;
	}
	
	/** サーバ上でのクローズ操作は何もせず、内部状態だけクローズ済みにします。 */
	public boolean closeMailboxNoExpunge(){
	
		// Only the local state changes; the server keeps the mailbox selected and nothing is
		// expunged.
		if(getStatus()!=Status.STATE_SELECTED) {
			return false;
		}
		
		setStatus(Status.STATE_AUTHENTICATED);
		
		return true;
	}
	
	
	/**
	 * Expunge コマンドを送信して、削除マークのついたメールを完全削除します。
	 * @return  なんらかのエラーが発生した場合は false / 正常に処理された場合は trueが戻ります。
	 */
	public boolean expungeMessage() throws IOException, IllegalStateException  {

		if(getStatus() != Status.STATE_SELECTED) {throw new java.lang.IllegalStateException();
		}
		// Removes messages marked \Deleted for good; the untagged EXPUNGE replies are not
		// examined.
		if(execSimpleCommand("EXPUNGE")){
			return true;
		}else {
			Logger.debug("ImapServer#expungeMessage() EXPUNGE Failed");
			return false;
		}
	}

	/**
	 * メッセージをコピーします。
	 * @param uid メールUID
	 * @param destFolder
	 */
	public boolean copyMessage(long uid, String destFolder)
	throws IOException {
	
		// Single UID as the set.
		return copyMessage(Long.toString(uid),destFolder);
	}

	/**
	 * Quota Extension サポートサーバーかどうか
	 */
	public boolean isSupportQuotaExtension(){
		// Reflects the last capability call, which connect runs.
		return _isSupportQuotaExtension;
	}

	class GetQuotaVisitor extends ImapItemVisitor {
		/**
		 * Collects the resource from each Quota_resource item the response hands to visit.
		 */
		Vector items = new Vector();
		public void visit(Quota_resource item) {
			QuotaResource res
				= item.getQuotaResource();
			items.addElement(res);
		}
		QuotaResource[] getQuotaResources() {
			// null when the reply had no quota resources, not an empty array.
			if(items.size()==0){
				return null;
			}
			QuotaResource[] resources = new QuotaResource[items.size()];
			for(int n=0;n<items.size();n++){
				resources[n] = (QuotaResource)items.elementAt(n);
			}
			return resources;
		}
	}
	/**
	 * 指定されたフォルダが所属する quota root の内容を取得します。
	 * @param quotaRoot
	 */
	public QuotaResource[] getQuotaRoot(String quotaRoot)
	throws IOException {
		try{
			Response response = new Response();
			// No capability check is made here; callers can consult isSupportQuotaExtension first.
			// The folder name is converted with toRemoteMailboxName.
			String cmd = new StringBuffer()
				.append("GETQUOTAROOT \"")
				.append(toRemoteMailboxName(quotaRoot))
				.append("\"")
				.toString();

			execCommand(cmd, response);
			// A non-zero state gives null, the same as a reply without resources.
			if(response.getStateCode() != 0) {
				return null;
			}
			GetQuotaVisitor visitor = new GetQuotaVisitor();
			response.accept(visitor);
			return visitor.getQuotaResources();
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			Logger.warn(e);
		}
		return null;
	}


	/**
	 * メッセージをコピーします。
	 * @param uids メールUID
	 * @param destFolder
	 */
	public boolean copyMessage(String uids, String destFolder)
	throws IOException {

		
		// Example: uids 3:5 and folder Archive give UID COPY 3:5 "Archive", with the name
		// converted first.
		String strCmd=
			new StringBuffer()
			.append("UID COPY ")
			.append(uids)
			.append(" \"")
			.append(toRemoteMailboxName(destFolder))
			.append("\"")
			.toString();
			
		try {
			// No state check here; execSimpleCommand throws IllegalStateException when not logged
			// in.
			if( execSimpleCommand( strCmd ) ){
				return true;
			}
			Logger.debug("ImapServer#copyMessage() copying failed");
			
		} catch (IOException ioe) {
			throw ioe;
		}
		return false;
	}
	
	
	private String getHeaderFields(){
		
		//
		// courier だけ特殊にしてみる。
		//
		if(_serverType==ServerType.COURIER){
			// One server type gets the whole HEADER section; all others get only the listed header
			// fields.
			return "HEADER";
		}

		return "HEADER.FIELDS (subject to cc reply-to date from Message-Id References In-Reply-To content-type)";
	}


	public void setSoTimeout(int i) throws SocketException {

		// Needs a connected socket; the timeout applies to every later read, including
		// readImap4Item, which then gets a SocketTimeoutException, an IOException.
		_socket.setSoTimeout(i);
	}
	
	/**
	 * namespace処理に対する Visitor
	 */
	class GetNamespaceVisitor extends ImapItemVisitor {
		
		/**
		 * Holds the NAMESPACE reply, or null if the response had none; a later one replaces an
		 * earlier one.
		 */
		Namespace_response item = null;
		
		public void visit(Namespace_response item) {
			this.item = item;
		}

	}
	
	/*
	Namespace-response            =  "*" SP "NAMESPACE" SP Namespace SP
									Namespace SP Namespace

	Examples:    C: A001 NAMESPACE
				S: * NAMESPACE (("" "/")) NIL NIL
				S: A001 OK NAMESPACE command completed
	*/
	void getNamespace() throws ImapParseException, IOException  {
		
		// Returns quietly when NAMESPACE was not advertised, the command failed or no reply item
		// was parsed.
		if(!_isSupprtNameSpace){
			return;
		}
		
		Response response = new Response();
		
		execCommand("NAMESPACE", response);
		
		if(response.getStateCode() != 0){
			return;
		}
		GetNamespaceVisitor visitor = new GetNamespaceVisitor();
		response.accept(visitor);
		if(visitor.item == null){
			return;
		}

		Namespace_response nameSpaceResp = visitor.item;

		//Namespace-response 	= 	"*" SP "NAMESPACE" SP Namespace SP Namespace SP Namespace
		Namespace namespace = nameSpaceResp.getUserNamespace();
		// Only the namespace from getUserNamespace is printed, as prefix and delimiter pairs;
		// nothing is stored.
		Namespace_item[] items = namespace.getNamespaceItems();
		for(int n=0;n<items.length;n++){
			System.out.println("namespace[shared]["+n+"]"+items[n].getPrefix()+","+items[n].getDelimiter());
		}
		
		
	}


	/*
	SETACL <mailbox> <user> <rights>

	[rights]=====================
		l lookup (mailbox is visible to LIST/LSUB commands)
		r read (SELECT the mailbox, perform CHECK, FETCH, PARTIAL,
			    SEARCH, COPY from mailbox)
		s keep seen/unseen information across sessions (STORE
			    SEEN flag)
		w write (STORE flags other than SEEN and DELETED)
		i insert (perform APPEND, COPY into mailbox)
		p post (send mail to submission address for mailbox,
			    not enforced by IMAP4 itself)
		c create (CREATE new sub-mailboxes in any
			    implementation-defined hierarchy)
		d delete (STORE DELETED flag, perform EXPUNGE)
		a administer (perform SETACL/DELETEACL/GETACL/LISTRIGHTS)
	==============================
	*/
	
	public boolean setAcl( String mailbox , String targateUser, String rights )
	throws ImapParseException, IOException {


		// Without ACL in the capabilities no command is sent and false is returned.
		if(!_isSupprtACL){
			return false;
		}

		Response response = new Response();
		// rights goes in unquoted, e.g. lrsipcda, while mailbox and user are quoted; the mailbox
		// is converted by toRemoteMailboxName.
		String cmd = new StringBuffer()
			.append("SETACL \"")
			.append(toRemoteMailboxName(mailbox))
			.append("\" \"")
			.append(Imap4Helper.toQuotedString(targateUser))
			.append("\" ")
			.append(rights)
			.toString();
		
		execCommand(cmd,response);
		
		if(response.getStateCode() != 0){
			return false;
		}
		
		return true;
	}
	
	public static void main(String[] args) {
		// Demonstration run: args are host, user and password on port 143. Steps follow protocol
		// order: connect, login, select, then commands that need a selected mailbox.
		ImapServer server = new ImapServer();
		
		String mboxname = "Folder";
		
		try {
		if(!server.connect(args[0], DEFAULT_PORT)){
			System.out.println("connect fail");
			return;
		}
		
		if(!server.login(args[1], args[2])){
			System.out.println("login fail");
			return;
		}

		if(server._isSupprtNameSpace){
			server.getNamespace();
		}
		
		if(server._isSupprtACL){

			// Grants the listed rights on Folder to sampleuser when ACL is supported.
			if(!server.setAcl(mboxname,"sampleuser","lrsipcda")){
				System.out.println("acl fail");
			}else{
				System.out.println("acl OK");
			}
			
			
		}
		
		int[] counts = new int[2];
		// counts needs two entries, for EXISTS and RECENT.
		if(!server.selectMailbox(new Mailbox(mboxname),counts)){
			System.out.println("selectMailbox fail");
			return;
		}
		System.out.println("selectMailbox="+counts[0]+","+counts[1]);
		
		
		MailboxAttribute[] mboxes = server.getMailboxList();
		
		if(mboxes!=null){
		
			for(int n=0;n<mboxes.length;n++){
			}
		}


		QuotaResource[] res = server.getQuotaRoot(mboxname);
		
		if(res!=null) {
			for(int n=0;n<res.length;n++){
				System.out.println(
					res[n].name+","+res[n].usage+","+res[n].limit);
			}
		}
		
		long[] uids;
		
		MailboxStatus st = new MailboxStatus();
		if( server.getMailboxStatus(new Mailbox(mboxname), st) ){
			
			System.out.println(st.getTotalCount()+","+st.getRecentCount()+","+st.getUnseenCount()+","+st.getUIDNext());
		}
		
		// UIDs of all undeleted messages; only the first five are examined below.
		uids = server.search("ALL UNDELETED", true);
		
		if(uids!=null){
			for(int n=0;n<uids.length;n++){
				System.out.println("*="+uids[n]);
			}

			for(int n=0;n<Math.min(uids.length,5);n++){


			jp.co.pellarex.mail.Envelope env = server.getEnvelope(uids[n]);
			
			// Removes and then re-adds \Answered (0x10) on each message.
			if(!server.modifyFlags(uids[n], false, 0x10)){
				System.out.println("modifyFlags fail!!!");
			}
			if(!server.modifyFlags(uids[n], true, 0x10)){
				System.out.println("modifyFlags fail(2)!!!");
			}
			
			System.out.println("["+env.getSubject()+"]");
			
			MimeContent c = server.getMessage(uids[0], true);
			
			if(c == null){
				System.out.println("????");
			}
			
			
			}
		}
		
		System.out.println("====getMessageList====");
		
		Vector messages = new Vector();
		// Offset 0 with count 0 fetches envelopes from message 1 to the last.
		if(!server.getMessageList(0, 0, messages)){
			System.out.println("getMessageList fail");
			return;
		}
		
		for(int n=0;n<messages.size();n++){
			jp.co.pellarex.mail.Envelope env = (jp.co.pellarex.mail.Envelope)messages.elementAt(n);
			
			System.out.println("["+n+"]["+env.getUid().longValue()+"] "+env.getSubject());
		}
		
		//
		// プログラム終了時には逐次closeすること
		//
		server.closeMailbox();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		// Exit is forced after the run whether or not it failed; the early returns skip it.
		java.lang.System.exit(0);
	}
	
	/**
	 * メールボックス名存在チェック
	 * @param mailbox
	 * @return
	 * @throws IOException
	 */
	public boolean isMailboxExist(String mailbox) throws IOException {
		// The name is used as a LIST pattern, so * or % in it match other mailboxes; a failed LIST
		// leaves result empty and gives false.
		Vector result = new Vector();
		getMailboxList(mailbox,result);
		
		if ( result.size() > 0 )
			return true;
		else
			return false;
	}
}
