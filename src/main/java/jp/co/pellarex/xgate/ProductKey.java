/*
 * Checks and builds product keys made of hyphen-separated fields followed by a checksum. A key is
 * valid when its last 12 characters equal the first 12 hex digits of an MD5 over the rest of the
 * key plus the secret in _pass, with a 6-digit check against _pass_old as fallback; makeKey builds
 * keys the same way. The third field gives the maximum account count, hex digits after the first
 * field's third character give option bits, and keys with five or more fields are evaluation keys
 * whose fourth field is a yyyyMMdd expiry. load reads the CODE item from a file and empties any
 * key that fails validation.
 */
package jp.co.pellarex.xgate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.pellarex.util.HexEncoder;
import jp.co.pellarex.util.ItemReader;
import jp.co.pellarex.util.ItemWriter;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.MD5;

/**
 * プロダクトキーを扱うクラスです。<br>
 *
 */
public class ProductKey {
	private String _key;
	private static String _pass_old = "PASS_OLD_PLACEHOLDER";
	private static String _pass		= "PASS_PLACEHOLDER";
	
	private static int CODE_LENGTH_OLD = 6;
	private static int CODE_LENGTH = 12;
	
	// オプション定義
	public static final int LDAP	= 0x0001;
	public static final int OTP			= 0x0002;
	public static final int GROUP		= 0x0004;
	public static final int OFFICE		= 0x0008;
	public static final int ADDRESS		= 0x0010;
	public static final int RECENT		= 0x0020;
	public static final int TRIAL		= 0x0080;

	/**
	 * コンストラクタ<br>
	 *
	 * @param key	プロダクトキー文字列
	 */
	public ProductKey(String key) {
		_key = key;
	}

	public ProductKey() {
		_key = new String();
	}
	
	/**
	 * プロダクトキーを文字列化して返します。<br>
	 *
	 * @return	プロダクトキーの文字列表現
	 *
	 */
	public String toString() {
		return _key;
	}
	
	/**
	 * プロダクトキーが正しいかチェックします。<br>
	 *
	 * @return	正しい時はtrue 誤りの時はfalse
	 *
	 */
	public boolean isValidKey() {
		// Keys shorter than the 12-character checksum fail at once; a checksum mismatch is retried
		// with the old 6-character scheme before rejecting.
		if (_key.length() < CODE_LENGTH) return false;
		
		String		seed	= _key.substring(0, _key.length() - CODE_LENGTH);
		String		result	= _key.substring(_key.length() - CODE_LENGTH, _key.length());

		MD5			md5		= new MD5();

		md5.update(seed.getBytes());
		md5.update(_pass.getBytes());

		byte[] bytes = md5.digest();
		String s = HexEncoder.encodeBytes(bytes);
		s = s.substring(0, CODE_LENGTH);
		
		if ( ! s.equals(result) ) {
			return isOldValidKey();
		}
		
		return true;
	}

	/**
	 * プロダクトキーが正しいかチェックします。旧キーチェック<br>
	 *
	 * @return	正しい時はtrue 誤りの時はfalse
	 *
	 */
	public boolean isOldValidKey() {
		// One fixed key is rejected outright, before its checksum is compared.
		if ( _key.equalsIgnoreCase("f90-05040000-000005-73438d") ) return false;
		
		String		seed	= _key.substring(0, _key.length() - CODE_LENGTH_OLD);
		String		result	= _key.substring(_key.length() - CODE_LENGTH_OLD, _key.length());

		MD5			md5		= new MD5();

		md5.update(seed.getBytes());
		md5.update(_pass_old.getBytes());

		byte[] bytes = md5.digest();
		String s = HexEncoder.encodeBytes(bytes);
		s = s.substring(0, CODE_LENGTH_OLD);
		
		return s.equals(result);
	}
	
	/**
	 * プロダクトキーに記載されたMaxアカウント数を取得します。<br>
	 *
	 * @return	Maxアカウント数
	 *
	 */
	public int getMaxAccountCount() {
		// Integer.parseInt throws NumberFormatException for a null field too, so a key with fewer
		// than three fields, or a non-numeric third field such as one masked with asterisks,
		// yields 2; a third field of 000005 yields 5.
		String[] param = new String[4];

		StringTokenizer st = new StringTokenizer(_key, "-");
		try{
			for (int n = 0; n < 4 && st.hasMoreTokens(); n++) {
				param[n] = st.nextToken("-");
			}

			return Integer.parseInt(param[2]);
		} catch (NumberFormatException e) {
			Logger.error(e);
			return 2;
		}
	}

	/**
	 * アカウント数に制限があるか否かをチェックします。<br>
	 *
	 * @return	制限がない時はtrue
	 *
	 */
	public boolean isUnlimited() {
		// A third field of 99999 or more means no account limit; getDisplayKey then masks that
		// field.
		if (getMaxAccountCount() >= 99999) return true;

		return false;
	}

	/**
	 * プロダクトキーを取得します。<br>
	 *
	 * @return	プロダクトキー
	 *
	 */
	public String getKey() {
		return _key;
	}

	private String[] getKeys() {
		String[] param = new String[4];

		StringTokenizer st = new StringTokenizer(_key, "-");

		for (int n = 0; n < 4 && st.hasMoreTokens(); n++) {
			param[n] = st.nextToken("-");
		}

		return param;
	}
	
	/**
	 * 表示用のプロダクトキーを取得します。<br>
	 *
	 * @return	表示用のプロダクトキー
	 *
	 */
	public String getDisplayKey() {
		String[] keys = getKeys();
		if (isUnlimited()) {
			keys[2] = "******";
		}
		
		// The checksum field is always shown as asterisks, so the displayed key cannot be passed
		// back through isValidKey.
		return new StringBuffer(String.valueOf(keys[0])).append("-")
										.append(keys[1]).append("-")
										.append(keys[2]).append("-******").toString();
	}

	/**
	 * プロダクトキーを生成します。<br>
	 * コマンドラインで使用されるサブメソッドです。<br>
	 *
	 * @param base	"f90-05040000-000005-"のような基本文字列
	 * @return	プロダクトキー
	 *
	 */
	public static String makeKey(String base) {
		// The base should end with a hyphen, as in the documented example; isValidKey recovers it
		// as everything before the last 12 characters, so keys made here pass that check.
		MD5 md5 = new MD5();
		md5.update(base.getBytes());
		md5.update(_pass.getBytes());

		byte[] bytes = md5.digest();
		String s = HexEncoder.encodeBytes(bytes);
		s = s.substring(0, CODE_LENGTH);
		
		return new StringBuffer(String.valueOf(base)).append( s ).toString();
	}

	/**
	 * プロダクトキーのバージョンを取得します。<br>
	 *
	 * @return	0:final以前のキー 1:final以降のキー
	 *
	 */
	public int getVersion() {
		String[] keys = getKeys();
		if (keys == null) return 0;

		// getKeys never returns null; a first field of three characters or fewer, or no first
		// field at all, marks a version 0 key.
		if (keys[0] == null || keys[0].length() <= 3) return 0;

		return 1;
	}
	
	public boolean isOption(int opt) {
		String[] keys = getKeys();
		if (keys[0].length() <= 3) return false;
		
		// The characters after the third of the first field are read as a hex bitmask: a first
		// field of abc0081 gives 0x81, so TRIAL (0x80) and LDAP (0x0001) are both set.
		int value = Integer.parseInt(keys[0].substring(3), 16);

		if( (value & opt) > 0 )
			return true;
		else
			return false;
	}
	
	/*
	 * このプロダクトキーが体験版オプション付きかをチェックします。<br>
	 *
	 * @return	体験版の場合true
	 *
	 */
	public boolean isTrial() {
		// Version 0 keys carry no option bits, so they are never trials.
		if (getVersion() == 0) return false;

		return isOption(TRIAL);
	}
	
	/**
	 * 評価・体験版の利用期限をyyyyMMdd形式の数値で取得します。<br>
	 *
	 * @return	評価・体験版の利用期限
	 *
	 */
	public int getEvaluationData() {
		// The fourth field is parsed as a yyyyMMdd integer; a missing or non-numeric field yields
		// 0.
		String[] param = new String[5];

		StringTokenizer st = new StringTokenizer(_key, "-");
		try{
			for (int n = 0; n < 4 && st.hasMoreTokens(); n++) {
				param[n] = st.nextToken("-");
			}

			return Integer.parseInt(param[3]);
		} catch (NumberFormatException e) {
			Logger.error(e);
			return 0;
		}


	}

	/**
	 * このプロダクトキーが有効期間かをチェックします。<br>
	 *
	 * @return	評価版の場合有効期間内か否かをチェックします。
	 *
	 */
	public boolean isEvaluationPeriod() {
		
		// Keys that are not evaluation keys never expire.
		if ( isEvaluationLicense() == false ) {
			return true;
		}

		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String evaData = sdf.format(calendar.getTime());
		System.out.println(evaData);
		// Both dates are yyyyMMdd integers, which sort in date order; the expiry day itself is
		// still valid, and an unreadable expiry of 0 makes every current date count as expired.
		if (Integer.parseInt(evaData) > getEvaluationData()){
			return false;
		}

		return true;
	}

	
	/**
	 * このプロダクトキーが評価版かどうかをチェックします。<br>
	 *
	 * @return	評価版の場合はtrue 正規版の場合はfalse
	 *
	 */
	private boolean isEvaluationLicense() {
		
		StringTokenizer st = new StringTokenizer(_key, "-");
		// Returns true only when a fifth field exists: the check after each of the first four
		// tokens returns false as soon as no token remains.
		for(int i = 0; i < 5; i++) {
			st.nextToken();
			if( st.hasMoreTokens() == false && i < 4 ) return false;
		}

		return true;
	}


	/**
	 * プロダクトキーファイルを読み込んでインスタンスを生成します。<BR>
	 *
	 * @param filename	プロダクトキ−ファイルパス
	 * @return	プロダクトキー
	 *
	 */
	public static ProductKey getInstance(String filename) {
		// I/O errors are logged, not thrown; when the file cannot be opened or read, the key keeps
		// the empty string from the no-argument constructor and so fails isValidKey.
		ProductKey key = new ProductKey();
		try {
			key.load(filename);

		} catch (IOException e) {
			Logger.error(e);
		}
		return key;
	}

	/**
	 * プロダクトキーファイルを読み込みます。<BR>
	 *
	 * @param filename	プロダクトキ−ファイルパス
	 * @throw IOException ファイル読み込みエラー時
	 *
	 */
	public void load(String filename) throws IOException {
		ItemReader reader = new ItemReader(filename);
		Hashtable hash;
		if ((hash = reader.readItem(":")) != null) {
			_key = (String) hash.get("CODE");
			// An invalid stored key is replaced by the empty string instead of being kept, so
			// callers see an unlicensed key rather than an error.
			if (!isValidKey()) _key = "";
		}
		reader.close();
	}

	/**
	 * プロダクトキーファイルを保存します。<BR>
	 *
	 * @param filename	プロダクトキ−ファイルパス
	 * @throw IOException ファイル書き込みエラー時
	 *
	 */
	public void save(String filename) throws IOException {
		ItemWriter writer = new ItemWriter(filename);
		String[] lines = new String[2];

		lines[0] = new StringBuffer("CODE:").append(getKey()).toString();
		lines[1] = ".";
		writer.writeItem(lines);
		writer.close();
	}

	public static void main(String[] args) {
		if ( args.length == 0 ) {
			System.out.println( "no parameter." );
			return;
		}

		String	str	= ProductKey.makeKey( args[0] );
		System.out.println( str );
	}
}
