/*
 * Abstract sender that keeps the sender address, FQDN, target host and credentials set by callers,
 * and leaves send to subclasses; getInstance maps a protocol name to a subclass.
 */
package jp.co.pellarex.net;

import java.io.IOException;

import jp.co.pellarex.xgate.SimpleMessage;

/**
 * メッセージ送信の抽象クラス
 */
public abstract class MessageTransmitter {
	private String _fqdn;
	private String _from;
	private InetHost _host;
	/**
	 * The user id and password are protected so subclasses can read them; there are no getters.
	 */
	protected String _userid;
	protected String _password;

	/**
	 * @param protocol "smtp"
	 * @return 送信クラス 未対応なら null
	 */
	public static MessageTransmitter getInstance(String protocol) {
		// Only "smtp", in any case, is recognised; anything else, including null, gives null.
		if ("smtp".equalsIgnoreCase(protocol)) return new SMTPMessageTransmitter();
		return null;
	}

	public void setFqdn(String fqdn) { _fqdn = fqdn; }
	public String getFqdn() { return _fqdn; }
	public void setFrom(String from) { _from = from; }
	public String getFrom() { return _from; }
	public void setHost(InetHost host) { _host = host; }
	public InetHost getHost() { return _host; }
	public void setUserid(String userid) { _userid = userid; }
	public void setPassword(String password) { _password = password; }

	/** receipts 宛に msg を送信する */
	public abstract void send(String[] receipts, SimpleMessage msg) throws IOException, SmtpException;
}
