/*
 * A PC browser asks the servlet for cmd=ENTRY, which must answer 200 with the login form, and for
 * an unknown command, which must also answer 200 with an error page naming it and linking back to
 * ENTRY.
 */
package jp.co.pellarex.xgate.cmd;

import jp.co.pellarex.xgate.XGateTestCase;

/** The XGate servlet starts: ENTRY shows the login form, an unknown command the INVALID_COMMAND page. */
public class EntryActionTest extends XGateTestCase {

	public void testEntryShowsLoginForm() throws Exception {
		Browser pc = new Browser(PC);
		String page = pc.get("cmd=ENTRY");
		assertEquals(page, 200, pc.status);
		assertTrue(page, page.indexOf("LOGIN") >= 0);
		// The login field passes whether its name attribute is quoted or not.
		assertTrue(page, page.indexOf("name=\"subno\"") >= 0 || page.indexOf("name=subno") >= 0);
		assertTrue(page, page.indexOf("password") >= 0);
	}

	public void testUnknownCommand() throws Exception {
		Browser pc = new Browser(PC);
		String page = pc.get("cmd=NO_SUCH_COMMAND");
		assertEquals(page, 200, pc.status);
		assertTrue(page, page.indexOf("\u4e0d\u6b63\u306a\u30b3\u30de\u30f3\u30c9\u3067\u3059\u3002[NO_SUCH_COMMAND]") >= 0);
		assertTrue(page, page.indexOf("cmd=ENTRY") >= 0);
	}
}
