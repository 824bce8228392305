/*
 * Writes files and directory trees into one zip file that is opened at construction. Entries are
 * skipped when their path contains a registered extension. Each file goes through putFile, which
 * opens an entry, streams the bytes through putData and closes the entry. putDirectory recurses
 * and derives entry names by cutting a base directory off the absolute path. close must be called
 * to finish the archive, and finalize calls it as well.
 */
package jp.co.pellarex.xgate.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.pellarex.util.Logger;

/**
 * Zip圧縮処理クラス
 *
 * TODO:パスワード設定未対応
 */
public class ZipCompressor {

	/**
	 * ZipOutputStream
	 */
	private ZipOutputStream _zout;
	/**
	 * 圧縮ファイル名
	 */
	private String _zipFile;

	/**
	 * 除外する拡張子のテーブル
	 */
	private Vector _table;


	/**
	 * コンストラクタ
	 *
	 * @param zipFile 圧縮ファイル名
	 */
	public ZipCompressor(String zipFile) throws FileNotFoundException {
		// The output file is created or truncated as soon as the object is built.
		_zout    = new ZipOutputStream( new FileOutputStream( zipFile ) );
		_zipFile = zipFile;
		_table   = new Vector();
	}


	/**
	 * finalize
	 */
	protected void finalize() {
		close();
	}


	/**
	 * ストリームを閉じる
	 */
	public void close() {
		
		try {
			if (_zout != null)
				_zout.close();
			
		} catch (IOException e) {
			// A failure on close is only logged, so callers never see it.
			Logger.error(e);
		}
	}


	/**
	 *  除外する拡張子の登録
	 *
	 * @param ext 除外する拡張子
	 */
	public int enterRejectExt(String ext) {
	
		String entry = new String(ext);
		
		// A leading dot is added, so "txt" and ".txt" register the same entry.
		if (!ext.startsWith("."))
			entry = new StringBuffer().append(".").append(entry).toString();

		for (int i = 0;  i < _table.size(); i++) {
			// 登録済のデータはスルー
			if (entry.equalsIgnoreCase((String)_table.elementAt(i))) {
				// Duplicates are detected ignoring case, so registering ".TXT" after ".txt" leaves
				// the size unchanged.
				return _table.size();
			}
		}

		_table.add(entry);
		
		return _table.size();
	}


	/**
	 * 除外拡張子に含まれるかどうかの判定
	 *
	 * @param file 検索対象ファイル名
	 */
	private boolean isReject( String file ) {

		for (int i = 0; i < _table.size(); i++) {
			String ext = (String)_table.elementAt(i);
			// Matches a substring anywhere in the lowercased path, so ".txt" also rejects
			// "a.txt.bak" and files under a directory named "x.txt".
			if (file.toLowerCase().indexOf(ext.toLowerCase()) >= 0)
				return true;
		}
		
		return false;
	}
	
	
	/**
	 *  ファイルデータの受け渡し
	 *
	 * @param f 対象ファイル
	 */
	public void putData( File f )
	{
		try
		{
			DataInputStream din = new DataInputStream(new FileInputStream(f.getAbsolutePath()));
			byte   buf[]= new byte[2048];
			int    size;

			// Copies in 2048-byte chunks until read returns -1 at end of file.
			while((size = din.read(buf)) > 0)
				_zout.write(buf, 0, size);

			din.close();
			
		} catch ( IOException ex ) {
			// Read errors are only logged, so putFile still closes the entry after a partial copy.
			Logger.error(ex);
		}
	}


	/**
	 * ファイル入力
	 *
	 * @param f 対象ファイル
	 * @param entryName エントリ名（nullの場合はファイル名）
	 */
	public void putFile( File f, String entryName )
	{
		// 対象ファイルが存在しないなら、スルー
		if ( ! f.exists() ) return;

		// 圧縮ファイル自身の場合はスルー
		if ( new File( _zipFile ).getName().equals( f.getName() ) ) return;

		// 除外拡張子の場合はスルー
		if ( isReject( f.toString() ) ) return;

		try {
			ZipEntry entry;

			if ( entryName != null ) {
				entry = new ZipEntry( entryName );

			} else {
				entry = new ZipEntry( f.getName() );
			}

			// f.length() is taken before the copy, so the recorded size is the file's length at
			// that moment.
			entry.setSize( f.length() );
			_zout.putNextEntry(entry);

			// データの書きこみ
			putData(f);

			_zout.closeEntry();
        
		} catch (IOException ex) {
			Logger.error(ex);
		}
    
	}


	/**
	 * ディレクトリ直下のファイル入力
	 *
	 * @param f 対象ディレクトリ
	 * @param baseDirName ベースとなるディレクトリ名
	 */
	public void putDirectory( File f, String baseDirName ) {
		putDirectory( f, baseDirName, true );
	}


	/**
	 * ディレクトリ直下のファイル入力
	 *
	 * @param f 対象ディレクトリ
	 * @param baseDirName ベースとなるディレクトリ名
	 * @param b_subdir 指定ディレクトリのサブディレクトリを処理するかどうか
	 */
	public void putDirectory(File f, String baseDirName, boolean b_subdir) {
	
		File fl[];

		Logger.debug(new StringBuffer().append("base directory : ").append(baseDirName).toString());

		// A trailing separator is added so that the entry name below does not start with one, e.g.
		// base "/d" and file "/d/a/b.txt" give "a/b.txt".
		if ((baseDirName != null) && (baseDirName.endsWith(File.separator) == false))
			baseDirName = new StringBuffer().append(baseDirName).append(File.separator).toString();
		
		fl = f.listFiles();
		for (int i = 0; ((fl != null) && (i < fl.length)); i++) {
			// ディレクトリはサブディレクトリを処理する場合のみ再帰する
			if (fl[i].isDirectory()) {
				if (b_subdir)
					putDirectory(fl[i], ( baseDirName != null ) ? (baseDirName) : (f.getParent()));
				continue;
			}

			// 格納対象ファイル
			String p = null;
			
			if ( baseDirName != null ) {
				// ルートディレクトリを削除
				String fullName = fl[i].getAbsolutePath();
				// The cut is made at the first occurrence of baseDirName within the absolute path.
				p = fullName.substring(fullName.indexOf(baseDirName) + baseDirName.length());
			}
			
			// A null p makes putFile use the bare file name, which drops the directory structure.
			putFile( fl[i], p );
		}
	}


	/**
	 * static main method
	 */
	public static void main(String[] args)
	{
		try
		{
			// args[0] is the zip file to create, and every later argument is a file or directory
			// to add to it.
			ZipCompressor zip=new ZipCompressor(args[0]);
			
			for(int i=1;i<args.length;i++)
			{
				File f = new File(args[i]);
				if(f.isDirectory())
				{
					// Using the parent as the base keeps the directory's own name, so "/tmp/docs"
					// produces entries like "docs/x.txt".
					zip.putDirectory(f, f.getAbsoluteFile().getParent());
				}
				else
				{
					zip.putFile(f, null);
				}
			}
			zip.close();
		}
		catch(IOException ex)
		{
			Logger.error(ex);
		}
	}
}
