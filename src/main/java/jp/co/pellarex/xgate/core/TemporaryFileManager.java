/*
 * Keeps a list of temporary file paths: add records each path once, and removeAllFiles deletes the
 * files that exist and empties the list.
 */
package jp.co.pellarex.xgate.core;

import java.io.File;
import java.util.Vector;

/**
 * セッション中に作成した一時ファイル（変換済み添付ファイル）を管理する。<br>
 * セッション終了時に removeAllFiles() で削除する。
 */
public class TemporaryFileManager {
	private Vector _files = new Vector();

	public TemporaryFileManager() {
	}

	/**
	 * 一時ファイルを登録する
	 * @param path ファイルのパス
	 */
	public synchronized void add(String path) {
		// Null and duplicate paths are ignored.
		if (path != null && !_files.contains(path))
			_files.addElement(path);
	}

	/**
	 * 登録されたすべての一時ファイルを削除する
	 */
	public synchronized void removeAllFiles() {
		for (int n = 0; n < _files.size(); n++) {
			File f = new File((String) _files.elementAt(n));
			// A failed delete is not reported, and the path is dropped from the list anyway.
			if (f.exists())
				f.delete();
		}
		_files.removeAllElements();
	}
}
