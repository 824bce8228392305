/*
 * Builds the text of a paged mail list for mobile terminals. show finds the page's first message
 * index from a requested uid and emits a previous-page block. It then fetches that page's
 * envelopes, adds one templated item per envelope that is not deleted, and ends with a next-page
 * block. Navigation blocks and items come from named templates filled with tag/value pairs.
 * Previous and next swap direction when the account lists newest messages first, because the
 * fetched envelopes are then reversed. The other helpers shorten the subject and the sender or
 * recipient, format the size and choose an attachment icon.
 */
package jp.co.pellarex.xgate.page.helper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.imode.ImodeWriter;
import jp.co.pellarex.xgate.mml.JskyWriter;

public class MessageListPageHelper {
	/**
	 * Markup put before an item's subject when it has an attachment, chosen per terminal type in
	 * getAttachmentIcon.
	 */
	private static final String ATTACH_ICON_IMODE = "&#xE730;";
	private static final String ATTACH_ICON_AU = "<img localsrc=\"143\"  alt=\"\" />";
	private static final String ATTACH_ICON_SOFTBANK = "+";

	/**
	 * The default is always replaced by the constructor's argument.
	 */
	protected int _pageSize = 7;
	protected XGate _parent;

	public static final int MAX_SUBJECT = 32;
	public static final int MAX_FROM = 18;
	/**
	 * Used instead of MAX_FROM when the configuration's isCustomerTBS flag is set.
	 */
	public static final int MAX_FROM_TBS = 16;

	public MessageListPageHelper(XGate parent, int pagesize) {
		_parent = parent;
		_pageSize = pagesize;
	}

	/**
	 * Emits the block placed above the list. For terminals where isIMODEorAUorSOFTBANK is true, it
	 * returns one combined block with both neighbour links. showNextPage returns the same block
	 * for those terminals, so it appears both above and below the list.
	 */
	protected String showBeforePage(int page_top, int page_size,
			XGateContext terminal, boolean sel) {

		MailerContext context = terminal.getMailerContext();
		GateAccount account = terminal.getAccount();

		// 前のページへのリンクがあるかどうか調べる
		MessageUid uid = null;
		boolean bpage = false;
		if (account.isShowMessageListNewer()) {
			// 新着履歴順
			int next_index = page_top + page_size;
			uid = context.getUidFromMessageNumber(next_index);
			if (uid != null && uid.toString() != null) {
				bpage = true;
			}
		} else {
			if (page_top > 0) {
				// Clamped at 0, so page_top 3 with size 7 links to a page starting at message 0.
				int index = Math.max(page_top - page_size, 0);
				uid = context.getUidFromMessageNumber(index);
				if (uid != null && uid.toString() != null) {
					bpage = true;
				}
			}
		}

		// Combined block: the next page is probed in the direction opposite to the previous-page
		// probe above.
		if (terminal.isIMODEorAUorSOFTBANK()) {

			// 次のページを調べる
			MessageUid next_uid = null;
			if (account.isShowMessageListNewer()) {
				// 新着履歴順
				if (page_top > 0) {
					int index = Math.max(page_top - page_size, 0);
					next_uid = context.getUidFromMessageNumber(index);
				}
			} else {
				int next_index = page_top + page_size;
				next_uid = context.getUidFromMessageNumber(next_index);
			}

			// One of four templates is picked, depending on which neighbours exist; the missing
			// side gets a top or bottom label instead of a link.
			if (next_uid == null) {
				if (uid == null) {
					// 前のページも次のページも無い
					String tags2[][] = {
							{ "%%key%%", "*" },
							{ "%%keychar%%", "[*]" },
							{"%%subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_TOP")},
							{ "%%key%%", "#" },
							{ "%%keychar2%%", "[#]" },
							{"%%subject2%%", _parent.getResourceString(account.getLanguage(), "LABEL_BOTTOM")},							
							{ "%%sel%%", sel ? "yes" : "no" }
					};
					return terminal.replaceStringFromTemplate("msglist_noop2",
							tags2);
				} else {
					// 次のページは無くて前のページならある
					String tags2[][] = {
							{ "%%keychar%%", "[#]" },
							{"%%subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_BOTTOM")},							
							{ "%%uid%%", uid.toEncodeString() },
							{ "%%prev%%", "*" },
							{ "%%prevchar%%", "[*]" },
							{ "%%prev_subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_PREVPAGE") }, 
							{ "%%sel%%", sel ? "yes" : "no" }
					};

					return terminal.replaceStringFromTemplate(
							"msglist_bottom", tags2);
				}
			} else {
				if (uid == null) {
					// 次のページは有って、前のページが無い
					String tags2[][] = {
							{ "%%keychar%%", "[*]" },
							{"%%subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_TOP")},
							{ "%%uid%%", next_uid.toEncodeString() },
							{ "%%next%%", "#" },
							{ "%%nextchar%%", "[#]" },
							{"%%next_subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_NEXTPAGE")},
							{ "%%sel%%", sel ? "yes" : "no" }
					};

					return terminal.replaceStringFromTemplate("msglist_top",
							tags2);
				} else {
					// 両方有る
					String tags2[][] = {
							{ "%%key%%", "*" },
							{ "%%keychar%%", "[*]" },
							{ "%%uid%%", uid.toEncodeString() },
							{ "%%label%%", _parent.getResourceString(account.getLanguage(), "BUTTON_PREVPAGE")},
							{ "%%subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_PREVPAGE") },
							{ "%%sel%%", sel ? "yes" : "no" },							
							{ "%%next%%", "#" },
							{ "%%nextchar%%", "[#]" },
							{ "%%next_uid%%", next_uid.toEncodeString() },
							{"%%next_subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_NEXTPAGE")},
							{ "%%label%%", _parent.getResourceString(account.getLanguage(), "BUTTON_NEXTPAGE")},
							{ "%%sel%%", sel ? "yes" : "no" }
					};

					return terminal.replaceStringFromTemplate("msglist_page2",
							tags2);
				}
			}
		}

		// 前のページが存在するならリンクを表示。
		if (bpage && uid != null && uid.toString() != null) {
			String tags[][] = {
					{ "%%key%%", "*" },
					{ "%%keychar%%", "[*]" },
					{ "%%uid%%", uid.toEncodeString() },
					{ "%%label%%", _parent.getResourceString(account.getLanguage(), "BUTTON_PREVPAGE")},
					{ "%%subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_PREVPAGE") }
			};

			return terminal.replaceStringFromTemplate("msglist_page", tags);
		}

		// With no previous page, a label marks the top of the list.
		String tags[][] = {
				{ "%%key%%", "*" },
				{ "%%keychar%%", "[*]" },
				{ "%%subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_TOP") }
		};

		return terminal.replaceStringFromTemplate("msglist_noop", tags);
	}

	/**
	 * Emits the block placed below the list, mirroring showBeforePage with the probe directions
	 * swapped.
	 */
	protected String showNextPage(int page_top, int page_size,
			XGateContext terminal, boolean sel) {

		if (terminal.isIMODEorAUorSOFTBANK()) {
			return showBeforePage(page_top, page_size, terminal, sel);
		}

		MailerContext context = terminal.getMailerContext();
		GateAccount account = terminal.getAccount();

		// 次のページを調べる
		MessageUid uid = null;
		boolean bpage = false;
		// Newest-first probes backwards: page_top 3, size 7 probes index 0; page_top 0 has no next
		// page.
		if (account.isShowMessageListNewer()) {
			// 新着順は１つ前を調べる
			if (page_top > 0) {
				int index = Math.max(page_top - page_size, 0);
				uid = context.getUidFromMessageNumber(index);
				if (uid != null && uid.toString() != null) {
					bpage = true;
				}
			}
		} else {
			// 履歴順は１つ後ろを調べる
			int next_index = page_top + page_size;
			uid = context.getUidFromMessageNumber(next_index);
			if (uid != null && uid.toString() != null) {
				bpage = true;
			}
		}

		String tags[][] = null;
		String template;
		if (bpage && uid != null && uid.toString() != null) {
			String tags2[][] = {
					{ "%%key%%", "#" },
					{ "%%keychar%%", "[#]" },
					{ "%%uid%%", uid.toEncodeString() },
					{ "%%label%%", _parent.getResourceString(account.getLanguage(), "BUTTON_NEXTPAGE")},
					{ "%%subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_NEXTPAGE") },
					{ "%%sel%%", sel ? "yes" : "no" }
			};
			tags = tags2;
			template = "msglist_page";
		} else {
			// With no following page, a bottom label is shown instead of a link.
			String tags2[][] = {
					{ "%%key%%", "#" },
					{ "%%keychar%%", "[#]" },
					{ "%%subject%%", _parent.getResourceString(account.getLanguage(), "LABEL_BOTTOM") }
			};
			tags = tags2;
			template = "msglist_noop";
		}

		return terminal.replaceStringFromTemplate(template, tags);
	}

	/**
	 * Trims control characters and substitutes the localized no-subject text when nothing is left.
	 * It then cuts to 32 characters plus "...", so a 40-character subject becomes 35 characters.
	 */
	protected String getSubject(Envelope envelope, GateAccount account) {
		// 件名取得
		String subject = Text.trimControlChar(envelope.getSubject());
		if (subject.length() == 0) {
			subject = _parent.getResourceString(account.getLanguage(), "NOSUBJECT");
		}
		if (subject.length() > 32) {
			subject = subject.substring(0, 32) + "...";
		}
		return subject;
	}

	/**
	 * Same as getSubject without the length cut; used when show is asked for full subjects.
	 */
	protected String getFullSubject(Envelope envelope, GateAccount account) {
		String subject = Text.trimControlChar(envelope.getSubject());
		if (subject.length() == 0) {
			subject = _parent.getResourceString(account.getLanguage(), "NOSUBJECT");
		}
		return subject;
	}

	/**
	 * Parses the From header and prefers its nickname, falling back to the bare address. An empty
	 * From gives an empty string. Names over the limit are cut: a 20-character name becomes 18
	 * characters plus "..." under the default limit.
	 */
	protected String getFromName(Envelope envelope) {
		// 送信者名を取得
		String from = envelope.getFrom();
		String comment = "";

		if (from.length() > 0) {
			MailAddress addr = new MailAddress(from);
			comment = addr.getNickname();
			if (comment.length() == 0) {
				// address part only
				comment = addr.getAddress();
			}

			if (_parent.conf().isCustomerTBS()) {
				if (comment.length() > MAX_FROM_TBS) {
					comment = comment.substring(0, MAX_FROM_TBS) + "...";
				}				
			} else if (comment.length() > MAX_FROM) {
					comment = comment.substring(0, MAX_FROM) + "...";
			}
		}

		return comment;
	}

	/**
	 * Same as getFromName but reads the To header; show uses it for the sent list.
	 */
	protected String getDestinationName(Envelope envelope) {
		// 宛先名を取得
		String to = envelope.getTo();
		String comment = "";

		if (to.length() > 0) {
			MailAddress addr = new MailAddress(to);
			comment = addr.getNickname();
			if (comment.length() == 0) {
				// address part only
				comment = addr.getAddress();
			}
			if (_parent.conf().isCustomerTBS()){
				if (comment.length() > MAX_FROM_TBS) {
					comment = comment.substring(0, MAX_FROM_TBS) + "...";
				}				
			} else if (comment.length() > MAX_FROM) {
					comment = comment.substring(0, MAX_FROM) + "...";
			}
		}

		return comment;
	}

	/**
	 * Integer division truncates: 2047 bytes gives "1KB". Exactly 1024 is not above the threshold,
	 * so it stays "1024" with no unit.
	 */
	protected String getSize(Envelope envelope) {
		// サイズ取得
		long size = envelope.getSize();
		if (size > 1024) {
			return new StringBuffer(new Long(size / 1024).toString()).append(
					"KB").toString();
		} else {
			return new Long(size).toString();
		}
	}

	// show message list page
	public String show(XGateContext terminal, MessageUid message_number,
			boolean isall, boolean isSendlist, AddressBook addrbook, boolean sel) {

		GateWriter out = terminal.getWriter();
		MailerContext context = terminal.getMailerContext();
		GateAccount account = terminal.getAccount();

		StringBuffer result = new StringBuffer();

		int page_size = _pageSize;
		Logger.trace(new StringBuffer().append("page size : ")
				.append(page_size).toString());
		// With no requested uid the list starts at message 0.
		int page_top = 0;

		// An unknown uid jumps to the last full page. A known one starts the page there, pulled
		// back so the page is filled: total 20, size 7, index 16 leaves 4, so page_top becomes 13.
		if (message_number != null && message_number.toString() != null) {
			Long lindex = context.getMessageNumberFromUid(message_number);
			if (lindex == null) {
				page_top = Math.max(context.getTotalCount() - page_size, 0);
			} else {
				page_top = lindex.intValue();
				if (context.getTotalCount() - page_top < page_size) {
					page_top = Math.max(context.getTotalCount() - page_size, 0);
				}
			}
			Logger.trace(new StringBuffer().append(">>>>>page_top=").append(
					page_top).append(",").append(lindex).toString());
		}

		// リストを表示
		// 前ページリンクの出力
		result.append(
				new StringBuffer().append(
						showBeforePage(page_top, page_size, terminal, sel))
						.append("\r\n").toString());

		// メールを取得
		int fetch_size = Math.min(context.getTotalCount() - page_top, page_size);
		// Loads the page into the context, which getEnvelopes then returns; the order of these two
		// calls matters.
		context.getMessageList(page_top, fetch_size);
		Vector envelopes = context.getEnvelopes();

		if (envelopes != null) {
			Logger.debug(new StringBuffer().append(
					"[show] enevelopes.size = ").append(envelopes.size())
					.toString());
			// Reverses the fetched vector in place so the newest message is listed first.
			if (account.isShowMessageListNewer()) {
				Collections.reverse(envelopes);
			}
		}

		if (out instanceof ImodeWriter || out instanceof JskyWriter) {
			result.append("<hr>");
		}

		// Deleted envelopes are skipped, so a page can show fewer than page_size items.
		for (int n = 0; n < (envelopes != null ? envelopes.size() : 0); n += 1) {
			Envelope envelope = (Envelope) envelopes.elementAt(n);
			if (!envelope.isDeleted()) {
				showOneEnvelope(envelope, isall, account, result, isSendlist, addrbook, out, terminal, sel);
			}
		}

		// 次ページリンクの出力
		result.append(
				new StringBuffer().append(
						showNextPage(page_top, page_size, terminal, sel)).append("\r\n").toString());

		return result.toString();
	}

	/**
	 * Appends one list item for the given envelope to the result.
	 */
	private void showOneEnvelope(Envelope envelope, boolean isall,
			GateAccount account, StringBuffer result, boolean sendlist,
			AddressBook addrbook, GateWriter out, XGateContext terminal, boolean sel) {
		
		// The item template becomes the delete-capable variant when sel is set or
		// isMultiChangeState is true.
		String template = terminal.getIncludeTemplateString("msglist_item");
		
		if (sel) {
			template = terminal.getIncludeTemplateString("msglist_item_del");
		}
		
		if (isMultiChangeState(terminal)) {
			template = terminal.getIncludeTemplateString("msglist_item_del");
		}
		
		String from;
		if (sendlist) {
			from = getDestinationName(envelope);
		} else {
			from = getFromName(envelope);
		}
		
		// A fixed English locale keeps the pattern's output independent of the server locale; a
		// new formatter is built for each item.
		SimpleDateFormat dfmt = new SimpleDateFormat("yyyy/MM/dd HH:mm",
				new Locale("en", "us"));
		String date = dfmt.format(envelope.getDate());

		String subject = isall ? getFullSubject(envelope, account)
				: getSubject(envelope, account);

		// The writer's read/unread prefix is added only in the shortened view; both branches
		// escape after trimming control characters.
		if (!isall) {
			subject = out.escapeText(Text.trimControlChar(subject));
			subject = new StringBuffer()
					.append(out
							.getSubjectPrefix(!envelope.isSeenMessage()))
					.append(subject).toString();
		} else {
			subject = out.escapeText(Text.trimControlChar(subject));
		}

		// Prepended after escaping, so the icon markup reaches the page unescaped.
		subject = getAttachmentIcon(envelope.isAttachAnyThing(), terminal)
				+ subject;

		// Sender and size are escaped here; the date comes from a fixed numeric pattern and is
		// inserted as is.
		String tags[][] = {
				{ "%%uid%%", envelope.getUid().toEncodeString() },
				{ "%%subject%%", subject },
				{ "%%from%%", out.escapeText(from) },
				{ "%%size%%", out.escapeText(getSize(envelope)) },
				{ "%%date%%", date }
		};
		result.append(terminal.replaceString(template, tags));
	}

	/**
	 * True only when the mailer context's isCustomerTokyoGas flag is set.
	 */
	private boolean isMultiChangeState(XGateContext terminal) {
		if (terminal.getMailerContext().isCustomerTokyoGas()) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Uses the same mailer-context flag as isMultiChangeState.
	 */
	private boolean isShowIconAttach(XGateContext terminal) {
		if (terminal.getMailerContext().isCustomerTokyoGas()) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Returns the carrier-specific attachment icon, or an empty string.
	 */
	private String getAttachmentIcon(boolean isAttachAnyThing,
			XGateContext terminal) {
		
		// An icon is returned only for envelopes with attachments and only when either customer
		// flag is set. Terminal types not matched below also get the empty string.
		if (isAttachAnyThing) {
			if (_parent.conf().isCustomerTBS() || isShowIconAttach(terminal)) {
				if (terminal.isImode()) {
					return ATTACH_ICON_IMODE;
				} else if (terminal.isWML()) {
					return ATTACH_ICON_AU;
				} else if (terminal.isJphone()) {
					return ATTACH_ICON_SOFTBANK;
				} else if (terminal.isWILLCOM()) {
					return ATTACH_ICON_IMODE;
				}									
			}
		}
		
		return "";
		
	}

}
