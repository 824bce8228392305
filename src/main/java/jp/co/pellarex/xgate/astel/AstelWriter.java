/*
 * Writer that pushes its settings into static state elsewhere in this package. Text limits and
 * attachment display go to the text visitor, anchor mode goes to the anchor formatter, and
 * convertible types from a properties file go to the media checker. For each message it picks the
 * error visitor for delivery-status reports and the text visitor otherwise; media parts get the
 * media converter.
 */
package jp.co.pellarex.xgate.astel;

import java.util.Enumeration;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.InsensitiveProperties;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.imode.CHtmlErrorConvertVisitor;
import jp.co.pellarex.xgate.imode.CHtmlHelper;
import jp.co.pellarex.xgate.imode.CHtmlWriter;

public class AstelWriter extends CHtmlWriter {

	public AstelWriter() {
	}

	public void setMaxTextLength(int len) {
		AstelTextConvertVisitor.setMaxSize(len);
	}

	public int getMaxTextLength(){
		return AstelTextConvertVisitor.getMaxSize();
	}

	public String escapeText(String text) {
		return CHtmlHelper.escapeText(text);
	}


	public void setIsShowAttachment(boolean battach) {
		super.setIsShowAttachment(battach);
		AstelTextConvertVisitor.setIsShowAttachment(battach);
	}

	/**
	 * A file that fails to load is ignored. Each entry goes through addMimeType, so extensions
	 * already registered keep their earlier types.
	 */
	public void loadConvertType(String filename) {
		InsensitiveProperties table = new InsensitiveProperties();
		try {
			table.load(filename);
		} catch (Exception e) {
			return;
		}

		Enumeration key = table.keys();
		String ext, type;
		while (key.hasMoreElements()) {
			ext = (String)(key.nextElement());
			type = table.getProperty(ext);

			AstelMediaChecker.addMimeType(ext, type);
		}
	}

	public void setMaxConvertLength(long len) {
		AstelTextConvertVisitor.setMaxConvertSize(len);
	}

	public MessageVisitor getVisitor(MimeContent message, MessageUid uid, int page, XGateContext terminal) {
		ContentType ctype = message.getContentType();
		if(ctype.isDeliveryStatusReport()){
			return new CHtmlErrorConvertVisitor(page);
		}else{
			return new AstelTextConvertVisitor(uid, page, terminal);
		}
	}

	public MediaVisitor getMediaVisitor(MessageUid uid, String subid) {
		return new AstelMediaConvertVisitor(uid, subid);
	}

	public void setAnchorURL(boolean bool) {
		AstelAnchorFormat.setAnchorURL(bool);
	}

	/**
	 * With bkey set, the link carries ACCESSKEY=cnt and shows the key glyph. Otherwise the link
	 * text is "&" plus the number, so cnt 3 gives "&3".
	 */
	public String getAnchor(String dest, int cnt, String text, boolean bkey){
		return bkey ?
			new StringBuffer()
				.append("<A ACCESSKEY=\"")
				.append(cnt)
				.append("\" HREF=\"")
				.append(dest)
				.append("\">")
				.append(getKeyCharacter(cnt))
				.append("</A>")
				.append(text)
				.toString()
			:
			new StringBuffer()
				.append("<A HREF=\"")
				.append(dest)
				.append("\">")
				.append("&")
				.append(cnt)
				.append("</A>")
				.append(text)
				.toString();
	}

	/**
	 * Builds a numeric character reference offset from 0xF04C; for example, num 1 gives
	 * "&#61517;".
	 */
	public String getKeyCharacter(int num){
		return new StringBuffer()
			.append("&#")
			.append(Integer.toString(0xF04C + num))
			.append(";")
			.toString();
	}
}
