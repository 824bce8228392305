/*
 * Decides whether a mail attachment can be shown or converted for a mobile page. The constructor
 * classifies the content into a Media using a class-wide table of extra extensions and MIME types.
 * canWrite accepts four image types directly and otherwise defers to canConvert, which matches the
 * media against every type listed in that table.
 */
package jp.co.pellarex.xgate.imode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.xgate.util.media.Media;
import jp.co.pellarex.xgate.util.media.MediaChecker;

/**
 * 添付書式をさらにチェックするユーティリティクラス。
 *
 */
public class CHtmlMediaChecker extends MediaChecker {
    private Media _media;
    private SimpleContent _msg;
    /**
     * Shared by all instances and filled through addMimeType; it stays null until the first add,
     * so instances built before then get null as their table.
     */
    static Hashtable _extraMimeTable = null;
    
    public static void addMimeType( String ext, String type ) {
        if( _extraMimeTable==null ) {
            _extraMimeTable = new Hashtable();
        }
        // The first type registered for an extension wins and later calls with the same extension
        // are ignored; a value may list several types separated by commas.
        if( !_extraMimeTable.containsKey(ext) ) {
            _extraMimeTable.put(ext,type);
        }
    }
    public CHtmlMediaChecker( SimpleContent msg ) {
        _msg = msg;
        _media = new Media(_msg,_extraMimeTable);
        System.out.println("media >> "+_media.getType()+"/"+_media.getSubType());
    }

    /**
     * ファイルアップロード可能かチェックする。
     */
    public boolean canWrite() {
        if( _media.isType("image/gif") ) {
            return true;
        }
        if( _media.isType("image/bmp") ) {
            return true;
        }
        if( _media.isType("image/jpeg") ) {
            return true;
        }
        if( _media.isType("image/png") ) {
            return true;
        }
        return canConvert();
    }

    public boolean canConvert() {
        if( _extraMimeTable==null || _extraMimeTable.size()==0 ) {
            return false;
        }
        // Only the listed types are compared, not the extension keys; for example an entry whose
        // value is "application/x-a,application/x-b" accepts media of either type.
        Enumeration en = _extraMimeTable.keys();
        while( en.hasMoreElements() ) {
            String ext = (String)en.nextElement();
            StringTokenizer token = new StringTokenizer(
                    (String)_extraMimeTable.get(ext),",");
            while( token.hasMoreTokens() ) {
                if( _media.isType(token.nextToken()) ) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * デコード用Javaクラス名を取得する。
     * @return クラス名
     */
    public String getClassName() {

        return _media.getClassName();
    }

    /**
     * コンテントを取得する。
     * @return コンテント
     */
    public SimpleContent getContent() {

        return _msg;
    }
}
