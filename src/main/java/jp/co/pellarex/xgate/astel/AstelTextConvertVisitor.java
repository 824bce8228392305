/*
 * Configures the shared message-display visitor for this terminal. Page length, convert-size limit
 * and attachment display come from static settings read in the constructor. Escaping, link
 * formatting, media checking and attachment links are supplied by the overrides.
 */
package jp.co.pellarex.xgate.astel;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.URLString;
import jp.co.pellarex.xgate.MessageDisplayVisitor;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.imode.CHtmlHelper;
import jp.co.pellarex.xgate.util.media.MediaChecker;

public class AstelTextConvertVisitor extends MessageDisplayVisitor {

	static int _maxPageLength		= 500;
	static long _maxConvertAttachmentFileSize = 307200;	// 300kB

	static boolean _isShowAttachment = false;

	/**
	 * Values below the current limit are ignored, so the limit can only rise: setMaxSize(300)
	 * keeps 500. setMaxConvertSize behaves the same way.
	 */
	static public void setMaxSize(int max) {
		if (max >= _maxPageLength) {
			_maxPageLength = max;
		}
	}

	static public void setMaxConvertSize(long max) {
		if (max >= _maxConvertAttachmentFileSize) {
			_maxConvertAttachmentFileSize = max;
		}
	}
	static public int getMaxSize(){
		return _maxPageLength;
	}

	static public void setIsShowAttachment(boolean bproc) {
		_isShowAttachment = bproc;
	}

	static final int MAX_ATTACH_LENGTH	= 6 * 1024;


	/**
	 * The static settings are copied at construction, so later changes only affect visitors built
	 * afterwards.
	 */
	public AstelTextConvertVisitor(
		MessageUid uid, int page, XGateContext terminal) {
		super(uid, page, terminal);

		setMaxData(
			_maxPageLength,
			_maxConvertAttachmentFileSize
		);
		setAttachment(
			_isShowAttachment,
			AstelTextConvertVisitor.MAX_ATTACH_LENGTH
		);
	}

	public String escapeText(String str) {
		return CHtmlHelper.escapeText(str);
	}

	public String format(String str) {
		return (new AstelAnchorFormat(str)).format();
	}

	public MediaChecker createMediaChecker(SimpleContent message) {
		return MediaChecker.createAstelMediaChecker(message);
	}

	public String getAttachmentTag(SimpleContent message) {
		// Only the part's section name is filled in here. %%servlet%%, %%uid%% and ##subno## are
		// left in the link as literal text.
		return new StringBuffer()
			.append("<a href=\"")
			.append(
				new URLString("%%servlet%%" )
					.add("cmd",		"SHOW_ATTACHMENT")
					.add("uid",		"%%uid%%")
					.add("part",	message.getBody().getSectionName())
					.add("subno",		"##subno##")
					.toString()
			)
			.append("\">").toString();
	}
}
