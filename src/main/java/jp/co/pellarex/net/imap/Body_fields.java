/*
 * Parses the common fields of a single-part body: parameters, id, description, transfer encoding
 * and size in octets. getHeader writes them as Content-* header lines, and getOctets returns the
 * size.
 */
package jp.co.pellarex.net.imap;

/**
 * body_fields ::= body_fld_param SPACE body_fld_id SPACE body_fld_desc SPACE
 *     body_fld_enc SPACE body_fld_octets
 */
public class Body_fields extends ImapItem {
	private static final String TABLE[][] = {
		{"Body_fld_param",	NO_REPERT,	null},
		{"Space",			NO_REPERT,	null},
		{"NString",			NO_REPERT,	null},	// id
		{"Space",			NO_REPERT,	null},
		{"NString",			NO_REPERT,	null},	// desc
		{"Space",			NO_REPERT,	null},
		{"NString",			NO_REPERT,	null},	// enc
		{"Space",			NO_REPERT,	null},
		{"Number",			NO_REPERT,	null}	// octets
	};

	public Body_fields() {
		addParseTable(TABLE);
	}
	/**
	 * Content-* ヘッダを作る
	 * @param type "TEXT/PLAIN" など
	 */
	String getHeader(String type, Body_fld_dsp dsp) {
		StringBuffer buf = new StringBuffer();
		// The indices follow TABLE, with spaces at odd positions: 0 is the parameters, 2 the id, 4
		// the description and 6 the encoding. A field with empty text adds no line.
		Body_fld_param.appendField(buf, "Content-Type", type.toLowerCase(), getItem(0));
		Body_fld_param.appendField(buf, "Content-Transfer-Encoding", getItem(6).toString(), null);
		Body_fld_param.appendField(buf, "Content-ID", getItem(2).toString(), null);
		Body_fld_param.appendField(buf, "Content-Description", getItem(4).toString(), null);
		if (dsp != null) dsp.appendTo(buf);
		return buf.toString();
	}
	long getOctets() {
		// Item 8 is the Number parsed for the size.
		return ((Number)getItem(8)).getNumber();
	}
}
