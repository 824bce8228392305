/*
 * Reads an MS932 text file of "name=value" or "name: value" lines into default attributes for new
 * directory entries. Every objectclass value goes into one multi-valued attribute, and every other
 * name goes into a table. Repeated load calls add to the same two collections.
 */
package jp.co.pellarex.net.ldap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * エントリ作成時の初期値テーブル
 * <pre>
 * # コメント
 * objectclass=top          (objectclass は何行でも、カンマ区切りでも可)
 * objectclass=person
 * cn=$fullname             (属性名=値 または 属性名: 値、$xxx は呼び出し側で置き換える)
 * </pre>
 */
public class InitializeTable {
	protected Hashtable _attributes = new Hashtable();
	private BasicAttribute _objectclass = new BasicAttribute("objectclass");

	/** ファイルを読み込みます (MS932) */
	public void load(String filename) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "MS932"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Treating ':' like '=' finds whichever separator comes first: for "cn: a=b" pos
				// is 2, so the name is "cn" and the value keeps "a=b".
				int pos = line.replace(':', '=').indexOf('=');
				// A pos of 0 or less drops blank lines and lines without a separator (-1), and
				// also lines with an empty name (0).
				if (line.startsWith("#") || line.startsWith("!") || pos <= 0) continue;
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				if (key.equalsIgnoreCase("objectclass")) {
					String[] v = value.split(",");
					for (int i = 0; i < v.length; i++) {
						// Each comma-separated piece is trimmed and added once; empty pieces and
						// values already present are skipped.
						if (v[i].trim().length() > 0 && !_objectclass.contains(v[i].trim())) _objectclass.add(v[i].trim());
					}
				} else {
					// A later line with the same name replaces the earlier value, and values are
					// stored verbatim.
					_attributes.put(key, value);
				}
			}
		} finally {
			in.close();
		}
	}

	/** objectclass 属性 (複数値) */
	public Attribute getObjectTable() {
		return _objectclass;
	}

	/** objectclass 以外の 属性名 -> 値 */
	public Hashtable getAttributeTable() {
		return _attributes;
	}
}
