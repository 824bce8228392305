/*
 * Decides whether a mail part can be written for this terminal. GIF, PNG and plain-text parts
 * always pass; any other part passes only if its type matches an entry in the shared extension
 * table. The table is static and is handed to each Media at construction, so it must be filled
 * through addMimeType before checkers are created.
 */
package jp.co.pellarex.xgate.astel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.xgate.util.media.Media;
import jp.co.pellarex.xgate.util.media.MediaChecker;

public class AstelMediaChecker extends MediaChecker {

	private Media _media;
	private SimpleContent _msg;

	static Hashtable _extraMimeTable = null;

	/**
	 * The first types registered for an extension win, and later calls with the same extension are
	 * ignored.
	 */
	public static void addMimeType(String ext, String type) {
		if (_extraMimeTable == null) {
			_extraMimeTable = new Hashtable();
		}
		if (!_extraMimeTable.containsKey(ext)) {
			_extraMimeTable.put(ext, type);
		}
	}


	public AstelMediaChecker(SimpleContent msg) {
		_msg = msg;
		_media = new Media(_msg, _extraMimeTable);
		System.out.println(new StringBuffer()
			.append("media >> ")
			.append(_media.getType())
			.append("/")
			.append(_media.getSubType())
			.toString()
		);
	}

	public boolean canWrite() {
		if (_media.isType("image/gif")) {
			return true;
		}
		if (_media.isType("image/png")) {
			return true;
		}

		if (_media.isType("text/plain")) {
			return true;
		}

		return canConvert();
	}

	public boolean canConvert() {
		if (_extraMimeTable == null || _extraMimeTable.size() == 0) {
			return false;
		}

		Enumeration keys = _extraMimeTable.keys();
		StringTokenizer token;

		while (keys.hasMoreElements()) {
			String ext = (String)(keys.nextElement());
			// A table value may list several MIME types separated by commas;
			// "image/jpeg,image/pjpeg", for example, is tried as two separate types.
			token = new StringTokenizer((String)(_extraMimeTable.get(ext)), ",");
			while (token.hasMoreTokens()) {
				if (_media.isType(token.nextToken())) {
					return true;
				}
			}
		}

		return false;
	}

	public String getClassName() {
		return _media.getClassName();
	}

	public SimpleContent getContent() {
		return _msg;
	}
}
