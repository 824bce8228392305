/*
 * Renders a mail message as HTML for the PC screen, building on the PDA display visitor. Three
 * static limits, shared by every instance, set the page length, the conversion size and the
 * download size; the constructor passes the first two to setMaxData, so a later change affects
 * only visitors created after it. makeAttachmentAnchor chooses an attachment line by type, size
 * and encoding, and the header visits add rules and labels around nested parts.
 */
package jp.co.pellarex.xgate.web;

import java.text.MessageFormat;
import java.util.Locale;

import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentTransferEncoding;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.MessagePageHelper;
import jp.co.pellarex.xgate.util.media.MediaChecker;

// --------------------------------------------------------------------
// HTML表示用のビジッター
// HTML形式のメールを取り扱う場合は、このクラスを使用すれば
// よい
//
//
public class WebMessageDisplayVisitor extends PdaMessageDisplayVisitor
{
	/**
	 * Counts the MIME headers this visitor has seen; the first one gets no separator.
	 */
	private int headerCount = 0;
	private XGateContext _terminal;
	
	/**
	 * 開封画面で表示する最大文字数
	 */
	static int _maxPageLength = 4000;
	/**
	 * 添付ファイルの変換最大容量<br>
	 * 初期設定は307200(Byte)
	 */
	static long _maxConvertAttachmentFileSize = 307200L;

	/**
	 * 添付ファイルのダウンロード最大容量<br>
	 * 初期設定は2048000(Byte)
	 */
	static long _maxDownloadSize = 2048000L;

	/**
	 * コンストラクタ
	 * @param uid MessageUid
	 * @param page int
	 * @param terminal XGateContext
	 */
	public WebMessageDisplayVisitor(MessageUid uid, int page, XGateContext terminal)
	{
		super(uid, page, terminal);
		setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);
		_terminal = terminal;
	}

	/**
	 * WebAnchorFormat 形式で整形して返す。
	 * @param str String
	 * @return String
	 */
	public String format(String str){
		return new WebAnchorFormat(str).format();
	}
	
	/**
	 * 添付ファイルページへ移動するリンクの開始タグを返却する。<br>
	 *
	 * @param message SimpleContent 添付ファイルのメッセージ
	 * @return String
	 */
	public String getAttachmentTag(SimpleContent message){
		// ##uid## stays in the markup as literal placeholder text, as does %%servlet%% in the
		// download link.
		return new StringBuffer()
								.append("<a href=\"javascript:cmdAttachPage('")// 添付ファイルページへ移動
								.append(message.getBody().getSectionName())
								.append("','##uid##')\" class=\"cmd_btn\">")
								.toString();
	}

	public String getDlAttachmentTag(SimpleContent message, String caption) {
		return new StringBuffer()
								.append("<a href=\"%%servlet%%")
								.append("?cmd=DOWNLOAD_ATTACH_FILE&uid=##uid##&part=")
								.append(message.getBody().getSectionName()).append("\" class=\"cmd_btn\">")
								.append(caption)
								.append("</a>")
								.toString();
	}

	/**
	 * 添付ファイルが存在する場合のアンカーを文字列を解析する。
	 * タグは、implementメソッド内で既に記述されているので、子クラスでURLやファイル名を
	 * 編集する場合のみ、このメソッドをオーバーライドすること<br>
	 *
	 * @param message SimpleContent メッセージ
	 * @return String アンカー文字列を返す。
	 * <br>
	 */
	protected String makeAttachmentAnchor(SimpleContent message)
	{
		// The escaped name is used in every variant below; this default text, with no size or
		// links, is returned when attachments are hidden or the name is empty.
		String attachName = MessagePageHelper.escapeHtml(getAttachDataName(message));
		String text =
			new StringBuffer().append("%%attachment%%").append(attachName).append(getBR()).toString();

		MediaChecker mc = createMediaChecker(message);

		if(_isShowAttachment && (attachName != null) && (attachName.length() > 0)){
			ContentType type = message.getContentType();
			ContentTransferEncoding cte = message.getHeader().getContentTransferEncoding();
			boolean bshow = false;
			String imgShow = "%%img_show%%";
			String downloadButtenCaption = "download";
			// The Japanese caption is used only when isCustomerTBS is true and the locale is
			// Japanese.
			if (_terminal.isCustomerTBS() && _terminal.getLocale().equals(Locale.JAPANESE))
				downloadButtenCaption = "完全表示or保存";
			String download = "";
			int size = message.getSize();
			// A size equal to the limit still gets a download link: with the default 2048000, a
			// 2048000-byte part has one and a 2048001-byte part does not.
			if (size <= _maxDownloadSize)
				download = getDlAttachmentTag(message, downloadButtenCaption);

			// Images need canWrite, a positive size under 9999 and transfer encoding 1; other
			// typed parts need the Javacat option, canConvert, and a positive size under the
			// convert limit with encoding 1 or 0.
			if(type != null && type.isType("image")
				&& mc.canWrite()){
				if(size > 0 && size < 9999 && cte.getEncoding() == 1)
					bshow = true;
			}
			else if(type != null && _terminal.getWriter().isEnableJavacatOption()){
				if(size > 0 && size < _maxConvertAttachmentFileSize && cte.getEncoding() == 1
           && mc.canConvert()){
					bshow = true;
				}
        else if (size > 0 && size < _maxConvertAttachmentFileSize && cte.getEncoding() == 0
			           && mc.canConvert()) {
          bshow = true;
        }
			}

			// A view link also needs a section name. Otherwise, a positive size gets the size and
			// any download link, a zero size shows "(0 KB)", and a negative size only logs.
			if(bshow
				&& !Text.isEmpty(message.getBody().getSectionName())){
				text =
					new StringBuffer().append("%%attachment%%").append(attachName).append(" (")
														.append(getSize(size)).append(") ")
														.append(getAttachmentTag(message)).append(imgShow).append("</a> ")
														.append(download)
														.append(getBR()).toString();
			} else if (size > 0) {
				text =
					new StringBuffer().append("%%attachment%%").append(attachName).append(" (")
														.append(getSize(size)).append(") ")
														.append(download)
														.append(getBR()).toString();
			} else if (size == 0) {
				text =
					new StringBuffer().append("%%attachment%%").append(attachName).append(" (0 KB) ")
														.append(getBR()).toString();
			} else {

				Logger.debug("message size : " + size);
			}
		}
		return text;
	}

	private String getSize(int size) {
		// Integer division rounds down, so 3000 bytes shows "2 KB"; anything up to and including
		// 1024 bytes shows "1 KB".
		if (size > 1024)
				return new StringBuffer().append(new Long(size / 1024).toString()).append(" KB").toString();
		else
			return "1 KB";
	}

	public static void setMaxDownloadMaxSize(long size) {
		_maxDownloadSize = size;
	}

	/**
	 * メッセージヘッダー<br>
	 * ネストされたメッセージ(レベル2以上)のヘッダー情報を表示する。
	 * <br>
	 * @param header MessageHeader
	 * @param level int レベル
	 */
	public void visit(MessageHeader header, int level)
	{
		// Only nested messages at level 2 and deeper get this block, with each field HTML-escaped
		// before MessageFormat fills the pattern.
		if(level > 1) {
			Object[] source = {MessagePageHelper.escapeHtml(header.getSubject()),
				MessagePageHelper.escapeHtml(header.extract("date")),
				MessagePageHelper.escapeHtml(header.extract("from")),
				MessagePageHelper.escapeHtml(header.extract("to")),
				MessagePageHelper.escapeHtml(header.extract("cc"))};
			String pattern =
				"<font color=\"blue\">題名: {0}<br>日時: {1}<br>発信者: {2}<br>宛先： {3}<br>Cc: {4}<br></font><br>";
			String text = MessageFormat.format(pattern, source);
			appendText(text);
		}
	}
	/**
	 * MIMEメッセージヘッダー
	 */
	public void visit(MimeHeader header, int level)
	{
		if (headerCount > 0) {
			//-------------------------------------------------------------------
			// ヘッダー部分の初期分離線は必要ない
			//-------------------------------------------------------------------
			appendText("<br><hr>");
			ContentType ct = header.getContentType();

			// Delivery status reports and attached messages get a colored label under the rule;
			// other content types get only the rule.
			if(ct.isType("message", "delivery-status")){
				appendText("<b><font color=\"red\">配信レポート</font></b><br>");
			} else if(ct.isType("message", "rfc822")){
				appendText("<b><font color=\"blue\">添付されたメッセージ</font></b><br>");
			}
		}
		headerCount++;
	}
	/**
	 * 表示する文字列の最大文字サイズを設定する。<br>
	 * @param max int 最大文字サイズ
	 */
	public static void setMaxSize(int max){
		_maxPageLength = max;
	}
	/**
	 * 画面に表示する最大文字数を取得する。<br>
	 * @return int 最大文字サイズ
	 */
	public static int getMaxSize(){
		return _maxPageLength;
	}
	/**
	 * 最大コンバートサイズを設定します。
	 * 現在の値より小さい値は無視されます。
	 * @param max long
	 */
	public static void setMaxConvertSize(long max){
		// Only raises the limit: starting from the default 307200, 100000 is ignored while 500000
		// and equal values are accepted.
		if(max >= _maxConvertAttachmentFileSize)
			_maxConvertAttachmentFileSize = max;
	}
}
