package jp.co.pellarex.xgate.wap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.pellarex.xgate.TerminalTestCase;

/** A Nokia phone (record wml_nokia: WmlWriter, templates mobile/*.wml): WML decks in Shift_JIS. */
public class WmlTest extends TerminalTestCase {

	static final String NOKIA = "Nokia6230i/2.0 (03.40) Profile/MIDP-2.0 Configuration/CLDC-1.1";

	/** The last page is a WML deck that parses as XML (its DTD is not fetched). */
	void wml() throws Exception {
		assertEquals("text/vnd.wap.wml; charset=Shift_JIS", b.contentType);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.newDocumentBuilder().parse(new ByteArrayInputStream(b.body));
	}

	/** Log in, list, read a Japanese mail (its menu has the writer's links), the list menu's portal link, then write one through the WML forms and send it. */
	public void testLoginReadSend() throws Exception {
		user("w1r@example.com", "w1r", "x");
		String p = login(new Browser(NOKIA), "w1", "");
		wml();
		assertTrue(p, p.indexOf("inbox 1/1<br/>") > 0 && p.indexOf("<a href=\"" + b.servlet() + "?cmd=SM&amp;uid=MQ==\">日本語の件名</a> Taro<br/>") > 0);
		p = go(p, "日本語の件名");
		wml();
		assertTrue(p, p.indexOf("件名:日本語の件名<br/>") > 0 && p.indexOf("こんにちは、世界。") > 0);
		assertTrue(go(p, "SHOW_MSG_MENU").indexOf("cmd=ST&amp;uid=MQ==&amp;subno=w1&amp;rand_key=") > 0);
		wml();
		p = go(go(p, "SHOW_MSG_MENU"), "cmd=ST&");
		p = go(p, "SHOW_MESSAGELIST_MENU");
		assertTrue(p, p.indexOf("cmd=SHOW_POTAL&amp;subno=w1") > 0);
		p = go(go(p, "cmd=SME"), "cmd=MSE");
		assertTrue(p, p.indexOf("<postfield name=\"cmd\" value=\"MSS\"/><postfield name=\"sub\" value=\"$(sub)\"/>") > 0);
		post("MSS", new String[] {"sub", "日本語の件名"});
		post("MTS", new String[] {"text", "WMLから送信"});
		p = post("MAS&id=0", new String[] {"adr", "w1r@example.com"});
		wml();
		p = go(go(p, "SEND_CONFIRM"), "storeOutbox=store");
		wml();
		assertTrue(p, p.indexOf("メールを送信しました。<br/>") > 0);
		MimeMessage m = folder("w1r", "INBOX")[0];
		assertEquals("日本語の件名", m.getSubject());
		assertTrue(String.valueOf(m.getContent()).indexOf("WMLから送信") >= 0);
		assertEquals(1, folder("uw1", "Outbox").length);
	}

	/** Selection delete without check boxes: each mail of the selection list links to the (WML) confirmation, which deletes it. */
	public void testSelectDelete() throws Exception {
		String p = go(go(login(new Browser(NOKIA), "w2", ""), "SHOW_MESSAGELIST_MENU"), "sel=yes");
		wml();
		p = go(p, "日本語の件名");
		wml();
		assertTrue(p, p.indexOf("選択したメールを削除しますか?<br/>") > 0);
		assertTrue(go(p, "DELETE_SELECT_MESSAGES&").indexOf("inbox 0/0") > 0);
		assertEquals(0, folder("uw2", "INBOX").length);
		index(b, "/xgate/wap/index.wml", "text/vnd.wap.wml");
	}

	/** A CHANGE_PASS account: LOGIN links to SIGNON_ENTRY (config_login), then SIGNON, whose WML deck (config_form) sets key code and password by ENTRY_USER (config_fine). */
	public void testSignon() throws Exception {
		File f = account("w3", "key1", "uw3", "mp", "CHANGE_PASS:1\n");
		b = new Browser(NOKIA);
		String p = go(post("LOGIN", new String[] {"subno", "w3", "password", "key1"}), "cmd=SIGNON_ENTRY");
		wml();
		p = post("SIGNON", new String[] {"user", p.replaceAll("(?s).*name=\"user\" value=\"([^\"]*)\".*", "$1"), "key", "key1"});
		wml();
		assertTrue(p, p.indexOf("<postfield name=\"cmd\" value=\"ENTRY_USER\"/><postfield name=\"user\" value=\"w3\"/>") > 0);
		p = post("ENTRY_USER", new String[] {"user", "w3", "key", "key2", "pass", "mp"});
		wml();
		assertTrue(p, p.indexOf("w3のパスワードを設定しました。<br/>") > 0 && p.indexOf("cmd=ENTRY&amp;id=w3") > 0);
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").indexOf("CHANGE_PASS") < 0);
	}

	/** An image attachment: the mail's link to it carries the subscriber number (%%insertsubno%%) and leads to the part. */
	public void testAttachment() throws Exception {
		account("w4", "pw", "uw4", "mp", null);
		deliver("uw4", picMail());
		String p = go(login(new Browser(NOKIA), "w4", ""), "pic");
		assertTrue(p, p.indexOf("cmd=SHOW_ATTACHMENT&amp;uid=MQ==&amp;part=2&amp;subno=w4\"") > 0 && p.indexOf("%%") < 0);
		p = go(p, "cmd=SHOW_ATTACHMENT");
		wml();
		assertTrue(p, p.indexOf("a.bmp<br/>") > 0 && p.indexOf("%%") < 0);
	}
}
