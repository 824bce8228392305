/*
 * Decides whether an attachment can be shown in the browser by wrapping the message in a Media
 * object and testing its MIME type. A static table, filled through addMimeType and shared by every
 * instance, maps extension keys to comma-separated MIME types that count as convertible. canWrite
 * accepts four image types directly and otherwise defers to canConvert, which scans that table.
 */
package jp.co.pellarex.xgate.web;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.xgate.util.media.Media;
import jp.co.pellarex.xgate.util.media.MediaChecker;

/**
 * 添付ファイルのクラス名判定クラス。
 * mimeタイプ等から、添付ファイルのクラス名を判定する。
 */
public class WebMediaChecker extends MediaChecker
{
  private Media _media;
  private SimpleContent  _msg;
  /**
   * Stays null until the first addMimeType call; canConvert treats null and empty in the same way.
   */
  static Hashtable _extraMimeTable = null;
  
	/**
	 * 個別にMIMEタイプを追加するメソッド<br>
	 * ルール：　キー　＝＞ mimeタイプ(カンマ区切り)
	 * 同じキーが存在したら、後の入力は無視されます<br>
	 * @param ext String
	 * @param type String
	 */
	public static void addMimeType(String ext, String type) {
		if(_extraMimeTable==null) {
			_extraMimeTable = new Hashtable();
		}
		//見つかった場合
		if(_extraMimeTable.containsKey(ext)){
			return;
		}
		else{
			_extraMimeTable.put(ext, type);
		}
	}
	/**
	 * コンストラクタ
	 * @param msg SimpleContent 添付ファイルを判定するメッセージ
	 */
  public WebMediaChecker(SimpleContent msg)
  {
  	_msg = msg;
  	// The table is handed to Media as it stands at construction time.
  	_media = new Media(_msg,_extraMimeTable);
  }
  /**
   * 表示ができるか否かを検査します。
   * @return boolean (true:表示可 / false:表示不可)
   */
	public boolean canWrite() {
		if(_media.isType("image/gif"))
			return true;
		else if(_media.isType("image/png"))
			return true;
		else if(_media.isType("image/jpeg"))
			return true;
    else if(_media.isType("image/bmp"))
      return true;
		return canConvert();
	}
	/**
	 * カスタマイズしたMIMEであるかどうかを判定する。<br>
	 * @return boolean
	 */
	public boolean canConvert(){
		if((_extraMimeTable==null)||(_extraMimeTable.size()==0))
			return false;
		Enumeration enumeration = _extraMimeTable.keys();
		while (enumeration.hasMoreElements()) {
      String ext = (String) enumeration.nextElement();
			String cnv = (String) _extraMimeTable.get(ext);
			// A value such as "application/pdf,text/csv" splits into two types, and a match on
			// either one makes the part convertible.
			StringTokenizer cnvMime = new StringTokenizer(cnv,",");
			while (cnvMime.hasMoreTokens()) {
				String type = cnvMime.nextToken();
				if(_media.isType(type))
					return true;				
			}
		}
		return false;
	}
	/**
	 * メディア処理解析クラスを返す。
	 * @return String メディア処理解析クラス
	 */
	public String getClassName() {
  	return _media.getClassName();
	}
	/**
	 * SimpleContentを取得します。<br>
	 * @return SimpleContent
	 */
	public SimpleContent getContent(){
		return _msg;
	}
}
