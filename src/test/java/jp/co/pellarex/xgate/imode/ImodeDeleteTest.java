package jp.co.pellarex.xgate.imode;

/** An i-mode phone deletes mail to the Trash, purges it, and empties the Trash. */
public class ImodeDeleteTest extends MobileTestCase {

	/** One mail (DMC, DM), a selection (ST sel=yes, DELETE_SELECT_MESSAGES_CONFIRM) and all (SPA, DME, DMA) go to the Trash. */
	public void testDeleteToTrash() throws Exception {
		String p = login(IMODE, "d1", mails(new String[] {"件名A", "件名B", "件名C", "件名D"}));
		// "cmd=DM&" keeps the link from matching DMC, DME or DMA.
		p = go(go(go(p, "件名A"), "cmd=DMC"), "cmd=DM&");
		assertTrue(p, p.indexOf("inbox 3/3") > 0 && p.indexOf("件名A") < 0);
		assertEquals(3, folder("ud1", "INBOX").length);
		assertEquals(1, folder("ud1", "Trash").length);
		p = go(go(p, "SHOW_MESSAGELIST_MENU"), "sel=yes");
		assertTrue(p, p.indexOf("<input type=\"checkbox\" name=\"select\" value=\"Mg==\">") > 0);
		// select holds the checked mail, and mails holds every mail the page listed.
		p = post("DELETE_SELECT_MESSAGES_CONFIRM", new String[] {"select", "Mg==", "mails", "Mg==", "mails", "Mw==", "mails", "NA=="});
		p = go(p, "cmd=DELETE_SELECT_MESSAGES");
		assertTrue(p, p.indexOf("inbox 2/2") > 0 && p.indexOf("件名B") < 0);
		p = go(go(go(go(p, "SHOW_MESSAGELIST_MENU"), "cmd=SPA"), "cmd=DME"), "cmd=DMA");
		assertTrue(p, p.indexOf("inbox 0/0") > 0);
		assertEquals(0, folder("ud1", "INBOX").length);
		// 1 single, 1 selected and 2 from delete-all make 4 in the Trash.
		assertEquals(4, folder("ud1", "Trash").length);
		index(b, "/xgate/mobile/index.html", "text/html");
	}

	/** SPM, PMC, PM purge one mail; SPA, PME, PMA purge all; DTE, DT empty the Trash. */
	public void testPurgeAndEmptyTrash() throws Exception {
		String p = login(IMODE, "d2", mails(new String[] {"件名A", "件名B", "件名C", "件名D"}));
		// "cmd=PM&" keeps the link from matching PMC, PME or PMA.
		p = go(go(go(go(go(p, "件名A"), "SHOW_MSG_MENU"), "cmd=SPM"), "cmd=PMC"), "cmd=PM&");
		assertTrue(p, p.indexOf("inbox 3/3") > 0);
		// Purging bypasses the Trash.
		assertEquals(0, folder("ud2", "Trash").length);
		go(go(go(p, "件名B"), "cmd=DMC"), "cmd=DM&");
		p = go(go(go(b.get("cmd=SHOW_MESSAGELIST_MENU&uid=Mw=="), "cmd=SPA"), "cmd=PME"), "cmd=PMA");
		assertTrue(p, p.indexOf("inbox 0/0") > 0);
		assertEquals(0, folder("ud2", "INBOX").length);
		// Only mail B, deleted rather than purged, stays in the Trash.
		assertEquals(1, folder("ud2", "Trash").length);
		p = go(go(b.get("cmd=CHANGE_MAILBOX&alias=Trash"), "SHOW_MESSAGELIST_MENU"), "cmd=DTE");
		// The closing quote keeps the link from matching DTE.
		p = go(p, "cmd=DT\"");
		assertTrue(p, p.indexOf("ゴミ箱を空にしました。") > 0);
		assertEquals(0, folder("ud2", "Trash").length);
	}
}
