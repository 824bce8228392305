/*
 * Speaks SMTP over a plain socket. The setters fill in host, sender, recipients, message and
 * optional AUTH credentials, and then connect, sendMessage and close run in that order. connect
 * greets with EHLO, falls back to HELO, records the AUTH mechanisms from the EHLO reply and
 * authenticates when a user id is set. Each command goes through execCommand and readReply, and
 * check turns a reply with an unexpected first digit into an SmtpException.
 */
package jp.co.pellarex.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import jp.co.pellarex.mime.Base64;
import jp.co.pellarex.util.CramMD5;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.StringUtil;
import jp.co.pellarex.util.Text;

/**
 * SMTP 送信ユーティリティー
 */
public class Smtp {
	public static final int DEFAULT_PORT = 25;
	/**
	 * Milliseconds, used both as the connect timeout and as the socket read timeout.
	 */
	public static final int TIMEOUT = 60000;

	protected Socket _socket;
	protected BufferedInputStream _in;
	protected BufferedOutputStream _out;

	private String _host;
	private int _port = DEFAULT_PORT;
	private String _fqdn;
	private String _from;
	private String[] _receipts;
	private InputStream _message;
	private String _userid;
	private String _password;
	/**
	 * Mechanism names from EHLO, each wrapped in spaces, such as " LOGIN PLAIN ", so that
	 * indexOf(" PLAIN ") matches only whole names.
	 */
	private String _auth = "";	//< EHLO の AUTH 行
	/**
	 * Set by auth so that execCommand logs a fixed mask instead of the credentials.
	 */
	private boolean _mask = false;	//< 認証中はログに出さない

	/** SMTP-AUTH のユーザとパスワード */
	public void setSmtpauth(String userid, String password) {
		_userid = userid;
		_password = password;
	}
	public void setHostname(String host) { _host = host; }
	/** ポート 0 は 25 */
	public void setPort(int port) { _port = (port <= 0) ? DEFAULT_PORT : port; }
	/** HELO/EHLO に使う FQDN */
	public void setFqdn(String fqdn) { _fqdn = fqdn; }
	public void setFrom(String from) { _from = from; }
	public void setReceipts(String[] receipts) { _receipts = receipts; }
	/** RFC822 形式のメッセージ全体 */
	public void setMessage(InputStream in) { _message = in; }

	/**
	 * 接続し EHLO (だめなら HELO)、必要なら AUTH する
	 */
	public void connect() throws IOException, SmtpException {
		// With no FQDN set, the local host name is used, or "localhost" when it cannot be
		// resolved.
		if (Text.isEmpty(_fqdn)) {
			try {
				_fqdn = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				_fqdn = "localhost";
			}
		}
		_socket = new Socket();
		_socket.connect(new InetSocketAddress(_host, _port), TIMEOUT);
		_socket.setSoTimeout(TIMEOUT);
		_in = new BufferedInputStream(_socket.getInputStream());
		_out = new BufferedOutputStream(_socket.getOutputStream());
		// The greeting must be a 2xx reply before anything is sent.
		check(readReply(), '2');
		String resp = execCommand("EHLO " + _fqdn);
		// Any non-2xx EHLO reply falls back to HELO, and then _auth stays empty.
		if (resp.charAt(0) == '2') {
			BufferedReader r = new BufferedReader(new StringReader(resp));
			String l;
			while ((l = r.readLine()) != null) {
				// For "250-AUTH LOGIN PLAIN", substring(4) starts with AUTH and substring(9)
				// yields "LOGIN PLAIN"; the "AUTH=LOGIN" form matches too.
				if (l.length() > 8 && Text.startsWithIgnoreCase(l.substring(4), "AUTH")) {
					_auth = new StringBuffer(_auth).append(' ').append(l.substring(9).toUpperCase()).append(' ').toString();
				}
			}
		} else {
			check(execCommand("HELO " + _fqdn), '2');
		}
		// Authentication runs only when the user id is not empty.
		if (!Text.isEmpty(_userid)) auth();
	}

	/** サーバが提示した方式で認証する */
	private void auth() throws IOException, SmtpException {
		String pass = (_password == null) ? "" : _password;
		_mask = true;
		try {
			// CRAM-MD5 is preferred, then PLAIN, then LOGIN.
			if (_auth.indexOf(" CRAM-MD5 ") >= 0) {
				String resp = check(execCommand("AUTH CRAM-MD5"), '3');
				// substring(4) removes the "334 " code; the rest of the reply is the challenge
				// passed to CramMD5.
				check(execCommand(new CramMD5().makeResponse(_userid, pass, resp.substring(4).trim())), '2');
			} else if (_auth.indexOf(" PLAIN ") >= 0) {
				// PLAIN sends NUL, user id, NUL and password as one Base64 string.
				check(execCommand("AUTH PLAIN " + b64("\0" + _userid + "\0" + pass)), '2');
			} else if (_auth.indexOf(" LOGIN ") >= 0) {
				check(execCommand("AUTH LOGIN"), '3');
				check(execCommand(b64(_userid)), '3');
				check(execCommand(b64(pass)), '2');
			} else {
				// Without a known mechanism, only a warning is logged and connect goes on
				// unauthenticated.
				Logger.warn("[SMTP] no AUTH mechanism offered");
			}
		} finally {
			// The flag is reset even on failure, so later commands are logged again.
			_mask = false;
		}
	}

	private static String b64(String s) throws IOException {
		return Base64.encode(s.getBytes("UTF-8"));
	}

	/**
	 * MAIL FROM, RCPT TO, DATA でメッセージを送る
	 */
	public void sendMessage() throws IOException, SmtpException {
		// MAIL FROM must answer 2xx before any recipient is sent.
		check(execCommand("MAIL FROM:" + path(_from)), '2');
		for (int i = 0; i < _receipts.length; i++) {
			// Null or empty recipients are skipped; any refused RCPT ends the send with an
			// SmtpException.
			if (!Text.isEmpty(_receipts[i])) check(execCommand("RCPT TO:" + path(_receipts[i])), '2');
		}
		// DATA must answer 3xx before the body is sent.
		check(execCommand("DATA"), '3');
		// 改行を CRLF にし、行頭の "." を重ねる
		InputStream in = new BufferedInputStream(_message);
		// prev starts as '\n', so a '.' at the very start is doubled too; "a\n.b" is sent as
		// "a\r\n..b".
		int ch, prev = '\n';
		while ((ch = in.read()) != -1) {
			// A bare LF gets a CR in front; an existing CRLF is left alone.
			if (ch == '\n' && prev != '\r') _out.write('\r');
			if (ch == '.' && prev == '\n') _out.write('.');
			_out.write(ch);
			prev = ch;
		}
		// The terminating ".\r\n" must start a line, so a body that does not end in LF gets a CRLF
		// first.
		if (prev != '\n') _out.write("\r\n".getBytes());
		_out.write(".\r\n".getBytes());
		_out.flush();
		// The reply to the terminator tells whether the message was accepted.
		check(readReply(), '2');
	}

	/** QUIT して切断する */
	public void close() throws IOException {
		// Calling close before connect, or a second time, does nothing.
		if (_socket == null) return;
		try {
			execCommand("QUIT");
		} finally {
			_socket.close();
			_socket = null;
		}
	}

	/**
	 * テキストを指定の文字コードに変換し、改行を CRLF にする
	 * @param encoding "JIS" など (StringUtil.getBytes)
	 */
	public static byte[] simpleConvert(String text, String encoding) throws IOException {
		// readLine splits at LF, CR or CRLF, and every line gets CRLF, the last line included;
		// empty text gives an empty array.
		BufferedReader r = new BufferedReader(new StringReader(text));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String l;
		while ((l = r.readLine()) != null) {
			bos.write(StringUtil.getBytes(l, encoding));
			bos.write('\r');
			bos.write('\n');
		}
		return bos.toByteArray();
	}

	/** "名前 <addr>" から "<addr>" を作る */
	private static String path(String addr) {
		// The text inside the last '<' and '>' is kept; otherwise the whole trimmed string is
		// used, and null gives "<>".
		String a = (addr == null) ? "" : addr.trim();
		int s = a.lastIndexOf('<');
		int e = a.lastIndexOf('>');
		if (s >= 0 && e > s) a = a.substring(s + 1, e).trim();
		return "<" + a + ">";
	}

	private static String check(String resp, char code) throws SmtpException {
		// A reply shorter than three characters also fails; the full reply is returned so callers
		// can read its text.
		if (resp.length() < 3 || resp.charAt(0) != code) throw new SmtpException(resp.trim());
		return resp;
	}

	private String execCommand(String command) throws IOException {
		Logger.info("[SMTP REQ ]" + (_mask ? "AUTH ****" : command));
		// Commands are written as ISO-8859-1 bytes.
		_out.write((command + "\r\n").getBytes("8859_1"));
		_out.flush();
		return readReply();
	}

	/** 応答を読む (複数行 "250-" は最終行まで) */
	private String readReply() throws IOException {
		StringBuffer buf = new StringBuffer();
		while (true) {
			StringBuffer line = new StringBuffer();
			int ch;
			// Reads byte by byte up to and including LF, so each byte becomes one char.
			while ((ch = _in.read()) != -1) {
				line.append((char) ch);
				if (ch == '\n') break;
			}
			// End of stream before any byte of a line means the server closed the connection.
			if (line.length() == 0) throw new IOException("SMTP connection closed");
			buf.append(line);
			// A '-' after the three-digit code marks a continuation line, so "250-A\r\n250 B\r\n"
			// is read as one reply ending at the second line.
			if (line.length() < 4 || line.charAt(3) != '-') break;
		}
		Logger.info("[SMTP RESP]" + buf.toString().trim());
		return buf.toString();
	}
}
