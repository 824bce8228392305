package jp.co.pellarex.xgate.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 文字列の定義ファイルの内容を管理するクラス。<br>
 * 
 * <br>これらの文字列は定義ファイルによって定義される。
 * コードを変更しなくても、パラメータだけで文字列を変更することができる。
 * <br>    
 * <br>文字列を管理するリソースファイルの形式は以下のようなものである。
 * <br>1行目：エンコーディング指定
 * <br>2行目以降：定義
 * <br>    
 * <br>1行目の表記は、'#!' + エンコーディング名とする。
 * <br>2行目以降の定義は、'キー：文字列'の構成とする。
 * <br>キーは1つのメッセージに対してユニークなものでなければならない。
 * <br>     
 * <br>サンプルのリソース定義ファイルを示す。
 * <br>
 * <br>#!Windows-31j
 * <br>Succeeded:正常終了しました。
 * <br>Failed:正常終了しました。
 * <br>#END
 * <br>　　　　
 * <br>上記の文字列を取得するためには、下記のようにプログラムを作成する。
 * <br>
 * <br>:                    :
 * <br>StringResource srcs = new StringResource();
 * <br>srcs.init(c_xgate.getServletContext().getRealPath("web-inf/StringResources.properties"));
 * <br>
 * <br>String s = srcs.get("Succeeded");
 * <br>:                    :
 * <br>
 */
public class StringResource {

	/** キーを保存するコレクション */
	private Map _stringTable;
	
	/** 文字列定義ファイルのフルパス */
	private String _path;
	
	/**
	 * コンストラクタ。<br>
	 * 実際のリソースファイルへのアクセスは行わない。
	 * 文字列を取得したい場合、s_res.init(対象のリソースファイル)が必須である。<br>
	 */
	public StringResource() {
		// The table stays empty until init is called, so every get throws until then.
		reset();
	}
	
	/**
	 * コンストラクタ。<br>
	 * @param path 文字列定義ファイルのフルパス
	 * @throws IOException
	 */
	public StringResource( String path ) throws IOException {
		init( path );
	}

	// 文字列定義ファイルのエンコーディングの取得
	private String getEncoding( String path ) throws IOException {
		// This first pass reads only the first line, using the platform default charset, because
		// the file's encoding is not yet known.
		BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( path ) ) );

		// 1行目の取得
		String first_line = br.readLine();
			
		// 1行目がエンコード名ではない場合はエラーとして扱う。
		// 1行目の'#!'を避けたものが、エンコード名となる。
		if( !first_line.startsWith( "#!" ) ) throw new IOException( "Bad Format(no encoding at 1st line)" );

		br.close();
		
		// E.g. "#!Windows-31j" gives "Windows-31j".
		return first_line.substring( 2 ).trim();
	}
		
	/** 
	 * メンバを初期化する。<br>
	 */
	public void reset() {
		_stringTable = new HashMap();
		_path = "";
	}

	/**
	 * 文字列リソースファイルへのパスを指定して、テーブルを作成する。<br>
	 * @param path 文字列定義ファイルのフルパス
	 */
	public void init( String path ) throws IOException {
		// The old table is dropped first; if loading fails, the table stays empty and the path
		// stays "".
		reset();

		String encoding = getEncoding( path );
		// The second pass decodes the whole file. The encoding line, "#END" and any line not
		// starting with a letter are skipped by the checks below.
		BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( path ), encoding ) );

		String line;
		while( ( line = br.readLine() ) != null ) {
			if( line.length() == 0 ) continue;
			if( !Character.isLetter( line.charAt( 0 ) ) ) continue;

			int pos = line.indexOf( ':' );
			if( pos == -1 ) continue;

			// Only the key is trimmed. The value keeps its spaces and may itself contain ':'. A
			// repeated key keeps the last value.
			String key = line.substring( 0, pos ).trim();
			String value = line.substring( pos + 1 );

			_stringTable.put( key, value );
		}

		br.close();
		
		_path = path;
	}

	/**
	 * 登録されている文字列を取得する。<br>
	 * @param key キー
	 */
	public String get( String key ) throws MissingStringResourceException {
		Object val;

		// An unknown key throws instead of returning null.
		if( ( val = _stringTable.get( key ) ) != null ) return (String)val;

		throw new MissingStringResourceException( key, _path );
	}
}
