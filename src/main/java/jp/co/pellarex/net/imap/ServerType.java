package jp.co.pellarex.net.imap;

/**
 * IMAPサーバの種類 (== で比較する)
 */
public class ServerType {
	/** 一般的なサーバ */
	public static final ServerType GENERIC = new ServerType("GENERIC");
	/** Cyrus (Mirapoint): INBOX 配下のみ */
	public static final ServerType CYRUS = new ServerType("CYRUS");
	/** Courier: INBOX 配下のみ、ヘッダは BODY[HEADER] で取得 */
	public static final ServerType COURIER = new ServerType("COURIER");

	private String _name;

	private ServerType(String name) {
		_name = name;
	}
	public String toString() {
		return _name;
	}
}
