/*
 * Parses one namespace entry in parentheses: prefix, delimiter and optional extensions. It exposes
 * the prefix decoded from modified UTF-7, and the delimiter.
 */
package jp.co.pellarex.net.imap;

import jp.co.pellarex.mime.Utf7;
import jp.co.pellarex.util.Code;

/**
 * "(" string SP (&lt;"&gt; QUOTED_CHAR &lt;"&gt; / nil) *(Namespace_Response_Extension) ")" (RFC 2342)
 */
public class Namespace_item extends ImapItem {
	private static final String TABLE[][] = {
		{null,							NO_REPERT,		"("},
		{"ImapString",					NO_REPERT,		null},
		{"Space",						NO_REPERT,		null},
		{"NString",						NO_REPERT,		null},
		{"Namespace_response_extension",REPERT_ASTA,	null},
		{null,							NO_REPERT,		")"}
	};

	public Namespace_item() {
		addParseTable(TABLE);
	}
	/** 接頭辞 (Unicode) */
	public String getPrefix() {
		// Child 1 is the prefix because child 0 is the opening parenthesis. The raw bytes of its
		// text are decoded as modified UTF-7.
		return Utf7.utf7Imap4ToUnicode(Code.getRawBytes(getItem(1).toString()));
	}
	/** 階層の区切り文字 (NIL は空文字列) */
	public String getDelimiter() {
		return getItem(3).toString();
	}
}
