/*
 * Writes lines to a new or truncated file in the given encoding, each followed by the platform
 * line separator. All three writeItem forms end in the single-line form.
 */
package jp.co.pellarex.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * レコードファイルの書き込み（ItemReader の逆）。
 * 行をそのまま書く。レコード終端の "." は呼び出し側が書く。
 * ファイルは新規作成（上書き）、エンコーディング省略時は UTF-8
 */
public class ItemWriter {

	private BufferedWriter _out;

	public ItemWriter(String filename) throws IOException {
		this(filename, "UTF-8");
	}

	public ItemWriter(String filename, String encoding) throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		try {
			_out = new BufferedWriter(new OutputStreamWriter(out, encoding));
		} catch (IOException e) {
			// If the encoding name is rejected, the file stream is closed before the error is
			// rethrown.
			out.close();
			throw e;
		}
	}

	public void writeItem(String line) throws IOException {
		_out.write(line);
		_out.newLine();
	}

	public void writeItem(String[] lines) throws IOException {
		for (int n = 0; n < lines.length; n++)
			writeItem(lines[n]);
	}

	public void writeItem(Vector lines) throws IOException {
		for (int n = 0; n < lines.size(); n++)
			writeItem(String.valueOf(lines.elementAt(n)));
	}

	public void close() {
		try {
			_out.close();
		} catch (IOException e) {
			// A failure on close is only logged and never reaches the caller.
			Logger.warn(e);
		}
	}
}
