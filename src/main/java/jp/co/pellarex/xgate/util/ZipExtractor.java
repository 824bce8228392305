package jp.co.pellarex.xgate.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.pellarex.util.Logger;

/**
 * zip ファイルを解凍するためのクラス。<br>
 */
public class ZipExtractor {

	/** ZipInputStream */
	private ZipInputStream _zin;

	
	/**
	 * コンストラクタ。<br>
	 * @param zipFile zipファイル名
	 */
	public ZipExtractor( String zipFile ) throws FileNotFoundException {
		_zin    = new ZipInputStream( new FileInputStream(zipFile) );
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
			if (_zin != null)
				_zin.close();
			
		} catch (IOException e) {
			Logger.error(e);
		}
	}
	
	
	/**
	 * zipファイル内のファイル一覧を出力する。<br>
	 */
	public void printEntrylist() throws IOException {
		
		ZipEntry entry;
		
		while( ( entry = _zin.getNextEntry() ) != null ) {
			System.out.println( entry.getName() );
			_zin.closeEntry();
		}
	}


	/**
	 * zipファイルを解凍する。<br>
	 * 同名のファイルがあっても上書きで解凍する。<br>
	 * 解凍先ディレクトリの外を指すエントリは読み飛ばす。<br>
	 */
	public void extract( String path ) throws IOException {

		if( !path.endsWith( File.separator ) ) path = new StringBuffer().append( path ).append( File.separator ).toString();

		String root = new StringBuffer().append( new File( path ).getCanonicalPath() ).append( File.separator ).toString();

		ZipEntry entry;
		
		while( ( entry = _zin.getNextEntry() ) != null ) {
			// 解凍先ディレクトリの外に出るエントリはスルー
			if( !new File( new StringBuffer().append( path ).append( entry.getName() ).toString() ).getCanonicalPath().startsWith( root ) ) {
				_zin.closeEntry();
				continue;
			}

			// 解凍フォルダ
			// 一番下段のフォルダを作成する
			File f = new File( new File( new StringBuffer().append( path ).append( entry.getName() ).toString() ).getParent() );
			f.mkdirs();
			
			// OutputStream の生成
			FileOutputStream out = new FileOutputStream( new StringBuffer().append( path ).append( entry.getName() ).toString() );

			// InputStream から書き込み
			BufferedInputStream in = new BufferedInputStream( _zin );
			byte[] b = new byte[ 2048 ];
			int size;
			while( ( size = in.read( b ) ) > 0 ) out.write( b, 0, size );
	
			out.flush();
			out.close();
			
			_zin.closeEntry();
		}
	}
	
	
	/**
	 * static main method
	 */
	public static void main(String[] args)
	{
		try
		{
			ZipExtractor zip = new ZipExtractor(args[1]);
			
			if( args[0].toLowerCase().indexOf( "v" ) >= 0 ) {
				zip.printEntrylist();

			} else if( args[0].toLowerCase().indexOf( "e" ) >= 0 ) {
				zip.extract( args[2] );
			}

			zip.close();
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
	}
}
