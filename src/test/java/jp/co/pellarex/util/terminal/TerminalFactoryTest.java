/*
 * Runs TerminalFactory's main in a separate JVM on the record file that ships with the program. It
 * checks that every number: and name: line comes back as a whole output line, and that one
 * complete terminal record is printed.
 */
package jp.co.pellarex.util.terminal;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.co.pellarex.xgate.XGateTestCase;
import junit.framework.TestCase;

/** TerminalFactory terminal.dat prints the terminals of the program's record file. */
public class TerminalFactoryTest extends TestCase {

	public void testMain() throws Exception {
		File dat = new File("src/main/webapp/WEB-INF/conf/terminal.dat");
		String out = XGateTestCase.java(new File("."), "jp.co.pellarex.util.terminal.TerminalFactory", new String[] { dat.getPath() });
		List lines = Files.readAllLines(dat.toPath());
		int n = 0;
		for (int i = 0; i < lines.size(); i++) {
			String l = (String) lines.get(i);
			if (l.startsWith("number:") || l.startsWith("name:")) {
				assertTrue(l, out.indexOf("\n" + l + "\n") >= 0);
				n += l.startsWith("name:") ? 1 : 0;
			}
		}
		// n counts only name: lines, one per terminal, so the printed size must equal it and
		// exceed five.
		assertTrue(out, n > 5 && out.indexOf("size:" + n + "\n") >= 0);
		assertTrue(out, out.indexOf("type:imode\nmailtype:0\ncharset_input:Shift_JIS\ncharset_output:Shift_JIS\nmatch_data:user-agent/DoCoMo.*/\n") > 0);
	}
}
