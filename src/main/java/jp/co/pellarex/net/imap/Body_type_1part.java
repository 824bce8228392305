/*
 * Parses a single-part body, a text, message or basic type optionally followed by extension data,
 * and builds a message item from it. The header is rebuilt from the body fields and the
 * disposition. A message/rfc822 part gets an inner item whose header starts with the envelope
 * text; other parts get an empty body and the size from the fields.
 */
package jp.co.pellarex.net.imap;

import jp.co.pellarex.mail.CapsuledContent;
import jp.co.pellarex.mail.MessageBody;
import jp.co.pellarex.mail.MessageHeader;
import jp.co.pellarex.mail.MessageItem;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mail.SimpleContent;

/**
 * body_type_1part ::= (body_type_basic / body_type_msg / body_type_text) [SPACE body_ext_1part]
 */
public class Body_type_1part extends ImapItem {
	private static final String TYPES[] = {"Body_type_text", "Body_type_msg", "Body_type_basic"};

	public Body_type_1part() {
		// Each type is registered first with the extension and then without it, in the order text,
		// msg, basic.
		for (int i = 0; i < TYPES.length; i++) {
			addParseTable(new String[][] {
				{TYPES[i],			NO_REPERT,	null},
				{"Space",			NO_REPERT,	null},
				{"Body_ext_1part",	NO_REPERT,	null}
			});
			addParseTable(new String[][] {{TYPES[i], NO_REPERT, null}});
		}
	}
	/**
	 * SimpleContent (message/rfc822 は CapsuledContent) を作る
	 */
	public MessageItem getMessageItem() {
		ImapItem type = getItem(0);
		// The casts require child 2 of the type node to be Body_fields; the media node holds the
		// type at 0 and the subtype at 2.
		ImapItem media = type.getItem(0);
		Body_fields fields = (Body_fields)type.getItem(2);
		// Child 2 exists only when extension data was parsed.
		Body_fld_dsp dsp = getChildItemsCount() > 2 ? ((Body_ext_1part)getItem(2)).getDisposition() : null;
		MimeHeader header = new MimeHeader(
			fields.getHeader(media.getItem(0).toString() + "/" + media.getItem(2).toString(), dsp));
		if (type instanceof Body_type_msg) {
			// 中のメッセージのヘッダは envelope から作る
			MimeContent inner = (MimeContent)type.getItem(6).getMessageItem();
			// The text of item 4 goes before the inner item's own header, and the result replaces
			// that header.
			inner.setHeader(new MessageHeader(type.getItem(4).toString() + inner.getHeader().toString()));
			return new CapsuledContent(header, inner);
		}
		// The size is narrowed to int; the body stays empty.
		return SimpleContent.create(header, new MessageBody(), new Integer((int)fields.getOctets()));
	}
}
