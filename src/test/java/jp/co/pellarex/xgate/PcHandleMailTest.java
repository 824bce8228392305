package jp.co.pellarex.xgate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMailUtil;

/** PC webmail over HTTP: delete, move and copy, trash and purge, read/unread, folders, search, spam, settings. */
public class PcHandleMailTest extends XGateTestCase {

	static final String WORK = "V29yaw|3D||3D|"; // "Work" as MailboxTreeItem.encode gives it

	Browser b;

	/** DMC (JSP) and DM, DELETE_SELECT_MESSAGES_CONFIRM (JSP) and DELETE_SELECT_MESSAGES, SELECTED_DELETE, SPA, DME and DMA move mail to the Trash. */
	public void testDelete() throws Exception {
		String p = login("hd1", new String[] {"件名A", "件名B", "件名C", "件名D", "件名E"});
		// "cmd=DM&" keeps the match off the DMC link.
		p = go(go(go(go(p, "件名A"), "cmd=SPM"), "cmd=DMC"), "cmd=DM&");
		// Deleting moves the mail to Trash rather than erasing it.
		assertTrue(p, p.indexOf("件名A") < 0 && n("uhd1", "INBOX") == 4 && n("uhd1", "Trash") == 1);
		// Two values are posted as mails, yet only the one in select is deleted.
		p = go(post("DELETE_SELECT_MESSAGES_CONFIRM", new String[] {"select", "Mg==", "mails", "Mg==", "mails", "Mw=="}), "cmd=DELETE_SELECT_MESSAGES");
		assertTrue(p, p.indexOf("件名B") < 0 && n("uhd1", "INBOX") == 3 && n("uhd1", "Trash") == 2);
		post("SELECTED_MOVE_ENTRY", new String[] {"select", "Mw==", "open_mailbox", "INBOX"});
		p = post("SELECTED_DELETE", new String[] {"uids", "Mw=="});
		assertTrue(p, p.indexOf("件名C") < 0 && n("uhd1", "INBOX") == 2 && n("uhd1", "Trash") == 3);
		// Deleting all moves the remaining two, so Trash holds five.
		p = go(go(go(p, "cmd=SPA"), "cmd=DME"), "cmd=DMA");
		assertTrue(p, n("uhd1", "INBOX") == 0 && n("uhd1", "Trash") == 5);
		// mistakes: nothing selected, a mail deleted already
		assertTrue(post("DELETE_SELECT_MESSAGES_CONFIRM", new String[] {"mails", "MQ=="}).indexOf("未読 0 / 全 0") > 0);
		assertTrue(post("SELECTED_DELETE", new String[0]).indexOf("メールが選択されていません。") > 0);
		index(b, "/xgate/pc/index.html", "text/html");
		// A uid already deleted reports no mail and leaves Trash at five.
		assertTrue(b.get("cmd=DM&uid=MQ==").indexOf("メールがありません。") > 0);
		assertEquals(5, n("uhd1", "Trash"));
	}

	/** CMB, SELECTED_MOVE_ENTRY, SELECTED_COPY_ENTRY (msgselect) to SELECTED_MOVE, SELECTED_COPY; MME, CME to MOVE_MESSAGE, COPY_MESSAGE. */
	public void testMoveAndCopy() throws Exception {
		account("hm1", "pw", "uhm1", "mp", null);
		// Created before login so it shows in the folder lists.
		mkdir("uhm1", "Work");
		String p = login("hm1", new String[] {"件名A", "件名B", "件名C", "件名D"});
		p = post("CMB", new String[] {"select", "MQ==", "open_mailbox", "INBOX"}); // PC: CHANGE_MAILBOX_ENTRY goes on to SHOW_SELECT_MESSAGE
		assertTrue(p, p.indexOf("件名A") > 0 && p.indexOf("name=\"mailbox\" value=\"" + WORK + "\"") > 0);
		p = post("SELECTED_MOVE_ENTRY", new String[] {"select", "MQ==", "open_mailbox", "INBOX"});
		assertTrue(p, p.indexOf("件名A") > 0 && p.indexOf("name=\"mailbox\" value=\"" + WORK + "\"") > 0 && p.indexOf("移動先のフォルダ") > 0 && p.indexOf("name=\"cmd\" value=\"SELECTED_MOVE\"") > 0);
		post("SELECTED_MOVE", new String[] {"mailbox", WORK});
		p = post("SELECTED_COPY_ENTRY", new String[] {"select", "Mg==", "open_mailbox", "INBOX"});
		assertTrue(p, p.indexOf("コピー先のフォルダ") > 0 && p.indexOf("name=\"cmd\" value=\"SELECTED_COPY\"") > 0);
		p = post("SELECTED_COPY", new String[] {"mailbox", WORK});
		// One moved and one copied: INBOX 4 to 3, Work 2.
		assertTrue(n("uhm1", "INBOX") == 3 && n("uhm1", "Work") == 2);
		p = go(go(p, "件名C"), "cmd=MME");
		assertTrue(p, p.indexOf("移動先のフォルダ") > 0 && p.indexOf("value=\"MOVE_MESSAGE\"") > 0);
		p = post("MOVE_MESSAGE", new String[] {"select", "Mw==", "mailbox", WORK});
		p = go(go(p, "件名D"), "cmd=CME");
		p = post("COPY_MESSAGE", new String[] {"select", "NA==", "mailbox", WORK});
		// One more moved and one more copied: INBOX 2, Work 4.
		assertTrue(p, p.indexOf("件名D") > 0 && n("uhm1", "INBOX") == 2 && n("uhm1", "Work") == 4);
		// mistakes: nothing selected, no folder chosen
		assertTrue(post("SELECTED_MOVE_ENTRY", new String[] {"open_mailbox", "INBOX"}).indexOf("メールが選択されていません。") > 0);
		assertTrue(post("COPY_MESSAGE", new String[] {"select", "NA==", "mailbox", ""}).indexOf("フォルダの指定が正しくありません。 [302]") > 0);
		// MOVE_MESSAGE without select moves nothing.
		assertTrue(post("MOVE_MESSAGE", new String[] {"mailbox", WORK}).indexOf("件名D") > 0);
		assertEquals(4, n("uhm1", "Work"));
	}

	/** SPM, PMC, PM erase one mail; SPA, PME, PMA erase all; DTE, DT empty the Trash. */
	public void testPurgeAndTrash() throws Exception {
		String p = login("hp1", new String[] {"件名A", "件名B", "件名C"});
		p = go(go(go(go(p, "件名A"), "cmd=SPM"), "cmd=PMC"), "cmd=PM&");
		// Erasing skips the Trash; < 1 also covers a Trash that does not exist yet (-1).
		assertTrue(p, p.indexOf("件名A") < 0 && n("uhp1", "INBOX") == 2 && n("uhp1", "Trash") < 1);
		// Moves one mail so Trash exists and holds one.
		b.get("cmd=DM&uid=Mg==");
		p = go(go(go(b.get("cmd=ST"), "cmd=SPA"), "cmd=PME"), "cmd=PMA");
		// Erasing all of INBOX leaves the Trash untouched.
		assertTrue(p, n("uhp1", "INBOX") == 0 && n("uhp1", "Trash") == 1);
		// mistake: erase all of a folder not open
		assertTrue(b.get("cmd=PMA&folder=Trash").indexOf("フォルダが切り替わっています。") > 0);
		p = go(go(b.get("cmd=SMB"), "cmd=DTE"), "cmd=DT");
		assertTrue(p, p.indexOf("フォルダを選んでください。") > 0 && n("uhp1", "Trash") == 0);
	}

	/** SET_READ_SELECT and RESET_UNREAD_SELECT set and clear \Seen; nothing selected is refused. */
	public void testReadUnread() throws Exception {
		String p = login("hr1", new String[] {"件名A", "件名B"});
		p = post("SET_READ_SELECT", new String[] {"select", "MQ==", "select", "Mg=="});
		assertTrue(p, p.indexOf("未読 0 / 全 2") > 0 && seen("uhr1", 0) && seen("uhr1", 1));
		p = post("RESET_UNREAD_SELECT", new String[] {"select", "Mg=="});
		assertTrue(p, p.indexOf("未読 1 / 全 2") > 0 && seen("uhr1", 0) && !seen("uhr1", 1));
		assertTrue(post("SET_READ_SELECT", new String[0]).indexOf("メールが選択されていません。") > 0);
		assertFalse(seen("uhr1", 1));
	}

	/** SMB, SMBD, CREATE_MAILBOX, CHANGE_MAILBOX, SI, SO, RELOAD_MAILBOX from the list (fresh counts), DELETE_MAILBOX; bad name, folder not empty. */
	public void testFolders() throws Exception {
		account("hf1", "pw", "uhf1", "mp", null);
		// Outbox must exist for SO to open it.
		mkdir("uhf1", "Outbox");
		String p = go(login("hf1", new String[] {"件名A"}), "cmd=SMB");
		assertTrue(p, p.indexOf("フォルダを選んでください。") > 0 && p.indexOf("inbox</B></button> 1/1") > 0);
		p = submit(p, "CREATE_MAILBOX", new String[] {"m_name", "Work"});
		assertTrue(p, p.indexOf(">Work</button> 0/0") > 0 && n("uhf1", "Work") == 0);
		p = post("CHANGE_MAILBOX", new String[] {"mailbox", WORK});
		assertTrue(p, p.indexOf("<h1>Work") > 0 && p.indexOf("件名A") < 0);
		assertTrue(b.get("cmd=SO").indexOf("<h1>Outbox") > 0);
		// Added to the store directly: SMBD still shows 0/0, and RELOAD_MAILBOX shows 1/1.
		getFolder("uhf1", "Work").appendMessage(GreenMailUtil.newMimeMessage(PcReadMailTest.mail("W", "w", "UTF-8", 1)), new Flags(), new java.util.Date());
		assertTrue(b.get("cmd=SMBD").indexOf(">Work</button> 0/0") > 0);
		p = b.get("cmd=SI");
		assertTrue(p, p.indexOf("件名A") > 0 && go(p, "RELOAD_MAILBOX").indexOf(">Work</button> 1/1") > 0);
		// An empty name is refused with [305].
		assertTrue(post("CREATE_MAILBOX", new String[] {"m_name", "", "open_mailbox", ""}).indexOf("フォルダ名が正しくありません。 [305]") > 0);
		// Work holds one mail, so [303].
		assertTrue(post("DELETE_MAILBOX", new String[] {"select", "Work", "open_mailbox", ""}).indexOf("フォルダが空ではないため削除できません。 [303]") > 0);
		post("CREATE_MAILBOX", new String[] {"m_name", "Old", "open_mailbox", ""});
		p = post("DELETE_MAILBOX", new String[] {"select", "Old", "open_mailbox", ""});
		// The deleted folder no longer exists, so n gives -1.
		assertTrue(p, p.indexOf(">Old<") < 0 && n("uhf1", "Old") < 0 && n("uhf1", "Work") == 1);
	}

	/** SEARCH_MAIL_MENU, then CSS, CFS, CUR fill the conditions and SEARCH_MESSAGE lists the hits; the menu ends the search. */
	public void testSearch() throws Exception {
		String p = login("hs1", new String[] {"Report1", "Memo", "Report2"});
		// Opening Report1 sets \Seen.
		go(p, "Report1"); // read: not in the unread hits
		go(p, "cmd=SEARCH_MAIL_MENU");
		post("CSS", new String[] {"text", "Report"});
		// CUR with value=yes adds the unread-only condition.
		p = go(post("CFS", new String[] {"text", "taro"}), "CUR&value=yes");
		assertTrue(p, p.indexOf("value=\"Report\"") > 0 && p.indexOf("value=\"taro\"") > 0 && p.indexOf("未読のみ: はい") > 0);
		p = go(p, "cmd=CMG");
		// Only Report2 meets all three conditions.
		assertTrue(p, p.indexOf("Report2") > 0 && p.indexOf("Report1") < 0 && p.indexOf("Memo") < 0);
		p = go(p, "検索解除");
		assertTrue(p, p.indexOf("Report1") > 0 && p.indexOf("Memo") > 0);
		// mistake: a condition without the search menu first
		login("hs1", new String[0]);
		assertTrue(post("CFS", new String[] {"text", "taro"}).indexOf("検索条件がありません。") > 0);
	}

	/**
	 * spam_filter on and USER_FLAG 0x1000: REGISTER_SPAM_MESSAGES trains spam.dic and the list moves the unread spam to the spam
	 * folder; REGISTER_NON_SPAM_MESSAGES trains ham.dic; a mail gone is not registered.
	 */
	public void testSpam() throws Exception {
		Properties c = new Properties();
		c.setProperty("spam_filter", "yes");
		restart(c);
		try {
			// both dictionaries just over the minimum the filter needs (101 mails, 3001 words), no word telling
			StringBuffer sb = new StringBuffer("!101\n");
			for (int i = 0; i < 3001; i++) {
				sb.append("w").append(i).append(",1\n");
			}
			write(dic("spam.dic"), sb.toString().getBytes());
			write(dic("ham.dic"), sb.toString().getBytes());
			account("hx1", "pw", "uhx1", "mp", "USER_FLAG:4096\n");
			// Subject once plus six times in the body gives pills,7 in spam.dic.
			deliver("uhx1", PcReadMailTest.mail("Pills", "cheap pills now ".repeat(6), "UTF-8", 1));
			String p = login("hx1", new String[] {"Meeting"});
			// USER_FLAG 4096 (0x1000) shows the spam buttons.
			assertTrue(p, p.indexOf("REGISTER_SPAM_MESSAGES") > 0 && p.indexOf("Pills") > 0);
			p = post("REGISTER_SPAM_MESSAGES", new String[] {"select", "MQ=="});
			assertTrue(p, p.indexOf("迷惑メールを1通検出。[spam]に移動しました。") > 0 && p.indexOf("Pills") < 0);
			assertTrue(n("uhx1", "spam") == 1 && n("uhx1", "INBOX") == 1);
			assertTrue(read("spam.dic").startsWith("!102\n") && read("spam.dic").indexOf("\npills,7,") > 0);
			p = post("REGISTER_NON_SPAM_MESSAGES", new String[] {"select", "Mg=="});
			assertTrue(p, p.indexOf("Meeting") > 0 && read("ham.dic").startsWith("!102\n"));
			// The first mail has moved to spam, so this registers nothing and the count stays 102.
			post("REGISTER_SPAM_MESSAGES", new String[] {"select", "MQ=="});
			assertTrue(read("spam.dic").startsWith("!102\n"));
			// mistake: no mail ticked
			assertTrue(post("REGISTER_SPAM_MESSAGES", new String[0]).indexOf("Meeting") > 0);
			assertTrue(post("REGISTER_NON_SPAM_MESSAGES", new String[0]).indexOf("Meeting") > 0);
		} finally {
			restart(new Properties());
		}
	}

	/** SETUP_ACCOUNT, SETUP_WEB, SHOW_SIGNLIST and SHOW_SIGNENTRY post MODIFY_ACCOUNT, which rewrites the account file; bad values are refused. */
	public void testSettings() throws Exception {
		File f = account("hc1", "pw", "uhc1", "mp", null);
		String setup = go(login("hc1", new String[0]), "cmd=SETUP_ACCOUNT");
		assertTrue(submit(setup, "MODIFY_ACCOUNT", new String[] {"email", "bad address"}).indexOf("メールアドレスが正しくありません。 [601]") > 0);
		String p = submit(setup, "MODIFY_ACCOUNT", new String[] {"fullname", "Taro Yamada", "trash", "Gomi", "email", "taro@example.com"});
		assertTrue(p, p.indexOf("設定を変更しました。") > 0 && p.indexOf("execCmd('ST','')") > 0);
		String a = new String(Files.readAllBytes(f.toPath()));
		// Fields not posted, such as SMTP_PORT, are kept.
		assertTrue(a, a.indexOf("FULL_NAME:Taro Yamada\n") > 0 && a.indexOf("TRASH:Gomi\n") > 0 && a.indexOf("SMTP_PORT:" + SMTP_PORT) > 0);
		String web = go(setup, "cmd=SETUP_WEB");
		// title_max 5 is refused with [600]; 30 is saved as WEB_LIST_SIZE.
		assertTrue(submit(web, "MODIFY_ACCOUNT", new String[] {"title_max", "5"}).indexOf("入力内容が正しくありません。 [600]") > 0);
		submit(web, "MODIFY_ACCOUNT", new String[] {"title_max", "30", "indent", "|"});
		// The signature posted as num=1 is saved as SIGNATURE_NO2.
		submit(go(go(setup, "cmd=SHOW_SIGNLIST"), "SHOW_SIGNENTRY&num=1"), "MODIFY_ACCOUNT", new String[] {"title", "Work", "signature", "--\r\nTaro"});
		assertTrue(go(setup, "cmd=SHOW_SIGNLIST").indexOf(">Work<") > 0);
		p = b.get("cmd=SEND_MESSAGE_ENTRY_CREATE"); // the compose form offers the signature without its title
		// CRLF in the signature becomes \n in the script array.
		assertTrue(p, p.indexOf("var sign=[\"\",\"--\\nTaro\",\"\"]") > 0 && p.indexOf("addSign(1)") > 0);
		a = new String(Files.readAllBytes(f.toPath()));
		assertTrue(a, a.indexOf("WEB_LIST_SIZE:30\n") > 0 && a.indexOf("INDENT:|\n") > 0 && a.indexOf("SIGNATURE_NO2:") > 0 && a.indexOf("FULL_NAME:Taro Yamada\n") > 0);
	}

	/** LOGIN as a new PC browser (b) after an account subno (mail user "u" + subno) with mails of these subjects; returns the list. */
	String login(String subno, String[] subjects) throws Exception {
		// A second login for the same subno reuses the account and only adds mails.
		if (mail.getManagers().getUserManager().getUser("u" + subno) == null) {
			account(subno, "pw", "u" + subno, "mp", null);
		}
		for (int i = 0; i < subjects.length; i++) {
			deliver("u" + subno, PcReadMailTest.mail(subjects[i], subjects[i] + "の本文", "UTF-8", 1));
		}
		b = new Browser(PC);
		return post("LOGIN", new String[] {"subno", subno, "password", "pw"});
	}

	String post(String cmd, String[] pairs) throws Exception {
		return b.post("/xgate/xGate?cmd=" + cmd, pairs, "Shift_JIS");
	}

	/** Follows the link whose href or text holds s. */
	String go(String page, String s) throws Exception {
		// &amp; in the href is decoded before the request.
		return b.get(PcReadMailTest.link(page, s).replaceAll("&amp;", "&"));
	}

	/** Posts the form that holds s as a browser does (fields, checked boxes, selected options, textareas), with these values set. */
	String submit(String page, String s, String[] set) throws Exception {
		int i = page.indexOf(s);
		// The form runs from the last <form before s to the next </form>.
		String form = page.substring(page.lastIndexOf("<form", i), page.indexOf("</form>", i));
		List l = new ArrayList();
		Matcher m = Pattern.compile("(?s)<input([^>]*)>|<textarea([^>]*)>([^<]*)</textarea>|<select([^>]*)>(.*?)</select>").matcher(form);
		while (m.find()) {
			String t = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(4);
			// The value is an input's value attribute, a textarea's text, or the value of the
			// selected option.
			String v = m.group(1) != null ? attr(t, "value") : m.group(3) != null ? m.group(3) : attr(m.group(5).replaceAll("(?s).*(<option[^>]* selected).*", "$1"), "value");
			// Named fields only; radios and checkboxes only when checked.
			if (attr(t, "name") != null && (t.indexOf("radio") < 0 && t.indexOf("checkbox") < 0 || t.indexOf("checked") > 0)) {
				l.add(attr(t, "name"));
				l.add(v == null ? "" : v);
			}
		}
		for (int j = 0; j < set.length; j += 2) {
			// Each name in set must already be a form field; only its first occurrence is
			// replaced.
			int k = l.indexOf(set[j]);
			l.set(k + 1, set[j + 1]);
		}
		return b.post("/xgate/xGate", (String[]) l.toArray(new String[0]), "Shift_JIS");
	}

	static String attr(String tag, String name) {
		// The leading space keeps name from matching the end of a longer attribute name.
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	static MailFolder getFolder(String user, String name) {
		return mail.getManagers().getImapHostManager().getFolder(mail.getManagers().getUserManager().getUser(user), name);
	}

	/** The undeleted mails of a mail user's folder; -1 if there is no such folder. */
	static int n(String user, String name) {
		MailFolder f = getFolder(user, name);
		// -1 tells a missing folder from an empty one.
		return f == null ? -1 : f.getNonDeletedMessages().size();
	}

	static void mkdir(String user, String name) throws Exception {
		mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser(user), name);
	}

	static boolean seen(String user, int i) throws Exception {
		return PcReadMailTest.inbox(user)[i].isSet(Flags.Flag.SEEN);
	}

	static File dic(String name) {
		return new File(webapp, "WEB-INF/conf/" + name);
	}

	static String read(String name) throws Exception {
		// The dictionaries are read as MS932.
		return new String(Files.readAllBytes(dic(name).toPath()), "MS932");
	}
}
