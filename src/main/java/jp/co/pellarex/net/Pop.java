/*
 * Implements a POP3 client over a plain TCP socket, with a small MIME parser for the messages it
 * fetches. connect reads the greeting and login sends USER and PASS. getMailboxStatus then runs
 * STAT and one "UIDL n" per message to fill two lookup maps, one keyed by POP message number and
 * one by UIDL. getMessage, getEnvelope, deleteMessage, getEntireMessage, getIndexFor and isDeleted
 * all look messages up in those maps. Every command passes through writeCommand and
 * execCommand/readResponse, which log the request and reply and mask the PASS argument. getMessage
 * hands the TOP reply to the inner MessageParser, and a SectionAssignVisitor then numbers the
 * resulting content tree.
 */
package jp.co.pellarex.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.pellarex.mail.CapsuledContent;
import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MessageBody;
import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.MultiPartContent;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/**
 * POP3 通信ユーティリティー
 */
public class Pop {

	/**
	 * Popインデックス保存クラス
	 */
	class PopMessage {
		PopMessage(String uidl, int number) {
			this.uidl = uidl;
			this.number = number;
		}
		/**
		 * uidl is the server's unique id for the message; number is the 1-based POP message number
		 * that TOP, RETR, DELE and LIST take.
		 */
		String uidl;
		int number;
		/**
		 * Set only by deleteMessage and read by isDeleted(String).
		 */
		boolean isDeleted = false;
	}

	/**
	 * Keyed by UIDL string and filled by getMailboxStatus. It is null before that call and after
	 * reset, and then every uid lookup below misses.
	 */
	HashMap messageToUidlMap;
	/**
	 * Keyed by Long 1-based message number. getMailboxStatus puts a separate PopMessage instance
	 * here from the one in messageToUidlMap.
	 */
	HashMap messageToNumberMap;

	public  static  final  int DISCONNECTED  = 0; 	//< 未接続
	public  static  final  int CONNECTED     = 1;	//< サーバへ接続済み
	public  static  final  int LOGIN         = 2;	//< ログイン済み
	/**
	 * Used by connect(host).
	 */
	public  static  final  int DEFAULT_PORT = 110;
	/**
	 * Default line count sent with TOP by getMessage, so only that many body lines are fetched per
	 * message.
	 */
	public  static  final  int DEFAULT_MAX_MESSAGE_LINES = 5000;

	/**
	 * The socket and both streams are opened in connect(host, port); reset and logout clear only
	 * the socket reference.
	 */
	protected  Socket _socket;
	protected  BufferedInputStream  _in;
	protected  BufferedOutputStream _out;

	/**
	 * Changed by setMaxMessageLines and read when getMessage builds its TOP command.
	 */
	private int _maxMessageLines = DEFAULT_MAX_MESSAGE_LINES;
	/**
	 * Written by connect, login, logout and reset; getState and isLogined report it.
	 */
	protected  int _state 		= DISCONNECTED;

	/**
	 * Used only as a tag in log lines; it keeps this masked value until login stores the user
	 * name.
	 */
	protected  String    _loginname  = "********";
	/**
	 * Zero leaves the socket's read timeout untouched; any other value is passed to
	 * Socket.setSoTimeout, which takes milliseconds.
	 */
	private int timeout = 0;

	/*----------------------------------------------------------------
	// コンストラクタ
	----------------------------------------------------------------*/
	/** コンストラクタ */
	public Pop() {
		// Starts with no socket, no maps and state DISCONNECTED.
		reset();
	}
	/**
	 * Applied only when connect creates the socket, so it must be set before connect to have any
	 * effect.
	 */
	public void setSoTimeout(int timeLimit) {
		timeout  = timeLimit;
	}
  /**
   * 状態を取得
   *
   * @return ステータス
   */
  public int getState() { return _state; }

	/** デストラクタ */
	protected void finalize() {
		try {
			// Closes a socket still open when the object is collected; close errors are ignored.
			if (_socket != null) _socket.close();
		}
		catch (Exception e) { }
	}

	/**
	 * 受信する最大行数
	 */
	public void setMaxMessageLines(int line) {
		// Takes effect on the next getMessage call.
		_maxMessageLines = line;
	}

	/**
	 * 接続を初期状態に戻す
	 */
	public void reset() {
		// The socket is closed quietly, because an error on close is of no use once the connection
		// is being discarded.
		if (_socket != null) {
			try {
				_socket.close();
			}
			catch (IOException e) { }
		};
		// Dropping both maps means getMailboxStatus must run again after reconnecting before any
		// uid lookup can succeed.
		_socket           			  = null;
		messageToNumberMap	= null;
		messageToUidlMap		  = null;
		_state                        = DISCONNECTED;
	}

	/*----------------------------------------------------------------
	// サーバへ接続する
	/**
	* 指定したサーバーのデフォルトポート (110) に接続する
	* @param  host   サーバー
	* @exception java.io.IOException				ネットワークエラーが発生した
	* @exception jp.co.pellarex.net.PopException	POP のエラー応答があった
	*/
	public void connect(String host) throws IOException, PopException {
		connect(host, DEFAULT_PORT);
		_state = CONNECTED;
	}

	/*----------------------------------------------------------------
	// サーバーのポートを指定して接続する
	/**
	 * 任意のポートで接続を行う
	 * @param  host   サーバー
	 * @param  port   ポート
	 * @exception java.io.IOException				ネットワークエラーが発生した
	 * @exception jp.co.pellarex.net.PopException	POP のエラー応答があった
	 */
	public void connect(String host, int port) throws IOException, PopException {
		// The timeout is applied before the first read, so the greeting read below already honours
		// it.
		_socket = new Socket (host, port);
		if( timeout != 0){
			_socket.setSoTimeout(timeout);
		}
		_in             = new BufferedInputStream(_socket.getInputStream());
		_out            = new BufferedOutputStream(_socket.getOutputStream());
		// Consumes the server greeting. A reply other than "+OK" throws PopException before the
		// state becomes CONNECTED.
		readResponse();
		_state       = CONNECTED;
	}

	/**
	 * Gives every visited node a section name from a counter starting at 1, in the order accept
	 * visits them. Headers and bodies also take a number, so the first visited node gets "1", the
	 * next "2", and so on.
	 */
	class SectionAssignVisitor extends MessageVisitor {
		int number = 1;
		public void visit(CapsuledContent message, int level) {
			message.setSectionName(Integer.toString(number++));
		}
		public void visit(MessageBody body, int level) {
			body.setSectionName(Integer.toString(number++));
		}
		public void visit(MessageHeader header, int level) {
			header.setSectionName(Integer.toString(number++));
		}
		public void visit(MimeHeader header, int level) {
			header.setSectionName(Integer.toString(number++));
		}
		public void visit(MultiPartContent message, int level) {
			message.setSectionName(Integer.toString(number++));
		}
		public void visit(SimpleContent message, int level) {
			message.setSectionName(Integer.toString(number++));
		}
	}

	/**
	 * Parses a message from a fixed local file, numbers its sections and prints the class of the
	 * root content.
	 */
	public void parseTest() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader("c:\\temp\\msg.txt"));
		MessageParser parser = new MessageParser();
		MimeContent ct = parser.parse(reader);
		ct.accept(new SectionAssignVisitor(), 0);
		System.out.println(ct.getClass().getName());
	}

	/**
	 * Parses message text into a content tree. One instance serves one top-level parse, because
	 * the unstuff flag is switched off once the outermost message has been read.
	 */
	class MessageParser {

		/**
		 * Dot-unstuffing is wanted only on the outer message text read from the server; nested
		 * parts are parsed from text that was already unstuffed.
		 */
		private boolean unstuff = true;

		public MimeContent parse(BufferedReader reader) throws IOException {
			return parse(reader, true);
		}

		/**
		 * Reads everything up to and including the first empty line as header and the rest as
		 * body, then builds a multipart, rfc822 or single-part node from the header's content
		 * type.
		 */
		private MimeContent parse(BufferedReader aReader, boolean isMessage) throws IOException {
			BufferedReader reader = aReader;
			boolean isHeader = true;
			StringBuffer headerBuffer = new StringBuffer();
			StringBuffer body         = new StringBuffer();
			while (true) {
				// readLine strips the line terminators, so each line gets CRLF appended again
				// below.
				String line = reader.readLine();
				if( line == null ) break;
				if (isHeader) {
					headerBuffer.append(line);
					headerBuffer.append("\r\n");
				} else {
					// Unstuffs body lines only, for example "..abc" becomes ".abc"; header lines
					// are kept as read.
					if (unstuff && line.startsWith(".")) line = line.substring(1);
					body.append(line);
					body.append("\r\n");
				}
				// The first empty line ends the header and is itself kept in the header buffer, so
				// header text ends with a blank CRLF line. If no empty line appears, the whole
				// input becomes header and the body stays empty.
				if (line.length() == 0) isHeader = false;
			}
			// Recursive calls for parts come after this point, so they run without unstuffing.
			unstuff = false;
			MimeHeader header;
			// isMessage is true for the top level and for rfc822 payloads, which take a
			// MessageHeader; multipart parts take a plain MimeHeader.
			if (isMessage) {
				header = new MessageHeader(headerBuffer.toString());
			} else {
				header = new MimeHeader(headerBuffer.toString());
			}

			ContentType ct = header.getContentType();
			// The body is re-read line by line. Lines between boundary lines collect in mimeData,
			// and each non-empty chunk is parsed recursively as one part.
			if (ct.isType("multipart")) {
				// multipart
				String boundary = header.getBoundary();
				MultiPartContent content = new MultiPartContent(header);
				BufferedReader bodyReader = new BufferedReader(new StringReader(body.toString()));
				reader = bodyReader;
				StringBuffer mimeData = new StringBuffer();
				// Parts are named "1.", "2.", … in the order their chunks are flushed.
				int partNumber = 1;
				while (true) {
					String line2 = reader.readLine();
					// The body ended without a closing "--boundary--" line, for example when the
					// fetched text stopped short of it. Parts already parsed are kept, the lines
					// still pending in mimeData are dropped, and a text/plain notice part with the
					// next number is appended instead.
					if( line2 == null ){
						//分割に失敗した メッセージを通知する
						MimeHeader childheader = new MimeHeader("Content-Type: text/plain; charset=iso-2022-jp\r\n");
						// メッセージ本体を作成
						MessageBody childbody = new MessageBody(new String("***** \u884c\u6570\u8d85\u904e\u306e\u305f\u3081\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093 *****\r\n".getBytes("JIS"),"8859_1"));
						// メッセージ本体が完成
						SimpleContent child = SimpleContent.create(childheader, childbody);
						// 子パートに追加
						child.assignSectionName(new StringBuffer(String.valueOf(Integer.toString(partNumber++))).append(".").toString());
						content.addPart(child);
						return content;
					}
					// Both the plain delimiter and the closing delimiter flush the collected lines
					// as a part. Text before the first delimiter is flushed too when it is not
					// empty, so a preamble becomes part "1.".
					if (
							line2.equals(new StringBuffer("--").append(boundary).toString()) ||
							line2.equals(new StringBuffer("--").append(boundary).append("--").toString())
					) {
						if (mimeData.length() > 0) {
							BufferedReader childReader =
									new BufferedReader(new StringReader(mimeData.toString()));
							MimeContent child = parse(childReader, false);
							child.assignSectionName(new StringBuffer(String.valueOf(Integer.toString(partNumber++))).append(".").toString());
							content.addPart(child);
							mimeData.setLength(0);
						}
						// The closing delimiter stops the scan, so any lines after it are ignored.
						if (line2.equals(new StringBuffer("--").append(boundary).append("--").toString())) {break;}
					} else {
						mimeData.append(new StringBuffer(String.valueOf(line2)).append("\r\n").toString());
					}
				}
				return content;
			}
			else if( ct.isType("message", "rfc822") ) {
				// メール本体
				BufferedReader bodyReader =
						new BufferedReader(new StringReader(body.toString()));

				// A message/rfc822 body is parsed as a complete message with its own MessageHeader
				// and is wrapped together with the outer header.
				MimeContent child = parse(bodyReader, true);
				MimeContent result = new CapsuledContent(header, child);
				return result;
			}
			else {
				// single part
				MessageBody bodyPart = new MessageBody();
				// The stored data and the length passed below are the body text including the
				// CRLFs appended while reading.
				bodyPart.setData(body.toString());
				MimeContent content = SimpleContent.create(header, bodyPart, new Integer(body.toString().length()));
				// Starts with an empty name; the multipart branch assigns the part number after
				// this returns.
				content.assignSectionName("");
				return content;
			}
		}
	}
	/*----------------------------------------------------------------
	// メッセージを取得する
	/**
	 * ログイン後に呼び出すこと
	 * @param uid メッセージの一意キー
	 * @return メッセージ
	 */
	synchronized public MimeContent getMessage(MessageUid uid)
			throws IOException, PopException {
		// Returns null without sending any command when the maps are not built, uid is null, or
		// the uid is unknown.
		if (
		    (messageToUidlMap != null) &&
		    (uid != null) &&
		    (messageToUidlMap.containsKey(uid.toString()))
		) {
			long index = ((PopMessage)messageToUidlMap.get(uid.toString())).number ;

			// メッセージテキストを受け取る
			writeCommand(new StringBuffer("TOP ").append(String.valueOf(index)).append(" ").append(_maxMessageLines).toString() );

			// Collects reply lines with their CRLF, as readLine returns them.
			StringBuffer msg = new StringBuffer();
			boolean isFiestLine = true;
			while(true)	{
				String line = readLine();
				// The first line is the status reply; anything not starting with "+OK", compared
				// case-insensitively, throws PopException.
				if( isFiestLine ){
					isFiestLine = false;
					Logger.info(new StringBuffer("[POP RESP][").append(_loginname).append("]").append(line).toString());
					line        = line.toUpperCase();
					if(!line.startsWith("+OK"))	throw new PopException(line);
					continue;
				}
				// 終端行に達したらメッセージを解析する
				if(line.equals(".\r\n")) {
					// The ".\r\n" line ends the multi-line reply. The text, still dot-stuffed,
					// goes to a fresh parser that unstuffs body lines, and the tree is then
					// numbered.
					BufferedReader reader =
							new BufferedReader(new StringReader(msg.toString()));
					MessageParser parser = new MessageParser();
					MimeContent ct = parser.parse(reader);
					ct.accept(new SectionAssignVisitor(), 0);
					return ct;
				}
				// readLine throws IOException at end of stream, so a dropped connection ends this
				// loop with an exception.
				msg.append(line);
			}
		} else {
			return null;
		}
	}


	/**
	 * Sends UIDL with no argument and returns a fresh map from Long message number to UIDL, for
	 * example "1 abc" gives 1 → "abc"; the cached maps are left untouched. A line with fewer than
	 * two tokens throws, and a line whose first token is not a number is skipped.
	 */
	public Map getUidls() throws PopException, IOException {
		HashMap result = new HashMap();
		writeCommand("UIDL");
		boolean isFiestLine = true;
		while(true)	{
			String line = readLine();
			if( isFiestLine ){
				isFiestLine = false;
				Logger.info(new StringBuffer("[POP RESP][").append(_loginname).append("]").append(line).toString());
				line        = line.toUpperCase();
				if(!line.startsWith("+OK"))	throw new PopException(line);
				continue;
			}
			if(line.equals(".\r\n")) break;

			StringTokenizer st = new StringTokenizer(line);
			if( st.countTokens() < 2 )	throw new PopException(line);

			try	{
				Long n   = new Long (st.nextToken());
				String uidl = st.nextToken();
				if (n != null) result.put(n, uidl);
			}
			catch(NumberFormatException e) { }
		}
		return result;
	}

	/**
	 * index is 0-based: getUidl(0) looks up message 1. It reads only the cache, returning null
	 * when the number is not cached, and sends nothing to the server.
	 */
	public String getUidl(long index) throws IOException, PopException {
		return getUidl(index + 1, false);
	}

	/**
	 * Reports true when the maps are not built or the UIDL is unknown, as well as when the message
	 * was deleted.
	 */
	public boolean isDeleted(String uidl) {
		if (messageToUidlMap == null || !messageToUidlMap.containsKey(uidl)) return true;
		PopMessage msg = (PopMessage)messageToUidlMap.get(uidl);
		return msg.isDeleted;
	}

	/**
	 * index is 1-based. The cache is tried first; if that misses and bFirst is set, "UIDL n" is
	 * sent and the third token of a reply such as "+OK 3 abc" is returned. A reply with fewer than
	 * three tokens throws.
	 */
	private String getUidl(long index, boolean bFirst) throws IOException, PopException {
		if (messageToNumberMap != null && messageToNumberMap.containsKey(new Long(index))) {
			return ((PopMessage)messageToNumberMap.get(new Long(index))).uidl;
		}
		if (!bFirst) return null;
		String uidlResp = execCommand("UIDL " + String.valueOf(index));
		StringTokenizer st = new StringTokenizer(uidlResp);
		if( st.countTokens() < 3 )	throw new PopException(uidlResp);
		st.nextToken(); st.nextToken();
		return st.nextToken();
	}

	/**
	 * index is 0-based; returns null when getUidl finds no cached UIDL or an empty one.
	 */
	public MessageUid getMessageUid(long index) throws IOException, PopException {
		String uidl = getUidl(index);
		if( Text.isEmpty(uidl) ) return null;
		return new MessageUid(uidl);
	}

	/**
	 * ログイン後に呼び出すこと
	 * @param nStart メッセージのインデックス 0から始まる
	 * @return メッセージの略歴
	 */
	synchronized public Envelope getEnvelope(long nStart) throws IOException, PopException {
		// nStart is 0-based and maps to message number nStart+1. The entry must already be in
		// messageToNumberMap, so getMailboxStatus has to run first.
		long index = nStart;                                               // インデックスをセット
		String uidl = getUidl(index);		// メッセージ一意キーを受け取る
		long popIndex = ((PopMessage)messageToNumberMap.get(new Long(nStart + 1))).number;
		// TOP with 0 lines fetches headers only; execCommand checks the status line.
		execCommand("TOP " + String.valueOf(popIndex) + " 0");
		boolean isHeader = true;
		StringBuffer header = new StringBuffer();
		while (true) {
			String line = readLine();
			// Header lines, including the blank line that ends them, are kept; any lines after
			// that are skipped until the terminator.
			if (isHeader) {
				header.append(line);
			}
			if( line.equals("\r\n") ) {
				isHeader = false;
				continue;
			}
			if(line.equals(".\r\n")) {
				// サイズを取得
				Envelope envelope = new Envelope(uidl, header.toString());
				envelope.modifyFlags(true, 2);
				// LIST n replies "+OK n size"; the third token is the size, so "+OK 3 1200" gives
				// 1200.
				String resp = execCommand("LIST " + String.valueOf(popIndex));
				StringTokenizer st = new StringTokenizer(resp);
				if( st.countTokens() < 3 ) throw new PopException(resp);
				st.nextToken(); st.nextToken();
				envelope.setSize(Long.parseLong(st.nextToken()));
				return envelope;
			}
		}
	}

	/*----------------------------------------------------------------
	// メッセージを削除する
	/**
	 * ログイン後に呼び出すこと
	 * @param uid 削除するメッセージの一意キー
	 */
	synchronized public boolean deleteMessage(MessageUid uid)
			throws IOException, PopException {
		// Returns false without sending anything when the maps are missing, uid is null, or the
		// uid is unknown.
		if (
		    (messageToUidlMap != null) &&
		    (uid != null) &&
		    (messageToUidlMap.containsKey(uid.toString()))
		) {
		 // インデックスをセット
		PopMessage msg = (PopMessage)messageToUidlMap.get(uid.toString());
		long index = msg.number;
		execCommand("DELE " + String.valueOf(index));               // メッセージ削除
		// execCommand throws on an error reply, so the flag is set only after DELE succeeded.
		msg.isDeleted = true;
		// The same instance is put into both maps, so lookups by UIDL or by number both see the
		// flag. The entry and its number stay in place, as POP numbering does not change within a
		// session.
		messageToUidlMap.put(uid.toString(), msg);
		messageToNumberMap.put(new Long(index), msg);
		return true;
	 } else {
		 return false;
	 }
	}
	/*----------------------------------------------------------------
	// メッセージを取得する(受信したままの生データ)
	/**
	 * ログイン後に呼び出すこと
	 * @param uid 受信するメッセージの一意キー
	 * @return メッセージ 全体(生データ)
	 */
	public synchronized byte[] getEntireMessage(MessageUid uid)
			throws IOException, PopException {
		// Fetches the whole message with RETR as raw bytes. Returns null for an unknown uid or a
		// status line not starting with "+OK".
		if (
    	    (messageToUidlMap != null) &&
    	    (uid != null) &&
    	    (messageToUidlMap.containsKey(uid.toString()))
		   ) {
		long index = ((PopMessage)messageToUidlMap.get(uid.toString())).number;
		writeCommand("RETR " + String.valueOf(index));          // RETR を送信
		String line = readLine();                               // リターンコード
		Logger.info(new StringBuffer("[POP RESP][").append(_loginname).append("]").append(line).toString());
		if( !line.substring(0,3).equals("+OK")) return null;
		ByteArrayOutputStream array = new ByteArrayOutputStream(); // バッファ
		ByteArrayOutputStream buf   = new ByteArrayOutputStream(); // バッファ

		//CR+LF.で終わったら終わりとみなす

		// 本文の１ラインを受信しバッファに詰める
		int ch;
		// Reads byte by byte, collecting one line up to LF. Each finished line except the ".\r\n"
		// terminator is appended with its CRLF and without dot-unstuffing. At end of stream the
		// loop ends, and a partial line left in buf is not included.
		while ((ch = this._in.read()) != -1) {
			buf.write((byte) ch);                        // バッファへ
			if(ch == '\n')                                  // LFが来た
			{
				// バッファの内容をアレイへ移して
				if(buf.toString("8859_1").equals(".\r\n")) break;         // 終わると抜ける
				array.write(buf.toByteArray(), 0, buf.size());
				buf.reset();      // バッファをリセットする
			}
		}
		return array.toByteArray();                             // 本文を返す
	}	else	{
		 return null;
	 }
	}
	/*----------------------------------------------------------------
	// ログイン
	/**
	 * 接続後に呼び出すこと
	 * @param userName ユーザー名
	 * @param password パスワード
	 * @exception java.io.IOException	エラーが発生した
	 * @exception jp.co.pellarex.net.PopException	POP のエラー応答があった
	 */
	public void login(String userName, String password) throws IOException, PopException {
		// The user name is stored before sending so both log lines carry it. writeCommand logs the
		// PASS line masked, and a rejected USER or PASS throws before the state becomes LOGIN.
		_loginname = userName;
		execCommand("USER " + userName);
		execCommand("PASS " + password);
		_state = LOGIN;
	}
	/*----------------------------------------------------------------
	// ログアウト
	/**
	 * ログイン後に呼び出すこと
	 * @exception java.io.IOException	エラーが発生した
	 * @exception jp.co.pellarex.net.PopException	POP のエラー応答があった
	 */
	public void logout() throws IOException, PopException {
		// execCommand checks the QUIT reply; an error reply throws before the socket is closed and
		// the state is reset.
		if (this._socket != null)	{                            // ソケットがnullでない
			execCommand("QUIT");                                  // QUIT送信
			this._socket.close();                                 // ソケットクローズ
		}
		// The UIDL and number maps are kept; only reset clears them.
		this._socket = null;                                       // ソケットヌル
		this._state = DISCONNECTED;                                // 終了へ
	}
	/*----------------------------------------------------------------
	// POP3サーバからのポップインデックスを取得
	/**
	 * 接続後に呼び出すこと
	 * @return POP のメッセージ番号 見つからない場合は -1
	 */
	public long getIndexFor(MessageUid uid) {
		// Returns -1 when the maps are not built or the uid is unknown; otherwise returns the
		// 1-based POP number.
		if (messageToNumberMap == null) return -1;
		PopMessage msg = (PopMessage)messageToUidlMap.get(uid.toString());
		if(msg == null) return -1;
		return msg.number;
	}
	/*----------------------------------------------------------------
	// POP3サーバのメッセージの件数を取得
	/**
	 * login()の後に呼び出すこと
	 *
	 * @return メッセージ数
	 */
	public int getMailboxStatus() throws IOException, PopException {
		// Same as the overload below, but the list of uids is discarded.
		Vector uids = new Vector();
		return getMailboxStatus(uids);
	}

	/**
	 * login()の後に呼び出すこと
	 *
	 * @return メッセージ数
	 */
	public int getMailboxStatus(Vector uids) throws IOException, PopException {
		// STAT replies "+OK count size"; the second token is the count, so "+OK 2 320" gives 2.
		String response = execCommand("STAT");
		StringTokenizer st = new StringTokenizer(response);
		if( st.countTokens() < 2 ) throw new PopException(response);
		st.nextToken(); Integer num = new Integer(st.nextToken());
		// マップを作成する
		messageToNumberMap = new HashMap();
		messageToUidlMap = new HashMap();
		uids.clear();
		String uidl;
		for (int n = 0; n < num.intValue(); n++) {
			uidl = getUidl(n + 1, true);
			// Each map gets its own PopMessage instance; deleteMessage later puts one shared
			// instance into both.
			messageToNumberMap.put(new Long(n + 1), new PopMessage(uidl, n + 1));
			messageToUidlMap.put(uidl, new PopMessage(uidl, n + 1));
			MessageUid uid = new MessageUid(uidl);
			// uids is cleared first and then ends up in message-number order 1..count.
			uids.addElement(uid);
		}
		// マップ作成完了
		return num.intValue();
	}

	/*----------------------------------------------------------------
	// 文字列をソケットに出力する
	/**
	 * Sockに接続済が前提
	 * @param text 出力する文字列
	 * @exception java.io.IOException エラーが発生した
	 */
	private void write(String text) throws IOException {
		// getBytes uses the platform default charset.
		byte[] bytes = text.getBytes();
		_out.write(bytes);
	}


	/*----------------------------------------------------------------
	// ソケットから１行読み込む
	/**
	 * Sockに接続済が前提
	 * @return 読み込んだ文字列
	 * @exception java.io.IOException エラーが発生した
	 */
	private String readLine() throws IOException {
		// Reads byte by byte, turning each byte into one char and keeping the line terminator. At
		// end of stream a partial line is returned, and IOException is thrown only when no byte
		// was read at all.
		int ch;
		StringBuffer buffer = new StringBuffer();
		while ((ch = this._in.read()) != -1) {
			buffer.append((char) ch);
			if (ch == '\n') break;
		}
		if (ch == -1 && buffer.length() == 0) throw new IOException();
		return buffer.toString();
	}


	/*----------------------------------------------------------------
	// ソケットにコマンドを出力する
	/**
	 * @param command 実行するコマンド
	 * @exception java.io.IOException エラーが発生した
	 */
	synchronized private void writeCommand(String command)
			throws IOException {
		// The password is replaced in the log line only; the real command is still sent.
		if( command.indexOf("PASS ") == 0 ) {
			Logger.info(new StringBuffer("[POP REQ ][").append(_loginname).append("]").append("PASS XXXXXXX").toString());
		}
		else {
			Logger.info(new StringBuffer("[POP REQ ][").append(_loginname).append("]").append(command).toString());
		}
		// POP commands end with CRLF, and the flush sends the command at once so the reply can be
		// read.
		command = new StringBuffer(String.valueOf(command)).append("\r\n").toString();
		write(command);
		_out.flush();
	}

	/*----------------------------------------------------------------
	// ソケットにコマンドを出力し、応答を受け取る
	/**
	 * @param command 実行するコマンド
	 * @return 受信した文字列
	 * @exception java.io.IOException	エラーが発生した
	 * @exception jp.co.pellarex.net.PopException	POP のエラー応答があった
	 */
	synchronized protected String execCommand(String command)
			throws IOException, PopException {
		// Suits single-line replies only; multi-line callers read the remaining lines themselves.
		writeCommand(command);
		return readResponse();
	}


	/*----------------------------------------------------------------
	// ソケットから応答を受け取る
	/**
	 * @return 受信した文字列
	 * @exception java.io.IOException	エラーが発生した
	 * @exception jp.co.pellarex.net.PopException	POP のエラー応答があった
	 */
	synchronized protected String readResponse()
			throws IOException, PopException {
		try {
			String line = readLine();                         // リターン値を受け取る
			// A reply shorter than three characters throws StringIndexOutOfBoundsException, which
			// the catch below turns into IOException.
			if((line.substring(0,3)).equals("+OK"))	{
				Logger.info(new StringBuffer("[POP RESP][").append(_loginname).append("]").append(line).toString());
				return line;
			}	else	{
				Logger.error(new StringBuffer("[POP RESP ERROR][").append(_loginname).append("]").append(line).toString());
				throw (
				    new PopException(line)
				    );
			}
		}
		catch(StringIndexOutOfBoundsException e)
		{
			throw (
			    new IOException()
			    );
		}
	}


	public static void main(String[] args) {
	}

  /**
   * True only after login and until logout or reset.
   */
  public boolean isLogined() {
    if (this._state == LOGIN) { return true; }
    return false;
  }

  /**
   * Sends NOOP; a reply other than "+OK" throws PopException.
   */
  public void noop() throws PopException, IOException {
    this.execCommand("NOOP");
  }
}
