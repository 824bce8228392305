/*
 * Reads a text file one record at a time. readItem collects non-blank lines up to a line that is
 * "." once trimmed, then returns them with a "." appended. The Hashtable form splits those lines
 * into key and value at a delimiter. Each instance owns one reader, which close releases.
 */
package jp.co.pellarex.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * レコードファイルの読み込み。
 * 1行1項目（"KEY:値"）、"." だけの行でレコードが終わる。空行は無視する。
 * エンコーディング省略時は UTF-8（ItemWriter と同じ）
 */
public class ItemReader {

	private BufferedReader _in;

	public ItemReader(String filename) throws FileNotFoundException {
		_in = new BufferedReader(new InputStreamReader(new FileInputStream(filename),
			java.nio.charset.Charset.forName("UTF-8")));
	}

	public ItemReader(String filename, String encoding)
			throws UnsupportedEncodingException, FileNotFoundException {
		FileInputStream in = new FileInputStream(filename);
		try {
			_in = new BufferedReader(new InputStreamReader(in, encoding));
		} catch (UnsupportedEncodingException e) {
			// Closes the stream before rethrowing, so a bad encoding name does not leave the file
			// open.
			try { in.close(); } catch (IOException ex) {}
			throw e;
		}
	}

	/**
	 * 1レコードの行を返す（最後は "." の行、そのまま ItemWriter に書ける）
	 * @return ファイル終端では null
	 */
	public String[] readItem() throws IOException {
		Vector lines = new Vector();
		String line;
		while ((line = _in.readLine()) != null) {
			// Terminators that come before any content are skipped, so consecutive "." lines never
			// produce an empty record.
			if (line.trim().equals(".")) {
				if (lines.size() == 0)
					continue;	// 空レコード
				break;
			}
			// Blank lines are dropped, and the lines that are kept retain their original spacing.
			if (line.trim().length() > 0)
				lines.addElement(line);
		}
		if (lines.size() == 0)
			return null;
		lines.addElement(".");	// 終端の無い最終レコードにも付ける
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * 1レコードを キー→値 の表で返す（各行を最初の delim で分ける、delim の無い行は無視）
	 * @return ファイル終端では null
	 */
	public Hashtable readItem(String delim) throws IOException {
		String[] lines = readItem();
		if (lines == null)
			return null;
		Hashtable hash = new Hashtable();
		// Stops before the last element, which is the appended ".".
		for (int n = 0; n < lines.length - 1; n++) {
			int pos = lines[n].indexOf(delim);
			// pos > 0 skips lines that lack the delimiter or start with it. For example, "SUBJ:hi"
			// with ":" maps SUBJ to hi, and a repeated key keeps its last value.
			if (pos > 0)
				hash.put(lines[n].substring(0, pos), lines[n].substring(pos + delim.length()));
		}
		return hash;
	}

	public void close() {
		try {
			_in.close();
		} catch (IOException e) {
			Logger.warn(e);
		}
	}
}
