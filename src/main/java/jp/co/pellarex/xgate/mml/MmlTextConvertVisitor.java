/*
 * Renders a message as MML text pages. Writer-level settings live in static fields, and each
 * constructor copies them into the MessageDisplayVisitor base, so later changes affect only
 * visitors created afterwards. Escaping, anchor formatting and media checks are delegated to
 * MmlHelper, MmlAnchorFormat and the MML media checker. Attachment and address links point back to
 * %%servlet%% and carry tokens such as ##uid## and ##subno##.
 */
package jp.co.pellarex.xgate.mml;

import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.URLString;
import jp.co.pellarex.util.MyURLEncoder;
import jp.co.pellarex.xgate.MessageDisplayVisitor;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.media.MediaChecker;

public class MmlTextConvertVisitor extends MessageDisplayVisitor
{
	static int _maxPageLength = 500; // ページの最大長。この長さ以上になると、トランケートする。
	static long _maxConvertAttachmentFileSize = 300 * 1024; //!< 変換できる最大サイズ：300KB
  static boolean _isShowAttachment = false;               //!< 添付ファイルを処理するか否か

	/**
	 * 6 * 1000 = 6000, passed with the show-attachment flag as the second argument of
	 * setAttachment.
	 */
	static final int MAX_ATTACH_LENGTH  = 6 * 1000;

	static long _maxAttachmentDownloadSizeMobile = 0;

	public static void setMaxSize(int max) {
		// The limit only rises: setMaxSize(300) leaves 500, setMaxSize(800) sets 800, and a later
		// 600 is then ignored.
		if(max >= _maxPageLength) {
			_maxPageLength = max;
		}
	}

	public static void setMaxConvertSize(long max) {
		if (max >= _maxConvertAttachmentFileSize) {
			_maxConvertAttachmentFileSize = max;
		}
	}

	public static int getMaxSize() {
		return _maxPageLength;
	}

  public static void setAttachProc(boolean bproc) {
    _isShowAttachment = bproc;
  }

	public static void setAttachmentMaxDownloadSizeMobile(long size){
		// There is no bound check here, so any value, including the default 0 or a negative one,
		// replaces the old value.
		_maxAttachmentDownloadSizeMobile=size;
	}

	/**
	 * MmlTextConvertVisitor Constructer.
	 *
	 * @param page						: 取得して来たページ
	 *
	 */
	public MmlTextConvertVisitor(int page) {
		// 第2引数をfalseで呼び出す。
		super(page, false);
    // Copies the current static settings into this instance in the same order as the other
    // constructor.
    setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);
		setAttachment(_isShowAttachment, MAX_ATTACH_LENGTH);
		setMaxDownloadSizeMobile(_maxAttachmentDownloadSizeMobile);
	}

  public MmlTextConvertVisitor(MessageUid uid, int page, XGateContext terminal) {
    super(uid, page, terminal);
    setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);
		setAttachment(_isShowAttachment, MAX_ATTACH_LENGTH);
		setMaxDownloadSizeMobile(_maxAttachmentDownloadSizeMobile);
  }

	/** 特殊文字のエスケープを行います。*/
	public String escapeText(String str) {
		return MmlHelper.escapeText(str);
	}

	/** 添付ファイル等のメディアを解析するチェッカを返します。 */
	public MediaChecker createMediaChecker(SimpleContent message) {
		return MediaChecker.createMmlMediaChecker(message);
	}

  /** _url文字列をリンクフォーマットに変換します。*/
  public String format(String str) {
		return new MmlAnchorFormat(str).format();
	}

	/** 添付ファイル処理のタグを返します。*/
	public String getAttachmentTag(SimpleContent message) {
		StringBuffer sb = new StringBuffer("");
  	// The result is only an opening <a> tag, with no link text and no closing </a>; the URL is
  	// rendered by URLString.toString with %%amp%% and carries the part's section name.
  	sb.append("<a href=\"" +
                            new URLString("%%servlet%%").add("cmd", "SHOW_ATTACHMENT").add("juid", "##uid##").add("part", message.getBody().getSectionName()).add("subno", "##subno##").toString("%%amp%%") +
                          "\">");
    return sb.toString();
	}

  /** アドレス本文のリンクを作成します。*/
  protected String getAnchor(String string, String comment, MailAddress address) {
		MyURLEncoder.encode(comment, getJavaEncoding());
		// The link text is comment as given, followed by getBR(); the SAE link carries only the
		// ##uid## and ##subno## tokens, not the address itself.
		return string +
           "<a href=\"" + new URLString("%%servlet%%").add("cmd", "SAE").add("uid", "##uid##").add("subno", "##subno##").toString() +
           "\">" + comment + "</a>" +
           getBR();
  }
}
