/*
 * Singleton lookup table loaded from a properties file in the web application. setRealPath must
 * run first, because getPairElement returns null until the table is loaded. Both methods are
 * synchronized on the instance.
 */
package jp.co.pellarex.xgate.configsetup.util;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/** 名前からクラス名を引く.
 *  WEB-INF/conf/nameresolver.properties に "名前.属性名=値" の形で記述する.
 *  (Performer名 + ".class", フォーム名 + ".default-class")
 */
public class NameResolver
{
	private static final String FILE = "/WEB-INF/conf/nameresolver.properties";
	private static final NameResolver instance = new NameResolver();

	private Properties pairs = null;

	public static NameResolver getInstance()
	{
		return instance;
	}

	/** 対応表を読み込む(未読込の場合のみ) */
	public synchronized void setRealPath(ServletContext ctx)
	{
		// Loads only once; later calls keep the first table.
		if (pairs != null)
			return;
		Properties p = new Properties();
		try {
			InputStream in = ctx.getResourceAsStream(FILE);
			// A missing file leaves pairs null, so a later call can try the load again.
			if (in == null) {
				System.err.println("NameResolver: not found " + FILE);
				return;
			}
			try {
				p.load(in);
			} finally {
				in.close();
			}
			// Assigned only after a complete load, so a failed read never leaves a partly filled
			// table.
			pairs = p;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** nameのattributeNameの値. 無ければnull */
	public synchronized String getPairElement(String name, String attributeName)
	{
		if (pairs == null)
			return null;
		// For example, name X with attribute default-class looks up the key "X.default-class";
		// values are returned trimmed.
		String s = pairs.getProperty(name + "." + attributeName);
		return s == null ? null : s.trim();
	}
}
