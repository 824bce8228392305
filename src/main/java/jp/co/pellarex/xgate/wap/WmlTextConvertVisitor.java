/*
 * Turns message text into WML for WAP display. Its static limits and attachment flag are shared by
 * every instance and set through WmlWriter. The constructors copy them into the base class at
 * creation time. Overrides supply the WML line break, escaping, anchor formatting, the media
 * checker and the attachment link markup.
 */
package jp.co.pellarex.xgate.wap;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.URLString;
import jp.co.pellarex.xgate.MessageDisplayVisitor;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.util.media.MediaChecker;

/**
 * WAP用にWML変換するビジター
 * 
 */
public class WmlTextConvertVisitor extends MessageDisplayVisitor {
	
	/**
	 * These statics are set process-wide by WmlWriter and read only when a visitor is constructed.
	 */
	static int _maxPageLength = 500;
	static long _maxConvertAttachmentFileSize = 300 * 1024;
	static boolean _isShowAttachment = false;
	private boolean _isNokia = false;
    
	
	static final int MAX_ATTACH_LENGTH       = 1050;
	static final int MAX_ATTACH_LENGTH_COLOR = 8000;
	
	/**
	 * Only raises the limit. From 500, a call with 300 is ignored while 800 is accepted, and a
	 * raised limit cannot be lowered again.
	 */
	public static void setMaxSize(int max) {
		if (max >= _maxPageLength)
			_maxPageLength = max;
	}

	/**
	 * Follows the same raise-only rule as setMaxSize. Starting from 300 * 1024 = 307200 bytes, a
	 * smaller value has no effect.
	 */
	public static void setMaxConvertSize(long max) {
		if (max >= _maxConvertAttachmentFileSize)
			_maxConvertAttachmentFileSize = max;
	}

	public static int getMaxSize() {return _maxPageLength;}

	public static void setAttachProc(boolean bproc) {_isShowAttachment = bproc;}

	public WmlTextConvertVisitor(int page, boolean iscolor, boolean isNokia) {
		super (page, iscolor); 
		setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);
		// Color terminals allow 8000 characters for the attachment part and others allow 1050.
		setAttachment(_isShowAttachment, iscolor ? MAX_ATTACH_LENGTH_COLOR : MAX_ATTACH_LENGTH);
		_isNokia = isNokia;
	}
	
	public WmlTextConvertVisitor(MessageUid uid, int page, XGateContext terminal, boolean isNokia) {
		super (uid, page, terminal);
		setMaxData(_maxPageLength, _maxConvertAttachmentFileSize);
		// Like the other constructor, except that the color choice comes from the terminal
		// context.
		setAttachment(_isShowAttachment, terminal.isColor() ? MAX_ATTACH_LENGTH_COLOR : MAX_ATTACH_LENGTH);
		_isNokia = isNokia;
	}
	
	/**
	 * 改行タグ
	 */
	public String getBR() {return "<br/>";}
	
	/**
	 * 特殊文字はエスケープする
	 */
	public String escapeText(String str) {
		return WmlHelper.escapeText(str, _isNokia);
	}
	
	/** 
	 * アンカーフォーマットを行うメソッドです。
	 * 
	 * @param	str			フォーマットを行う文字列
	 * @return	フォーマット後の文字列です。
	 */
	public String format(String str) {
		return new WmlAnchorFormat(str, _isNokia).format();
	}
	
	/**
	 * メディアのチェッカを作成します。
	 * @param		message	もとのコンテント
 	 * @return	チェッカのオブジェクト
	 */
	public MediaChecker createMediaChecker(SimpleContent message) {
		return MediaChecker.createHdmlMediaChecker(message, isColor());
	}

	/**
	 * 添付ファイル用のタグを取得します。
	 * 
	 * @param		part	添付パート
	 * @return	タグ
	 */
	public String getAttachmentTag(SimpleContent part) {
		// Query parameters are joined with "&amp;" because a bare "&" is not allowed in WML. The
		// part parameter is the body's section name.
		return "<a href=\"" + (new URLString("%%servlet%%"))
			.add("cmd", "SHOW_ATTACHMENT")
			.add("uid", "##uid##")
			.add("part", part.getBody().getSectionName())
			.toString("&amp;") + "%%insertsubno%%\" " 
			+ "title=\"%%button_attachment%%\">";
	}

	/**
	 * 水平線を取得します。
	 * @return	タグ
	 */
	public String getHR() {
		return "";
	}
	

    /**
     * Prints each sample line, then its trimHtmlTag result, then a separator.
     */
    public static void main(String[] args)
    {
        
        String[] line = 
        {
            "aaaaaa",
            "<Title>aaaa</title>",
            "aaaa</title>", 
            "<title>aaaa",
            "DIV><FONT face=3DArial color=3D#0000ff size=3D2><br></FONT>&nbsp;</DIV",
            "<br>aaaaaa<br>",
        };
        // Page 0 in color mode, without the Nokia flag.
        WmlTextConvertVisitor v = new WmlTextConvertVisitor(0, true, false);
        for (int n = 0;n < line.length;n++) 
        {
            System.out.println(line[n]);
            System.out.println(v.trimHtmlTag(line[n]));
            System.out.println("---");
        }
    }
}
