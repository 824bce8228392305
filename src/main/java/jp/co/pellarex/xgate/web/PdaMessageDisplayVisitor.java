/*
 * Configures the shared message display visitor for PDA output. Static limits, set through
 * PdaWriter, are read by every new instance's constructor. Text is formatted through
 * CHtmlAnchorFormat, and attachment links point at the SHOW_ATTACHMENT command. Headers below the
 * top level get a horizontal rule before them.
 */
package jp.co.pellarex.xgate.web;

import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.URLString;
import jp.co.pellarex.xgate.MessageDisplayVisitor;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.imode.CHtmlAnchorFormat;
import jp.co.pellarex.xgate.imode.CHtmlHelper;
import jp.co.pellarex.xgate.util.media.MediaChecker;

/**
 * Pdaメッセージ解析用クラスです。（CHTML）
 */
public class PdaMessageDisplayVisitor extends MessageDisplayVisitor
{
	/**
	 * Static and read in the constructor, so a change applies to every instance created
	 * afterwards.
	 */
	static int _maxPageLength = 4000;
	static long _maxConvertAttachmentFileSize = 307200L;

	static boolean _isShowAttachment = false;
	
	static final int MAX_ATTACH_LENGTH = 9999;
	
	/*
	 * コンストラクタ
	 * 
	 * @param uid メッセージID
	 * @param page ページ番号
	 * @param terminal ログイン情報
	 */
	public PdaMessageDisplayVisitor(MessageUid uid, int page, XGateContext terminal)
	{
		super(uid, page, terminal);

		setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);
		setAttachment(_isShowAttachment, MAX_ATTACH_LENGTH);
	}
	
	public String format(String text)
	{
		CHtmlAnchorFormat anchor = new CHtmlAnchorFormat(text);
		return anchor.format();
	}

	public String getAttachmentTag(SimpleContent message)
	{
		// Returns only the opening a tag. The %%servlet%%, ##uid##, ##subno## and %%palm%% tokens
		// stay in the string exactly as written.
		String url = new URLString("%%servlet%%")
			.add("cmd", "SHOW_ATTACHMENT").add("uid", "##uid##")
			.add("part", message.getBody().getSectionName())
			.add("subno","##subno##").toString();
		return new StringBuffer("<a href=\"").append(url).append("%%palm%%").append("\">").toString();
	}
	
	public static void setMaxSize(int max)
	{
		_maxPageLength = max;
	}
	
	public static int getMaxSize()
	{
		return _maxPageLength;
	}
	
	public static void setMaxConvertSize(long max)
	{
		// Only ever raises the limit: with the default 307200, a call with 100000 changes nothing.
		if(max >= _maxConvertAttachmentFileSize) {
			_maxConvertAttachmentFileSize = max;
		}
	}
	
	public static void setIsShowAttachment(boolean show)
	{
		_isShowAttachment = show;
	}
	
	public String escapeText(String text)
	{
		return CHtmlHelper.escapeText(text);
	}
	
	public MediaChecker createMediaChecker(SimpleContent message){
		return MediaChecker.createWebMediaChecker(message);
	}
	
	public void visit(MessageHeader header, int level)
	{
		// Level 1 adds nothing; each deeper header is preceded by a rule.
		if(level > 1) {
			appendText("<hr>\n");
		}
	}
}
