/*
 * Logs three lines through log4j into a temporary file, using the pattern layout of the program's
 * log configuration, then runs LogFormatter's main on that file with stdout captured. Two lines
 * are written through LogFormatter and one through Logger directly.
 */
package jp.co.pellarex.xgate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import jp.co.pellarex.util.Logger;
import junit.framework.TestCase;

import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

/** LogFormatter logfile reads back the lines the program logs through LogFormatter (layout of conf/log.conf). */
public class LogFormatterTest extends TestCase {

	public void testMain() throws Exception {
		File log = File.createTempFile("xgate", ".log");
		// Passing false truncates the temporary file instead of appending to it.
		FileAppender a = new FileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} [%-5p]/ %m%n"), log.getPath(), false);
		Category c = Category.getInstance(Logger.class.getName());
		c.addAppender(a);
		new LogFormatter("[Radius] RADIUS_AUTH_FAILED", "0901234", 3, "LGN").info();
		new LogFormatter("[Mail] ERROR", 7, "", 0, "10.0.0.1").fatal();
		// This line does not appear in the expected output, so main skips lines not written by
		// LogFormatter.
		Logger.info("not a LogFormatter line");
		c.removeAppender(a);
		a.close();

		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Restored in the finally block, so a failing main still gives later tests their console
		// back.
		System.setOut(new PrintStream(bos, true));
		try {
			LogFormatter.main(new String[] { log.getPath() });
		} finally {
			System.setOut(out);
		}
		// Timestamps become T so the comparison does not depend on the clock. The second record
		// shows 7 printed as (007), and its readback leaves out the empty userid and group.
		String s = bos.toString().replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "T");
		assertEquals("T [INFO ]/ *,[Radius] RADIUS_AUTH_FAILED,0901234,3,LGN\n"
			+ "time=T title=[Radius] RADIUS_AUTH_FAILED userid=0901234 group=3 param=LGN\n"
			+ "T [FATAL]/ *,[Mail] ERROR(007), ,0,10.0.0.1\n"
			+ "time=T title=[Mail] ERROR(007) param=10.0.0.1\n", s);
	}
}
