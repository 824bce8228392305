/*
 * Holds a mailbox name and its hierarchy delimiter from a LIST reply, and splits the name into
 * path segments. equals and hashCode use only the name.
 */
package jp.co.pellarex.net.imap;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * LIST で得たメールボックス情報 (名前・区切り文字・属性)
 */
public class MailboxAttribute {
	private String _name;
	private String _delim;

	/**
	 * @param flags 属性 (\Noselect など、空白区切り、保持しない)
	 * @param name 名前 (Unicode)
	 * @param delimiter 階層の区切り文字
	 */
	public MailboxAttribute(String flags, String name, String delimiter) {
		_name = name;
		_delim = delimiter;
	}
	public String getName() {
		return _name;
	}
	public String getDelimitter() {
		return _delim;
	}
	/** 名前を区切り文字で分割する */
	public String[] splitPath() {
		Vector items = new Vector();
		// With no delimiter, as when the server sent NIL, the whole name is a single segment.
		if (_delim == null || _delim.length() == 0) {
			items.addElement(_name);
		} else {
			// StringTokenizer treats every delimiter character as a separator and drops empty
			// pieces. So "INBOX/Sent" with "/" gives {"INBOX", "Sent"}, and a leading or doubled
			// delimiter adds no empty segment.
			for (StringTokenizer st = new StringTokenizer(_name, _delim); st.hasMoreTokens();) {
				items.addElement(st.nextToken());
			}
		}
		String[] result = new String[items.size()];
		items.copyInto(result);
		return result;
	}
	public boolean equals(Object obj) {
		// A null name never equals anything, not even another null name.
		return obj instanceof MailboxAttribute && _name != null && _name.equals(((MailboxAttribute)obj)._name);
	}
	public int hashCode() {
		return _name == null ? 0 : _name.hashCode();
	}
	public String toString() {
		return _name;
	}
}
