package jp.co.pellarex.xgate.util.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import jp.co.pellarex.xgate.XGateTestCase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.webapp.WebAppContext;

/** An i-mode phone reads Word, Excel and PDF attachments as text (option_javacat_use; the JavaCAT stand-in over POI / PDFBox). */
public class JavacatTest extends XGateTestCase {

	/** SHOW_MESSAGE links each attachment; SHOW_ATTACHMENT shows its text (msg_part, Shift_JIS; a .txt in ISO-2022-JP decoded), a broken .doc shows MAIL_NODISP. */
	public void testOfficeAttachmentsAsText() throws Exception {
		Properties c = new Properties();
		c.setProperty("option_javacat_use", "yes");
		restart(c);
		try {
			XSSFWorkbook x = new XSSFWorkbook();
			x.createSheet().createRow(0).createCell(0).setCellValue("表計算の値");
			ByteArrayOutputStream xo = new ByteArrayOutputStream();
			x.write(xo);
			PDDocument p = new PDDocument();
			PDPage pg = new PDPage();
			p.addPage(pg);
			PDPageContentStream s = new PDPageContentStream(p, pg);
			s.beginText();
			s.setFont(PDType1Font.HELVETICA, 12);
			s.newLineAtOffset(50, 700);
			s.showText("PDF text 42");
			s.endText();
			s.close();
			ByteArrayOutputStream po = new ByteArrayOutputStream();
			p.save(po);
			p.close();
			// bad is the first 3000 bytes of a real .doc, a truncated file. arraycopy would throw
			// if d were shorter.
			byte[] d = doc("文書の本文です\r"), bad = new byte[3000];
			System.arraycopy(d, 0, bad, 0, bad.length);
			account("j1", "pw", "uj1", "mp", null);
			// j.txt has no charset and no transfer encoding. ISO-2022-JP is 7-bit, so its bytes
			// pass through US-ASCII unchanged.
			deliver("uj1", "From: taro@example.com\r\nSubject: office\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
				+ part("text/plain", "a.txt", "see".getBytes()) + part("application/msword", "a.doc", d)
				+ part("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "a.xlsx", xo.toByteArray())
				+ part("application/pdf", "a.pdf", po.toByteArray()) + "--b\r\nContent-Type: text/plain; name=\"j.txt\"\r\nContent-Disposition: attachment\r\n\r\n"
				+ new String("JISの本文です".getBytes("ISO-2022-JP"), "US-ASCII") + "\r\n"
				+ part("application/msword", "bad.doc", bad) + "--b--\r\n");
			Browser b = new Browser(IMODE);
			String m = b.post("/xgate/xGate?cmd=LOGIN", new String[] {"subno", "j1", "password", "pw"}, "Shift_JIS");
			m = b.get(link(m, "office"));
			String[][] want = {{"a.doc", "文書の本文です<br>"}, {"a.xlsx", "Sheet0<br>表計算の値<br>"}, {"a.pdf", "PDF&nbsp;text&nbsp;42<br>"}, {"j.txt", "JISの本文です<br>"}, {"bad.doc", "表示できる内容がありません。"}};
			for (int i = 0; i < want.length; i++) {
				m = i == 3 ? b.get(link(m, "次のページ")) : m;	// page_size 500: the last two links are on page 2
				String a = b.get(link(m, ">" + want[i][0] + "</a>"));
				// No %% may remain, so every template placeholder was filled.
				assertTrue(a, b.contentType.indexOf("Shift_JIS") > 0 && a.indexOf(want[i][0] + "<br>\r\n" + want[i][1]) > 0 && a.indexOf("cmd=SHOW_MESSAGE&uid=MQ==") > 0 && a.indexOf("%%") < 0);
			}
			// the texts wait in the work directory (UTF-8) for the pages; nothing is written for the broken .doc
			File[] w = ((WebAppContext) server.getHandler()).getTempDirectory().listFiles();
			String all = "";
			for (int i = 0; i < w.length; i++) {
				// Only files starting with the account's "j1_" count. Each becomes "|", its
				// extension, then its trimmed text.
				all += w[i].getName().startsWith("j1_") ? "|" + w[i].getName().replaceAll(".*\\.", "") + new String(Files.readAllBytes(w[i].toPath()), "UTF-8").trim() : "";
			}
			// split gives one element more than there are '|', so minus 1 is the number of files.
			assertEquals(all, 4, all.split("\\|").length - 1);
			assertTrue(all, all.indexOf("|doc文書の本文です") >= 0 && all.indexOf("|xlsxSheet0\n表計算の値") >= 0 && all.indexOf("|pdfPDF text 42") >= 0);
		} finally {
			restart(new Properties());
		}
	}

	static String part(String type, String name, byte[] data) {
		return "--b\r\nContent-Type: " + type + "; name=\"" + name + "\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
			+ Base64.getMimeEncoder().encodeToString(data) + "\r\n";
	}

	/** The href of the last link that starts before s in page (s in its href or text). */
	static String link(String page, String s) {
		int i = page.indexOf(s);
		assertTrue(s + " not in " + page, i >= 0);
		i = page.toLowerCase().lastIndexOf("href=\"", i) + 6;
		// Same as MobileTestCase.go, but returns the address instead of fetching it.
		return page.substring(i, page.indexOf('"', i)).replaceAll("&amp;", "&");
	}

	/**
	 * A minimal Word 97 file (POI's HWPF writes no new documents): FIB (nFib 0xC1, table stream 1Table, ccpText),
	 * a zero DOP, and a piece table (CLX) with one Unicode piece holding the text at 1024 of WordDocument.
	 */
	static byte[] doc(String text) throws Exception {
		// The text is UTF-16LE, two bytes per character; this holds only for characters in the
		// BMP.
		byte[] w = new byte[1024 + text.length() * 2], t = new byte[1024];
		put(w, 0, 0x00C1A5EC);
		put(w, 10, 0x0200);
		w[32] = 14;
		w[62] = 22;
		w[152] = 0x5D;
		put(w, 76, text.length());
		put(w, 158 + 31 * 8, 500);
		put(w, 154 + 33 * 8, 600);
		put(w, 158 + 33 * 8, 21);
		// The text ends in "\r", Word's paragraph mark.
		System.arraycopy(text.getBytes("UTF-16LE"), 0, w, 1024, text.length() * 2);
		t[600] = 2;
		put(t, 601, 20);
		put(t, 609, text.length());
		put(t, 615, 1024);
		POIFSFileSystem fs = new POIFSFileSystem();
		fs.createDocument(new ByteArrayInputStream(w), "WordDocument");
		fs.createDocument(new ByteArrayInputStream(t), "1Table");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		fs.writeFilesystem(o);
		return o.toByteArray();
	}

	/**
	 * Writes v as four bytes, low byte first.
	 */
	static void put(byte[] b, int o, int v) {
		for (int i = 0; i < 4; i++) {
			b[o + i] = (byte) (v >> 8 * i);
		}
	}
}
