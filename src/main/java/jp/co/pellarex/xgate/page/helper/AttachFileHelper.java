/*
 * Splits a UTF-8 text file into pages that fit the terminal writer's text limit and returns the
 * requested page as markup. getConvertedText hands PC terminals to getConvertedTextPC, and both
 * read the file line by line, escape each line through the context's GateWriter and count pages as
 * the limit is crossed. Pages after the first open with a previous-page link, and a page cut short
 * ends with a next-page link. The non-PC path builds these links from resource strings, while the
 * PC path asks the writer for them.
 */
package jp.co.pellarex.xgate.page.helper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;

public class AttachFileHelper {

	/** ゲートウェイ */
	private XGate xgate;
	
	/**
	 * コンストラクタ
	 * @param xgate
	 */
	public AttachFileHelper(XGate xgate) {
		this.xgate = xgate;
	}
	
	/**
	 * ファイルのテキストを取得する
	 * @param filePath
	 * @param page
	 * @param uid
	 * @param terminal
	 * @return
	 */
	public String getConvertedText(String filePath, 
			int page, MessageUid uid, XGateContext terminal) {

		if(terminal.isPC()) {
			return getConvertedTextPC(filePath, page, uid, terminal);
		}
		
		GateWriter writer = terminal.getWriter();
		int current_page = 0;
		boolean bnext = false;
		
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(filePath), "UTF8"));
			StringBuffer result = new StringBuffer();
			String line;
			
			while((line = reader.readLine()) != null) {
				line = writer.escapeText(line);
				
				// A line that would push the page over the limit starts a new page, but the line
				// is still appended after that, so one overlong line can exceed the limit.
				// Example: limit 100, page holds 90 chars, next escaped line has 20: 110 > 100, so
				// the page ends.
				if(result.length() + line.length() > 
					writer.getMaxTextLength()) {
					
					// Reading stops at the end of the requested page. If the file ends first, the
					// last page read is returned even when page is larger.
					if(current_page == page) {
						bnext = true;
						break;
					}
					
					result = new StringBuffer();
					// This is true after every increment, so each page but the first opens with a
					// link to page - 1. That link only matches once the page being built is the
					// requested one.
					if(++current_page > 0) {
						result.append(new StringBuffer()
							.append(writer.getAnchor(
								getResourceString(terminal, "BUTTON_PREVPAGE"),
								"GO", writer.getMessageDest("SAF", uid, page - 1), "*",
								getResourceString(terminal, "LABEL_PREVPAGE"))).
								append(writer.getBR()).toString());
					}
				}
				// Cleared after each appended line, so bnext stays true only when the loop left
				// through the break.
				bnext = false;
				result.append(new StringBuffer().
					append(line).
					append(writer.getBR()).toString());
			}
			reader.close();

			if(bnext) {
				result.append(writer.getAnchor(
						getResourceString(terminal, "BUTTON_NEXTPAGE"),
						"GO", writer.getMessageDest("SAF", uid, page + 1), "#",
						getResourceString(terminal, "LABEL_NEXTPAGE")));
			}
			
			return result.toString();
		}
		catch(IOException e) {
			Logger.error(e);
			// Read failures are logged and returned to the caller as null.
			return null;
		}
	}

	/**
	 * ファイルのテキストを取得する
	 * @param filename
	 * @param page
	 * @param uid
	 * @param terminal
	 * @return
	 */
	private String getConvertedTextPC(String filename,
			int page, MessageUid uid, XGateContext terminal) {

		GateWriter writer = terminal.getWriter();
		int current_page = 0;
		boolean bnext = false;
		
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(filename), "UTF8"));
			StringBuffer result = new StringBuffer();
			String line;
			
			while((line = reader.readLine()) != null) {
				line = writer.escapeText(line);
				
				if(result.length() + line.length() > writer.getMaxTextLength()) {
					if(current_page == page) {
						bnext = true;
						break;
					}
					
					result = new StringBuffer();
					if(++current_page > 0) {
						result.append(writer.getAttachPrevAnchor(terminal, page - 1));
					}
				}
				bnext = false;
				result.append(new StringBuffer().append(line).
						append(writer.getBR()).toString());
			}
			reader.close();

			if(bnext) {
				result.append(
						writer.getAttachNextAnchor(terminal, page + 1));
			}
			
			return result.toString();
		}
		catch(IOException e) {
			Logger.error(e);
			return null;
		}		
	}
	
	/**
	 * リソース文字列を取り出す
	 * @param terminal
	 * @param key
	 * @return
	 */
	protected String getResourceString(XGateContext terminal, String key) {
		return xgate.getResourceString(terminal.getLanguage(), key);
	}
	
}
