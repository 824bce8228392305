/*
 * Builds the HTML rows of a webmail message list by filling row templates. show renders one page
 * of the open folder, starting at a given message uid. showSelectMessageList renders rows, with
 * the checkbox marked, for an explicit list of encoded uids. Each row replaces %%...%% tags with
 * the escaped subject, sender and size, the formatted date, an icon name and, in show, a running
 * number. The icon is chosen from the seen flag and whether the message has attachments, and
 * getSize and getSubject shorten those values for display.
 */
package jp.co.pellarex.xgate.page.helper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.cmd.SetupWebAction;
import jp.co.pellarex.xgate.util.MessageNotFoundException;

public class WebMessageListPageHelper extends MessageListPageHelper {
	private final String SEEN_MAIL = "icon_mail2";
	private final String UNSEEN_MAIL = "icon_mail1";

	private final String SEEN_ATTACH_MAIL = "icon_mail2_att";
	private final String UNSEEN_ATTACH_MAIL = "icon_mail1_att";

	/**
	 * Subjects longer than this many characters are cut to exactly this length and "..." is
	 * appended.
	 */
	static final int MAX_SUBJECT = 100;

	public WebMessageListPageHelper(XGate xgate) {
		// Passes SetupWebAction.PAGE_SIZE to the parent; show falls back to _pageSize when the
		// caller gives no usable size.
		super(xgate, SetupWebAction.PAGE_SIZE);
	}

	public String show(XGateContext xgContext, MessageUid uid,
			String dateFormatPattern, int page_size) {
		MailerContext context = xgContext.getMailerContext();
		GateAccount account = xgContext.getAccount();

		StringBuffer result = new StringBuffer();
		// A zero or negative page_size means "use the default", so callers can pass 0.
		if(page_size <= 0)
			page_size = _pageSize;
		int page_top = 0;
		// A null uid starts the page at message 0; a uid that is no longer found shows the last
		// page_size messages.
		if(uid != null) {
			Long lindex = context.getMessageNumberFromUid(uid);
			if(lindex == null) {
				page_top = Math.max(context.getTotalCount() - page_size, 0);
			}
			else {
				page_top = lindex.intValue();
				// Pulls the start back so the page stays full near the end: with 25 messages,
				// page_size 10 and the uid at index 20, only 5 remain, so page_top becomes 15.
				if(context.getTotalCount() - page_top < page_size)
					page_top = Math.max(context.getTotalCount() - page_size, 0);
			}
		}

		// Fetches no more than what remains after page_top; in the example above min(25-15, 10) =
		// 10 messages.
		int fetch_size = Math.min(context.getTotalCount() - page_top, page_size);
		context.getMessageList(page_top, fetch_size);

		Vector envelopes = context.getEnvelopes();
		// Newest-first display reverses the Vector returned by getEnvelopes in place, so the
		// numbering below must count down.
		if(account.isShowMessageListNewer())
			Collections.reverse(envelopes);

		String baseText = xgContext.getIncludeTemplateString("msglist_item");
		String baseTextNoRead = xgContext.getIncludeTemplateString("msglist_item_noread");
		StringBuffer bufTable = new StringBuffer();
		SimpleDateFormat df = new SimpleDateFormat(dateFormatPattern);

		// Numbers are 1-based positions in the folder: with page_top 15 and 10 envelopes they run
		// 16..25, or 25..16 when shown newest first.
		int msgNo = page_top+1;
		if(account.isShowMessageListNewer())
			msgNo = page_top + envelopes.size();

		for(int n = 0 ; n < envelopes.size(); n++) {
			Envelope envelope = (Envelope)envelopes.elementAt(n);

			// Deleted messages produce no row and do not advance msgNo, so the numbers stay
			// contiguous over the rows that are shown.
			if(envelope.isDeleted())
				continue;

			String subject = getSubject(envelope, account);
			String tempFile;
			String imgFile;
			// Unread messages use the no-read row template and the unread icon set; the image
			// extension comes from the context.
			if(!envelope.isSeenMessage()) {
				tempFile = baseTextNoRead;
				if(envelope.isAttachAnyThing())
					imgFile = new StringBuffer(UNSEEN_ATTACH_MAIL).append(xgContext.getImageExt()).toString();
				else
					imgFile = new StringBuffer(UNSEEN_MAIL).append(xgContext.getImageExt()).toString();
			}
			else {
				tempFile = baseText;
				if(envelope.isAttachAnyThing())
					imgFile = new StringBuffer(SEEN_ATTACH_MAIL).append(xgContext.getImageExt()).toString();
				else
					imgFile = new StringBuffer(SEEN_MAIL).append(xgContext.getImageExt()).toString();
			}
			// In this list the checkbox tag is always empty, so no row starts out selected.
			String[][] tags = {
				{"%%uid%%", envelope.getUid().toEncodeString()},
				{"%%subject%%", xgContext.getWriter().escapeText(Text.trimControlChar(subject))},
				{"%%from%%", xgContext.getWriter().escapeText(getFromName(envelope))},
				{"%%size%%", xgContext.getWriter().escapeText(getSize(envelope))},
				{"%%date%%", df.format(envelope.getDate())},
				{"%%img%%", imgFile},
				{"%%checked%%", ""},
				{"%%num%%", String.valueOf(msgNo)}
			};
			bufTable.append(xgContext.replaceString(tempFile, tags));
			if(account.isShowMessageListNewer())
				msgNo--;
			else
				msgNo++;
		}

		result.append(bufTable.toString());

		return result.toString();
	}

	public String showSelectMessageList(
			XGateContext xgContext,
			String[] uids,
			String dateFormatPattern) throws MessageNotFoundException, IOException  {

		MailerContext context = xgContext.getMailerContext();
		GateAccount account = xgContext.getAccount();

		StringBuffer result = new StringBuffer();
		SimpleDateFormat df = new SimpleDateFormat(dateFormatPattern);
		// Rows follow the order of the uids array, and deleted messages are not skipped here.
		for (int i = 0; i < uids.length; i++) {
			MessageUid uid = MessageUid.createFromEncodeString(uids[i]);
			Envelope envelope = context.getEnvelope(uid);

			String tempFile;
			String imgFile;
			if (!envelope.isSeenMessage()) {
				tempFile = "msgselect_item_unread"; /* 未読 */
				// 添付ファイルの有無
				if (envelope.isAttachAnyThing())
					imgFile = new StringBuffer(UNSEEN_ATTACH_MAIL).append(xgContext
							.getImageExt()).toString();
				else
					imgFile = new StringBuffer(UNSEEN_MAIL).append(xgContext
							.getImageExt()).toString();
			} else {
				tempFile = "msgselect_item"; /* 既読 */
				if (envelope.isAttachAnyThing())
					imgFile = new StringBuffer(SEEN_ATTACH_MAIL).append(xgContext
							.getImageExt()).toString();
				else
					imgFile = new StringBuffer(SEEN_MAIL).append(xgContext
							.getImageExt()).toString();
			}
			String[][] tags = {
					{"%%uid%%", envelope.getUid().toEncodeString()},
					{"%%subject%%",xgContext.getWriter().escapeText(Text.trimControlChar(getSubject(envelope,account)))},
					{"%%from%%",xgContext.getWriter().escapeText(getFromName(envelope))},
					{"%%size%%",xgContext.getWriter().escapeText(getSize(envelope))},
					{"%%img%%", imgFile},
					{"%%checked%%", "checked"},
					{"%%date%%",df.format(envelope.getDate())} 
			};
			// Here the row templates are looked up by name for each row, whereas show loads its
			// two template texts once before the loop.
			result.append(xgContext.replaceStringFromTemplate(tempFile, tags));
		}
		return result.toString();
	}

	protected String getSize(Envelope envelope) {
		long size = envelope.getSize();
		// Sizes use integer division and round down: 2560 bytes gives "2 KB". Anything of 1024
		// bytes or less, including 0, is shown as "1 KB".
		if(size > 1024) {
			return new StringBuffer(
					new Long(size / 1024).toString()).append(" KB").toString();
		}
		return "1 KB";
	}

	protected String getSubject(Envelope envelope, GateAccount account) {
		// An empty subject after control characters are trimmed is replaced by the NOSUBJECT
		// resource text in the account's language.
		String subject = Text.trimControlChar(envelope.getSubject());
		if(subject.length()==0)
			subject = _parent.getResourceString(account.getLanguage(), "NOSUBJECT");
		else if(subject.length() > MAX_SUBJECT)
			subject = new StringBuffer(subject.substring(0,MAX_SUBJECT)).append("...").toString();
		return subject;
	}
}
