/*
 * Holds a mailbox name as Unicode. parse reads an astring through the parent parser and converts
 * its modified UTF-7 text to Unicode. toModifiedUTF7 goes the other way for names sent to the
 * server, optionally escaping quotes and backslashes. An optional display name is kept separately.
 * equals and hashCode treat every case spelling of INBOX as the same mailbox.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

import jp.co.pellarex.mail.QuotedPair;
import jp.co.pellarex.mime.Utf7;
import jp.co.pellarex.util.Code;

/**
 * メールボックス (名前は Unicode で保持)<br>
 * mailbox ::= "INBOX" / astring
 */
public class Mailbox extends AString {
	private String _name;
	private String _displayName;

	public Mailbox() {
	}
	public Mailbox(String name) {
		this(name, null);
	}
	public Mailbox(String name, String displayName) {
		_name = name;
		_displayName = displayName;
	}
	public int parse(Vector tokens, int pos) {
		int ret = super.parse(tokens, pos);
		if (ret != -1) {
			// 修正UTF-7 から Unicode へ
			_name = Utf7.utf7Imap4ToUnicode(Code.getRawBytes(super.toString()));
		}
		return ret;
	}
	public String getName() {
		return _name;
	}
	/** 表示名 (未指定なら名前) */
	public String getDisplayName() {
		return _displayName != null ? _displayName : _name;
	}
	public boolean isInbox() {
		return "INBOX".equalsIgnoreCase(_name);
	}
	/**
	 * 修正UTF-7 に変換する
	 * @param quote true なら " と \ をエスケープ (quoted 内で使う)
	 */
	public String toModifiedUTF7(boolean quote) {
		return toModifiedUTF7(_name, quote);
	}
	public static String toModifiedUTF7(String name, boolean quote) {
		String s = Code.toRawString(Utf7.unicodeToUtf7Imap4(name));
		return quote ? QuotedPair.encode(s) : s;
	}
	/** Mailbox または String (名前) と比較する。INBOX は大文字小文字を区別しない */
	public boolean equals(Object obj) {
		String s;
		if (obj instanceof Mailbox) s = ((Mailbox)obj).getName();
		else if (obj instanceof String) s = (String)obj;
		else return false;
		// Two null names are equal; a null name against a non-null one is not.
		if (_name == null || s == null) return _name == s;
		return _name.equals(s) || (isInbox() && "INBOX".equalsIgnoreCase(s));
	}
	public int hashCode() {
		// Every case spelling of INBOX gets one fixed hash, which keeps hashCode consistent with
		// equals treating those spellings as equal.
		return _name == null ? 0 : isInbox() ? 0x494e : _name.hashCode();
	}
	public String toString() {
		return _name;
	}
}
