package jp.co.pellarex.xgate.util;

import java.io.File;
import java.nio.file.Files;

import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.xgate.XGateTestCase;
import junit.framework.TestCase;

/** The command-line tools of xgate.util, run as their usage says. */
public class ToolsTest extends TestCase {

	/** GenarateKeycode password keycode: the KEYCODE of an account file, which decrypts back with the password. */
	public void testGenarateKeycode() throws Exception {
		String out = XGateTestCase.java(new File("."), "jp.co.pellarex.xgate.util.GenarateKeycode", new String[] { "userpw", "mailpw" });
		// (?s) lets .* span lines. The result is the non-space token after "Code:".
		String code = out.replaceAll("(?s).*Code:(\\S+).*", "$1");
		assertEquals("mailpw", CipherHelper.decryptWithPrefix("userpw", code));
	}

	/** ZipCompressor out.zip dir file, then ZipExtractor v and e: the same files back, each path and content. */
	public void testZipPair() throws Exception {
		File tmp = Files.createTempDirectory("zip").toFile();
		// "notes/notes" is a file named like its directory, and the two a.txt sit in different
		// directories, so only whole paths tell them apart.
		String[] files = { "notes/a.txt", "notes/notes", "notes/sub/a.txt", "c.txt" };
		for (int i = 0; i < files.length; i++) {
			File f = new File(tmp, files[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), ("data " + i).getBytes());
		}
		// The tool runs in tmp, so the zip and the inputs are relative paths.
		XGateTestCase.java(tmp, "jp.co.pellarex.xgate.util.ZipCompressor", new String[] { "notes.zip", "notes", "c.txt" });
		String list = XGateTestCase.java(tmp, "jp.co.pellarex.xgate.util.ZipExtractor", new String[] { "v", "notes.zip" });
		XGateTestCase.java(tmp, "jp.co.pellarex.xgate.util.ZipExtractor", new String[] { "e", "notes.zip", "out" });
		for (int i = 0; i < files.length; i++) {
			// The "\n" ends the path, so one path cannot match just the start of a longer one.
			assertTrue(list, list.indexOf(files[i] + "\n") >= 0);
			assertEquals("data " + i, new String(Files.readAllBytes(new File(tmp, "out/" + files[i]).toPath())));
		}
	}
}
