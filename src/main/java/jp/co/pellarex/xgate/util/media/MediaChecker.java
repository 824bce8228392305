/*
 * Defines the checker that decoders consult: it supplies the attachment content, says whether
 * writing and conversion are allowed, and names a class. Static factories return a concrete
 * checker for each output markup, passing the content on unchanged.
 */
package jp.co.pellarex.xgate.util.media;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.xgate.astel.AstelMediaChecker;
import jp.co.pellarex.xgate.imode.CHtmlMediaChecker;
import jp.co.pellarex.xgate.mml.MmlMediaChecker;
import jp.co.pellarex.xgate.wap.HdmlMediaChecker;
import jp.co.pellarex.xgate.web.WebMediaChecker;

/**
 *	添付ファイルのcheck/変換用クライアント
 *
 *	<br><pre>
 *
 *	<br>abstractクラスとして定義。具象クラスはこのクラスを継承して
 *
 *	自身を初期化した後返す。
 *
 *	</pre>
 */

abstract public class MediaChecker
{

/**
 * Each factory builds a new checker on every call; nothing is cached or shared.
 */
public static MediaChecker createCHtmlMediaChecker(SimpleContent msg)
{
	return new CHtmlMediaChecker(msg);
}

public static MediaChecker createHdmlMediaChecker(SimpleContent msg,boolean iscolor)
{
	// The iscolor flag is handed straight to the HDML checker's constructor.
	return new HdmlMediaChecker(msg,iscolor);
}

public static MediaChecker createMmlMediaChecker(SimpleContent msg)
{
	return new MmlMediaChecker(msg);
}

public static MediaChecker createAstelMediaChecker(SimpleContent msg)
{
    return new AstelMediaChecker(msg);
}

public static MediaChecker createWebMediaChecker(SimpleContent msg)
{
    return new WebMediaChecker(msg);
}

//ファイルの書き出し確認
abstract public boolean canWrite();

//変換の確認
abstract public boolean canConvert();

//class名の取得
abstract public String getClassName();

//初期化用SimpleContentの受け渡し
abstract public SimpleContent getContent();

}
