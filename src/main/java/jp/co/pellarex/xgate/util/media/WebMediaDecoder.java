package jp.co.pellarex.xgate.util.media;

/**
 * Behaves exactly like Application_octet_stream. It writes the raw bytes without asking canWrite
 * and returns empty markup.
 */
public class WebMediaDecoder extends Application_octet_stream
{

/**
 *	Web形式のファイルをデコードするクラス.
 * 
 * <pre>
 * Application_octet_streamを継承し，全ての形式のファイルを
 * そのままファイル出力．
 * </pre>
 */

public WebMediaDecoder()
{
	super();
}

}
