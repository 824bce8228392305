/*
 * Loads template text files as arrays of lines from either a JAR archive or a directory tree with
 * one subdirectory per locale. The constructor fixes the mode once: an existing regular file is
 * opened as a JAR, anything else is taken as a base directory. getTemplate maps a Locale to a
 * directory name, looks in the lookup table and otherwise calls loadTemplate, which picks the JAR
 * or directory reader. The getIncludeTemplate variants cut a region out of those lines and turn
 * read errors into an empty string.
 */
package jp.co.pellarex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.co.pellarex.mime.Charset;

/**テンプレート読み込みクラス
* <p>テンプレートファイルを行単位で読み込むクラスである。</p>
* <p>このクラスではロードをするだけであり、テンプレートの変数を処理して出力する場合
* にはTemplateWriterクラスを使用する。</p>
* <p>
* 読み込み元はjar形式とディレクトリ型を選択可能。
* いずれの場合も言語ごとのディレクトリ配下にテンプレートを置く。
* <pre>
* %path%/en/template_file
*       /ja/template_file
*       /zh_tw/template_file
* </pre>
* 言語はすべてLocaleクラスで指定すること。
* </p>
*
* @see TemplateWriter
*/
public class TemplateLoader {
	/** リソース読み込みテーブル */
	private Hashtable _table;
	/** リソース展開先ディレクトリ情報 */
	private String _path;
	/** JARモード判定 */
	private boolean _isJar = false;
	/** Jarファイル参照ポインタ */
	private JarFile _filename;
	/** テンプレート読み込み時の文字セット */
	private Charset _charset;

	/**
	 * コンストラクタ
	 * <li>文字セットにはShift_JISを使用する。</li>
	 * @param filename 検索ディレクトリ/ファイル名（JARファイル or 展開先ディレクトリ）
	 */
	public TemplateLoader(String filename) {
		// A one-argument construction always reads templates as Shift_JIS.
		this(filename, Charset.SHIFT_JIS);
	}

	/**
	 * コンストラクタ
	 * <li>文字セットがnullの場合はShift_JISを使用する。</li>
	 * @param filename 検索ディレクトリ/ファイル名（JARファイル or 展開先ディレクトリ）
	 * @param charset テンプレートの文字セット
	 */
	public TemplateLoader(String filename, Charset charset) {
		// A null charset falls back to Shift_JIS, so getCharEncoding never has to handle null.
		if (charset == null)
			this._charset = Charset.SHIFT_JIS;
		else
			this._charset = charset;
		_table = new Hashtable();
		File base = new File(filename);
		// isFile() is false both for directories and for paths that do not exist, so a missing
		// path ends up in directory mode and only fails later, when a template is loaded.
		if (base.isFile()) {
			// JARパッケージ読み込みモード
			try {
				// The second argument turns off signature verification when entries are read.
				_filename = new JarFile(filename, false);
				_isJar = true;
			} catch (IOException ioe) {
				// If the archive cannot be opened, the error is only logged and _isJar stays
				// false.
				Logger.error(ioe);
			}
		} else {
			// プレーンファイル読み込み
			_filename = null;
			_path = filename;
		}
	}

	/**
	 * 機能： LocaleからディレクトリPathに設定可能な文字列を返す。  <br />
	 *					zhで国が指定されている場合は“zh_国名(小文字)”  <br />
	 *					その他の場合は  “言語名”  <br />
	 */
	private String getDirectoryName(Locale l) {
		// Locale.getCountry() gives an upper-case code, so Locale.TAIWAN yields "zh_tw", while
		// Locale.JAPAN yields "ja" and Locale.US yields "en"; Chinese with no country gives plain
		// "zh".
		if (l.getLanguage().equalsIgnoreCase("zh")
										&& !Text.isEmpty(l.getCountry()))
			return new StringBuffer().append(l.getLanguage()).append("_")
										.append(l.getCountry().toLowerCase()).toString();
		else
			return l.getLanguage();
	}

	/**
	 * TemplateLoaderコンストラクタで指定されたパスから、指定ロケールの
	 * テンプレートを読み込んで返す。
	 *
	 * @param filename テンプレートファイル名
	 * @param lc 対象ロケール
	 * @return テンプレートの各行
	 */
	public String[] getTemplate(String filename, Locale lc) throws IOException {
		// The key combines file name and locale directory, e.g. "index.html" with Locale.JAPAN
		// gives "index.html_ja", so the same file name in two languages is kept apart.
		String key = new StringBuffer().append(filename).append("_")
											.append(getDirectoryName(lc)).toString();
		String table[] = null;
		// A stored array is returned as is; otherwise the file is read, and a missing file
		// surfaces as FileNotFoundException from either loader.
		if (_table.containsKey(key))
			table = (String[]) _table.get(key);
		else
			table = loadTemplate(getDirectoryName(lc), filename);
		return table;
	}

	/**
	 * &lt;body ..&gt; から &lt;/body&gt; の間の行を
	 * テーブルからインクルード出力する機能
	 * @param filename テンプレートファイル名
	 * @param lc 対象ロケール
	 * @return 抽出した文字列（読み込めない場合は空文字列）
	 */
	public String getIncludeTemplate(String filename, Locale lc) {
		String[] table = (String[]) null;
		try {
			table = getTemplate(filename, lc);
		} catch (IOException ioe) {
			// Read failures are logged at warn level and not passed on; the caller gets an empty
			// string, just as for an empty template.
			Logger.warn(ioe);
			return "";
		}
		if (table == null || table.length == 0) return "";
		StringBuffer buffer = new StringBuffer();
		boolean bappend = false;
		for (int n = 0; n < table.length; n++) {
			// The match is a case-insensitive substring test, and the opening-tag line itself is
			// left out, with copying starting on the next line; "</body" contains no "<body", so a
			// closing line never takes this branch.
			if (Text.indexOfIgnoreCase(table[n], "<body") >= 0) {
				bappend = true;
				continue;
			} else if (Text.indexOfIgnoreCase(table[n], "</body") >= 0) {
				bappend = false;
				// Copying stops at the first closing-body line, which is also excluded; with no
				// opening tag at all the result is empty.
				break;
			}
			// Each copied line gets CRLF, including the last, e.g. lines "<body>", "a", "b",
			// "</body>" give "a\r\nb\r\n".
			if (bappend)
				buffer.append(new StringBuffer(table[n]).append("\r\n").toString());
		}
		return buffer.toString();
	}

	/**
	 * トークンからのインクルード出力機能
	 * @param filename テンプレートファイル名
	 * @param line 開始トークン
	 * @param bottom 終了トークン
	 * @param lc 対象ロケール
	 * @return 開始トークンと終了トークンの間の文字列（読み込めない場合は空文字列）
	 */
	public String getIncludeTemplate(String filename, String line, String bottom, Locale lc) {
		String[] table = (String[]) null;
		try {
			table = getTemplate(filename, lc);
		} catch (IOException ioe) {
			Logger.warn(ioe);
			return "";
		}
		if (table == null || table.length == 0) return "";
		StringBuffer buffer = new StringBuffer();
		boolean bappend = false;
		for (int n = 0; n < table.length; n++) {
			// Same extraction with caller-chosen markers; the start test runs first, so a line
			// containing both tokens counts as a start line and is skipped.
			if (Text.indexOfIgnoreCase(table[n], line) >= 0) {
				bappend = true;
				continue;
			} else if (Text.indexOfIgnoreCase(table[n], bottom) >= 0) {
				bappend = false;
				break;
			}
			if (bappend)
				buffer.append(new StringBuffer(table[n]).append("\r\n").toString());
		}
		return buffer.toString();
	}

	/**
	 * テンプレートロード
	 *
	 * @param lc_name String ロケールのディレクトリ名
	 * @param filename テンプレートファイル名
	 * @return テンプレートの各行
	 */
	private String[] loadTemplate(String lc_name, String filename) throws IOException {
		// _isJar is set to true only after the constructor opened the archive successfully.
		if (!_isJar) {
			return loadTemplateFile(lc_name, filename);
		} else {
			return loadTemplateJar(lc_name, filename);
		}
	}
	/**
	 * テンプレート読み込みに使用するJavaのエンコーディング名を返す。
	 */
	private String getCharEncoding() {
		String encoding = _charset.getJavaEncoding();
		return encoding;
	}
	/**
	 * 機能：ディレクトリからファイルをロードする<br />
	 */
	private String[] loadTemplateFile(String lc_name, String filename)throws IOException {
		String path = _path;
		// Appending the separator only when missing means "/tpl" and "/tpl/" both give
		// "/tpl/ja/index.html" for lc_name "ja".
		if (!path.endsWith(File.separator))
			path = new StringBuffer().append(path).append(File.separator).toString();
		path = new StringBuffer().append(path).append(lc_name).append(
		File.separator).append(filename).toString();
		Logger.trace(new StringBuffer("Load Template:")
							.append(filename).toString());
		// A missing file makes FileInputStream throw FileNotFoundException.
		FileInputStream fi = new FileInputStream(path);
		BufferedReader in = new BufferedReader(new InputStreamReader(fi,
																		getCharEncoding()));
		Vector vec = new Vector();
		String line;
		// readLine strips the line terminators, so stored lines hold no CR or LF;
		// getIncludeTemplate adds CRLF back.
		while ((line = in.readLine()) != null) {
				vec.addElement(line);
		}
		String[] result = new String[vec.size()];
		vec.copyInto(result);
		in.close();
		fi.close();
		return result;
	}

	private String[] loadTemplateJar(String lc_name, String filename) throws IOException {
		Logger.trace(new StringBuffer("load file : ").append(lc_name).append("/").append(filename).toString());
		// JAR entry names use "/" whatever the platform separator, so the name is built with "/"
		// here instead of File.separator.
		JarEntry e = _filename.getJarEntry(new StringBuffer().append(lc_name).append("/")
										.append(filename).toString());
		// Thrown explicitly so a missing entry produces the same exception type as a missing file
		// in directory mode.
		if (e == null)
			throw new FileNotFoundException(new StringBuffer().append(lc_name).append("/").append(filename).toString());
		BufferedReader in = new BufferedReader(
			new InputStreamReader(_filename.getInputStream(e), getCharEncoding()));
		Vector vec = new Vector();
		String line;
		while ((line = in.readLine()) != null) vec.addElement(line);
		String[] result = new String[vec.size()];
		vec.copyInto(result);
		in.close();
		return result;
	}

	/**
	 * 機能:テンプレート読み込みの動作確認。<br />
	 * @param al パス、ロケール指定（"japan"で日本）、ファイル名
	 */
	public static void main(String al[]) {
		// Arguments are the base path, "japan" for Locale.JAPAN (anything else means Locale.US),
		// and the file name; the template is requested twice with the same key and both results
		// are printed.
		String path = al[0];
		String lc = al[1];
		String file = al[2];
		TemplateLoader temp = new TemplateLoader(path);
		String table[] = (String[]) null;
		String table2[] = (String[]) null;
		try {
			table = temp.getTemplate(file,lc.equalsIgnoreCase("japan")?Locale.JAPAN:Locale.US);
			table2 = temp.getTemplate(file,lc.equalsIgnoreCase("japan")?Locale.JAPAN:Locale.US);
		} catch (IOException e) {
				e.printStackTrace();
		}
		for (int n=0; n<table.length; n++) System.out.println(table[n]);
		for (int n=0; n<table2.length; n++) System.out.println(table2[n]);
	}
}
