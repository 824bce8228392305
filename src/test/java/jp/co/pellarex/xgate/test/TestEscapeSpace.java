/*
 * JUnit 3 tests checking that several output helpers escape a plain space as "&#32;". HtmlHelper,
 * HdmlHelper, MmlHelper and CHtmlHelper must also turn a tab into two such references. WebWriter
 * must render the full-width space as two references, and WmlHelper is checked only for the plain
 * space, with false as its second argument. main runs the tests in the Swing test runner.
 */
package jp.co.pellarex.xgate.test;

import jp.co.pellarex.mail.HtmlHelper;
import jp.co.pellarex.xgate.imode.CHtmlHelper;
import jp.co.pellarex.xgate.mml.MmlHelper;
import jp.co.pellarex.xgate.wap.HdmlHelper;
import jp.co.pellarex.xgate.wap.WmlHelper;
import jp.co.pellarex.xgate.web.WebWriter;

import junit.framework.TestCase;
import junit.swingui.TestRunner;

public class TestEscapeSpace extends TestCase {

	private static final String TAB = "\t";

	private static final String WHITE_SPACE = " ";

	/**
	 * U+3000 is the ideographic (full-width) space used in Japanese text.
	 */
	private static final String MULTIBYTE_SPACE = "\u3000";

	private static final String ESCAPED_SPACE = "&#32;";

	private static final String ESCAPED_SPACE_DOUBLE = "&#32;" + "&#32;";

	public TestEscapeSpace(String arg0) {
		super(arg0);
	}

	public static void main(String[] args) {
		TestRunner.run(TestEscapeSpace.class);
	}

	public void testHtmlHelper() {
		assertEquals("white space", HtmlHelper.escapeText(WHITE_SPACE),
			ESCAPED_SPACE);
		assertEquals("tab", HtmlHelper.escapeText(TAB), ESCAPED_SPACE_DOUBLE);
	}

	public void testHdmlHelper() {
		assertEquals("white space", HdmlHelper.escapeText(WHITE_SPACE),
			ESCAPED_SPACE);
		assertEquals("tab", HdmlHelper.escapeText(TAB), ESCAPED_SPACE_DOUBLE);
	}

	public void testWmlHelper() {
		assertEquals("white space", WmlHelper.escapeText(WHITE_SPACE, false),
			ESCAPED_SPACE);
	}

	public void testMmlHelper() {
		assertEquals("white space", MmlHelper.escapeText(WHITE_SPACE),
			ESCAPED_SPACE);
		assertEquals("tab", MmlHelper.escapeText(TAB), ESCAPED_SPACE_DOUBLE);
	}

	public void testWebWriter() {
		WebWriter ww = new WebWriter();

		assertEquals("white space", ww.escapeText(WHITE_SPACE), ESCAPED_SPACE);
		assertEquals("multibyte space", ww.escapeText(MULTIBYTE_SPACE),
			ESCAPED_SPACE_DOUBLE);
	}

	public void testCHtmlHelper() {
		assertEquals("white space", CHtmlHelper.escapeText(WHITE_SPACE),
			ESCAPED_SPACE);
		assertEquals("tab", CHtmlHelper.escapeText(TAB), ESCAPED_SPACE_DOUBLE);
	}

}
