package jp.co.pellarex.xgate.imode;

import java.util.Base64;

/** An i-mode phone copies and moves mail, changes folders and searches. */
public class ImodeFolderTest extends MobileTestCase {

	/** CME lists the folders (alias page) and COPY_MESSAGE copies; MME, the folder list (SMB) and MOVE_MESSAGE move. */
	public void testCopyAndMove() throws Exception {
		account("f1", "pw", "uf1", "mp", null);
		// Target folders must already exist on the IMAP server.
		mkdir("uf1", "Trash");
		mkdir("uf1", "Work");
		String p = go(go(login(IMODE, "f1", mails(new String[] {"件名A"})), "件名A"), "SHOW_MSG_MENU");
		String q = go(p, "cmd=CME");
		assertTrue(q, q.indexOf("コピー先のフォルダを選んでください。") > 0 && q.indexOf("cmd=COPY_MESSAGE&uid=MQ==&alias=inbox") > 0);
		assertTrue(go(q, "alias=Trash").indexOf("メールをコピーしました。") > 0);
		assertEquals(1, folder("uf1", "Trash").length);
		// Copying leaves the original in the inbox.
		assertEquals(1, folder("uf1", "INBOX").length);
		q = go(go(p, "cmd=MME"), "cmd=SMB&acmd=MOVE_MESSAGE");
		assertTrue(go(q, ">Work<").indexOf("メールを移動しました。") > 0);
		assertEquals(1, folder("uf1", "Work").length);
		assertEquals(0, folder("uf1", "INBOX").length);
	}

	/** CMB (alias page) and CHANGE_MAILBOX by alias; the folder list (SMB) and CHANGE_MAILBOX by name. */
	public void testChangeFolder() throws Exception {
		account("f2", "pw", "uf2", "mp", null);
		mkdir("uf2", "Trash");
		mkdir("uf2", "Work");
		String p = go(login(IMODE, "f2", mails(new String[] {"件名A"})), "SHOW_MESSAGELIST_MENU");
		String q = go(go(p, "cmd=CMB"), "alias=Trash");
		assertTrue(q, q.indexOf("Trash 0/0") > 0);
		// The menu of the Trash offers to empty it.
		assertTrue(go(q, "SHOW_MESSAGELIST_MENU").indexOf("cmd=DTE\">Trashを空にする") > 0);
		q = go(go(p, "cmd=CMB"), "フォルダ一覧");
		// The folder list also shows the inbox.
		assertTrue(q, q.indexOf("フォルダを選んでください。") > 0 && q.indexOf(">inbox<") > 0);
		assertTrue(go(q, ">Work<").indexOf("Work 0/0") > 0);
	}

	/** CMB lists the inbox and the Trash, then the aliases (ALIAS_n: name and folder in Base64), page by page: none is skipped. */
	public void testAliasPages() throws Exception {
		StringBuffer a = new StringBuffer();
		for (int i = 1; i <= 10; i++) {
			// Ten aliases all point to the same folder, more than one page holds.
			a.append("ALIAS_").append(i).append(":").append(Base64.getEncoder().encodeToString(("alias" + i).getBytes())).append(",aW5ib3g=\n");
		}
		account("f4", "pw", "uf4", "mp", a.toString());
		mkdir("uf4", "Trash");
		b = new Browser(IMODE);
		String p = go(go(post("LOGIN", new String[] {"subno", "f4", "password", "pw"}), "SHOW_MESSAGELIST_MENU"), "cmd=CMB");
		StringBuffer r = new StringBuffer(p);
		// The test follows next-page links until none is left, so an alias lost between pages
		// fails below.
		while (p.indexOf("accesskey=\"#\"") > 0) {
			p = go(p, "accesskey=\"#\"");
			r.append(p);
		}
		for (int i = 1; i <= 10; i++) {
			assertTrue("alias" + i + " not in " + r, r.indexOf(">alias" + i + "<") > 0);
		}
	}

	/** SEARCH_MAIL_MENU and the *_SET commands fill the conditions, SEARCH_MESSAGE lists the hits; the menu ends the search. */
	public void testSearch() throws Exception {
		String p = go(login(IMODE, "f3", mails(new String[] {"Report1", "Memo", "Report2"})), "SHOW_MESSAGELIST_MENU");
		// The link text tells this CMM link from others with the same command.
		p = go(p, "cmd=CMM\">検索");
		assertTrue(p, p.indexOf("value=\"CSS\">件名") > 0 && p.indexOf("未読のみ:いいえ") > 0);
		p = post("CSS", new String[] {"text", "Report"});
		p = post("CFS", new String[] {"text", "taro"});
		p = go(p, "CUR&value=yes");
		assertTrue(p, p.indexOf("value=\"Report\"") > 0 && p.indexOf("value=\"taro\"") > 0 && p.indexOf("未読のみ:はい") > 0);
		p = go(p, "cmd=CMG");
		// Only the two Reports match the subject and sender, and both are still unread.
		assertTrue(p, p.indexOf("inbox(検索結果) 2/2") > 0 && p.indexOf("Report2") > 0 && p.indexOf("Memo") < 0);
		p = go(go(p, "SHOW_MESSAGELIST_MENU"), "検索解除");
		assertTrue(p, p.indexOf("inbox 3/3") > 0 && p.indexOf("Memo") > 0);
	}
}
