/*
 * Works like AttributeTable: it loads a properties file into a lookup table with trimmed,
 * lower-cased keys, and get falls back to the key itself. It adds equalsKey, which compares a name
 * with the value mapped for a map name, ignoring case.
 */
package jp.co.pellarex.net.ldap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * LDAP属性テーブル
 */
public class LdapAttributeTable {
	private Hashtable _table;
	private boolean _debug = false;

	/** コンストラクタ */
	public LdapAttributeTable() {
		_table = new Hashtable();
	}

	public LdapAttributeTable(boolean debug) {
		this();
		_debug = debug;
	}

	/** ファイルを読み込みます */
	public void load(final String filename) {
		// Errors are swallowed, so a bad file leaves whatever entries were already loaded.
		try {
			InputStream in = new FileInputStream(filename);
			Properties prop = new Properties();
			prop.load(in);
			in.close();

			Enumeration enumeration = prop.propertyNames();
			while(enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				// Keys are normalized so that get can match them in any case; values are only
				// trimmed.
				_table.put(key.trim().toLowerCase(),prop.getProperty(key).trim());
				if (_debug) {
					System.out.println("[load] " + key.trim().toLowerCase() + " = " + prop.getProperty(key).trim());
				}
			}
		} catch (Exception e) {
			/* ignore */
		}
	}

	/** サイズ */
	public int size() {
		return _table.size();
	}

	/** 取得 */
	public String get(final String key) {
		String value = (String) _table.get(key.toLowerCase());
		return (value == null) ? key : value;
	}

	/** 等しいかチェック */
	public boolean equalsKey(final String key, final String attibuteMapName) {
		// With the mapping "mailaddr=mail", equalsKey("MAIL", "mailaddr") is true; with no mapping
		// the two arguments are compared directly, ignoring case.
		return key.equalsIgnoreCase(get(attibuteMapName));
	}

	/** キー */
	public Enumeration keys() {
		return _table.keys();
	}

	public static void main(String argv[]) {
		if (argv.length < 2) {
			System.out.println("invalid parameter number.");
			System.exit(1);
		}

		LdapAttributeTable tb = new LdapAttributeTable(true);
		tb.load(argv[0]);
		System.out.println(argv[1] + "=" + tb.get(argv[1]));
	}
}
