/*
 * Holds one parse-table row: the item class name, the repetition mode and an optional constant
 * token. A null repetition mode becomes NO_REPERT.
 */
package jp.co.pellarex.net.imap;

/**
 * 解析テーブルの1行 {クラス名, 繰り返し, 定数トークン}
 */
public class ParseTableInfo {
	public String type;
	public String repeat_info;
	public String token;

	public ParseTableInfo(String type, String repeat_info, String token) {
		this.type = type;
		// == で比較されるので intern する
		this.repeat_info = repeat_info == null ? ImapItem.NO_REPERT : repeat_info.intern();
		this.token = token;
	}
}
