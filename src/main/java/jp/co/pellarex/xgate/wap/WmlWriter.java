/*
 * Supplies the WML flavor of the WAP writer. It provides the content type, file extension, index
 * URL and line-break and ampersand markup. It picks a visitor for each message: delivery status
 * reports get the error visitor and everything else gets the text visitor. Size and attachment
 * settings are forwarded to WmlTextConvertVisitor statics, so they reach every visitor created
 * later in the process. Link strings for the servlet are built with "&amp;" separators.
 */
package jp.co.pellarex.xgate.wap;

import java.io.IOException;
import java.util.Enumeration;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.InsensitiveProperties;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.MessageDest;
import jp.co.pellarex.xgate.XGateContext;

/**
 * WAP連携用のライターです。
 * 
 */
public class WmlWriter extends WapWriter
{
	/**
	 * Chooses Nokia behavior for escaping and for the visitors it creates. With it set, the
	 * five-argument getAnchor leaves out the access key.
	 */
	private boolean _isNokia;
	
	public WmlWriter() {
		_isNokia = false;  
	}
	
	public WmlWriter(boolean isNokia) {
		this();
		_isNokia = isNokia;  
	}
	
	public void setMaxTextLength(int len) {
		// The setter only raises the limit, so a smaller len is ignored and getMaxTextLength can
		// return more than was set.
		WmlTextConvertVisitor.setMaxSize(len);
	}
	
	public int getMaxTextLength() { 
		return WmlTextConvertVisitor.getMaxSize();
	}
	/**
	 * 文字列をエスケープします。
	 * 
	 * @param text	文字列
	 * @return	エスケープ後の文字列
	 */
	public String escapeText(String text) {
		return WmlHelper.escapeText(text, _isNokia);
	}

	public void setIsShowAttachment(boolean battach) {
		// Also stores the flag in the text visitor's static field, so every text visitor created
		// afterwards uses it.
		super.setIsShowAttachment(battach);
		WmlTextConvertVisitor.setAttachProc(battach);
	}
	
	/**
	 * Reads a properties file mapping extensions to MIME types and registers each pair with
	 * HdmlMediaChecker. If loading fails, the error is logged and nothing is registered.
	 */
	public void loadConvertType(String filename) 
	{
        InsensitiveProperties table = new InsensitiveProperties();
        try {						table.load(filename);        	}
        catch (IOException e) {	Logger.error(e); 	return;				}
                        
        Enumeration key = table.keys();
        while (key.hasMoreElements()) {
	        String ext = (String) key.nextElement();
	        String type= table.getProperty(ext);

        	   HdmlMediaChecker.addMimeType(ext, type);
        }
	}
	
	public void setMaxConvertLength(long len) {
		// Follows the same raise-only rule, so a smaller length leaves the current limit in place.
		WmlTextConvertVisitor.setMaxConvertSize(len);
	}

	public String getIndexURL() {
		return getBaseURL() + "index.wml";	
	}
	
	public String getContentType() {
		return "text/vnd.wap.wml";
	}
	
	public String getBR() {
		return "<br/>";
	}
	
	public String getAmp() {
		return "&amp;";
	}
	
	/**
	 * メールをWAP表示形式に変換するためのビジターを取得します。
	 * 
	 * @param		message			メール全体を表すクラスのインスタンス
	 * @param		page			ページ番号
	 * @param		iscolor			カラーモードフラグ
	 * @return	ビジターのインスタンス
	 */
	public MessageVisitor getVisitor(MimeContent message, int page, boolean iscolor) {
		ContentType ctype = message.getContentType();
		// Delivery status reports always get the error visitor, and the color flag is not used for
		// them.
		if (ctype.isDeliveryStatusReport())
			return new WmlErrorConvertVisitor(page, _isNokia);
		else
			return new WmlTextConvertVisitor(page, iscolor, _isNokia);
	}

	public MessageVisitor getVisitor(MimeContent message, MessageUid uid, int page, XGateContext terminal) {
		ContentType ctype = message.getContentType();
		// For status reports, uid and terminal are not passed on; only the page and the Nokia flag
		// are.
		if (ctype.isDeliveryStatusReport())
			return new WmlErrorConvertVisitor(page, _isNokia);
		else
			return new WmlTextConvertVisitor(uid, page, terminal, _isNokia);
	}
	
	/**
	 * メディアを表示するためのビジターを取得します。
	 *
	 * @param		uid			メッセージのUID
	 * @param		subid		メッセージ添付のID
	 * @return	ビジター
	 */
	public MediaVisitor getMediaVisitor(MessageUid uid, String subid) {
		return new WmlMediaConvertVisitor(uid, subid);
	}
	public void setAnchorURL(boolean bool)
	{
		// The setting is static, so it applies to all anchor formatting and not just to this
		// writer.
		WmlAnchorFormat.setAnchorURL(bool);
	}
	/**
	 * WMLにおけるファイル拡張子（.wmlを返します。）
	 *
	 * @return	拡張子（.wml）
	 */
	public String getFileExt() {return ".wml";}

	/**
	 * テンプレートの情報を文字列に変換します。
	 *
	 * @param     template			デフォルトのテンプレート
	 * @return    文字列
	 */
	public String includeFile(String[] template) {
		// Copies the lines strictly between the first line containing "</head" and the next line
		// containing "</wml", ignoring case, each ending with CRLF; the marker lines themselves
		// are left out. ["<head>","</head>","<card>","</wml>"] yields "<card>\r\n". A "</wml" line
		// seen before "</head" stops the loop with nothing copied, and a null template gives "".
		StringBuffer result = new StringBuffer();

		boolean   bappend   = false;

		for (int n = 0;template != null && n < template.length;n++) {
			// </head>が出てきたらここからが表示する部分です。
			if (Text.indexOfIgnoreCase(template[n], "</head") >= 0)
			     bappend = true;
			// </wml>が出てきたら終了です。
			else if (Text.indexOfIgnoreCase(template[n], "</wml") >= 0)
				 { bappend = false; break; }
			else if (bappend) result.append(template[n] + "\r\n");
		}
		return result.toString();
	}

	public String getMessageDest(String cmd) {
		MessageDest dest = new MessageDest(cmd);
		return getMessageDestString(dest);
	}

	public String getMessageDest(String cmd, MessageUid uid) {
		MessageDest dest = new MessageDest(cmd, uid);
		return getMessageDestString(dest);
	}
	
	public String getMessageDest(String cmd, MessageUid uid, int page) {
		MessageDest dest = new MessageDest(cmd, uid, page);
		return getMessageDestString(dest);
	}

	public String getImageDest(String cmd, MessageUid uid, String filename) {
		// The filename is ignored, so image links are the same as message links for cmd and uid.
		return getMessageDest(cmd, uid);
	}

	/**
	 * リンク先(通常のリンク)を取得します。
	 * @param		dest	コマンド・UID・ページを持つリンク先
	 * @return	リンク先の文字列
	 */
	 public String getMessageDestString(MessageDest dest) {
		// The page is added only when it is 0 or more. With cmd "READ", no uid and page -1, the
		// result is "%%servlet%%?cmd=READ&amp;subno=##subno##&amp;rand_key=%%rand%%".
		StringBuffer sb = new StringBuffer("%%servlet%%?cmd=" + dest.cmd);
		if (dest.uid != null)
			sb.append("&amp;uid=" + dest.uid.toEncodeString());
		if (dest.page > -1)
			sb.append("&amp;page=" + dest.page);
		sb.append("&amp;subno=" + "##subno##");
		sb.append("&amp;rand_key=" + "%%rand%%");
		return sb.toString();
	}


	/**
	 * 読みあげ用のリンク文字列を返します
	 * 
	 * @param label	タイトル(読みあげ)ラベル
	 * @param task	タスク(未使用)
	 * @param dest	リンク先
	 * @param text 本体
	 * @return 文字列
	 */
	public String getAnchor(String label, String task, String dest, String text) {
		// The label, destination and text are inserted as they are, so callers must pass them
		// already escaped.
		return "<a title=\"" + label + "\" href=\"" + dest + "\">" + text + "</a>";
	}
	
	/**
	 * 読みあげ用のリンク文字列を返します
	 * 
	 * @param label	タイトル(読みあげ)ラベル
	 * @param task	タスク(未使用)
	 * @param dest	リンク先
	 * @param cnt	アクセスキー番号
	 * @param text 本体
	 * @return 文字列
	 */

	public String getAnchor(String label, String task, String dest, int cnt, String text) {
		// 読みあげ用のリンク文字列を返します
		if (_isNokia)
		    return "<a title=\"" + label + "\" href=\"" + dest + "\">" + text + "</a>";
		else
		    return "<a accesskey=\"" + cnt + "\" title=\"" + label + "\" href=\"" + dest + "\">" + String.valueOf(cnt) + "." + text + "</a>";
	}
	
	public void setBaseURL(String url) {
		_baseURL = url + "wap/";
		addDefaultTag("%%baseurl%%", _baseURL);
	}
}
