/*
 * Parses a multipart body, one or more bodies followed by the subtype and optional extension data,
 * and turns it into a MultiPartContent whose parts come from the child bodies in order.
 */
package jp.co.pellarex.net.imap;

import jp.co.pellarex.mail.MessageItem;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.MultiPartContent;

/**
 * body_type_mpart ::= 1*body SPACE media_subtype [SPACE body_ext_mpart]
 */
public class Body_type_mpart extends ImapItem {
	private static final String TABLE1[][] = {
		{"Body",			REPERT_1ASTA,	null},
		{"Space",			NO_REPERT,		null},
		{"ImapString",		NO_REPERT,		null},
		{"Space",			NO_REPERT,		null},
		{"Body_ext_mpart",	NO_REPERT,		null}
	};
	private static final String TABLE2[][] = {
		{"Body",			REPERT_1ASTA,	null},
		{"Space",			NO_REPERT,		null},
		{"ImapString",		NO_REPERT,		null}
	};

	public Body_type_mpart() {
		// The table with extension data is registered before the one without it.
		addParseTable(TABLE1);
		addParseTable(TABLE2);
	}
	/**
	 * MultiPartContent を作る (multipart/alternative は代替パートにする)
	 */
	public MessageItem getMessageItem() {
		MultiPartContent mp = new MultiPartContent();
		String subtype = "";
		ImapItem param = null;
		Body_fld_dsp dsp = null;
		// Children are told apart by class: each body becomes a part, the string gives the
		// subtype, and the extension gives the parameters at its item 0 and the disposition.
		for (int i = 0; i < getChildItemsCount(); i++) {
			ImapItem item = getItem(i);
			if (item instanceof Body) {
				mp.addPart(item.getMessageItem());
			}
			else if (item instanceof ImapString) {
				subtype = item.toString();
			}
			else if (item instanceof Body_ext_mpart) {
				param = item.getItem(0);
				dsp = ((Body_ext_mpart)item).getDisposition();
			}
		}
		StringBuffer buf = new StringBuffer();
		// Without extension data, param stays null, so the line holds only "multipart/" and the
		// subtype as sent.
		Body_fld_param.appendField(buf, "Content-Type", "multipart/" + subtype, param);
		if (dsp != null) dsp.appendTo(buf);
		mp.setHeader(new MimeHeader(buf.toString()));
		// The subtype alternative, in any case, marks the parts as alternatives.
		if (subtype.equalsIgnoreCase("alternative")) {
			mp.setAlternative(true);
		}
		return mp;
	}
}
