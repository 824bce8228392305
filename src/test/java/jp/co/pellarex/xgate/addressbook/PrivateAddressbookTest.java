package jp.co.pellarex.xgate.addressbook;

import java.util.Properties;

import javax.mail.internet.MimeMessage;

/** The private address book in files (WEB-INF/address/CELLULAR.adr) over HTTP, from a PC and from a phone. */
public class PrivateAddressbookTest extends AddressbookTestCase {

	static final String REGIST = "REGIST_ADDRESSENTRY";

	/**
	 * PC: two new entries; entry 0 edited (EAE), with an address added from the group view (SAL acmd GROUP, SAE acmd SEL);
	 * kana tab; entry 0 deleted (RAB); the other picked as To while composing (SEND_MESSAGE_ADDRESS) and the mail sent.
	 */
	public void testPc() throws Exception {
		account("ab1", "pw", "abu1", "mp", null);
		String p = go(go(login(PC, "ab1"), "cmd=SAL"), "cmd=SAE");
		p = submit(p, "nickname", "", new String[] {"cmd", REGIST, "nickname", "山田 太郎", "kana", "ヤマダ", "mailaddress", "taro@example.com"});
		p = submit(go(p, "cmd=SAE"), "nickname", "", new String[] {"cmd", REGIST, "nickname", "Bob", "mailaddress", "bob@example.com"});
		assertTrue(adr("", "ab1"), adr("", "ab1").matches("(?s)ID:0\nNICKNAME:山田 太郎\nMAILADDRESS:taro@example.com\n.*KANA:ヤマダ\n\\.\nID:1\nNICKNAME:Bob\n.*"));
		p = submit(go(p, "cmd=EAE&id=0"), "nickname", "?cmd=SAL&acmd=GROUP", new String[] {"nickname", "山田 花子", "phone", "03-1234"});
		p = submit(p, "select_adr", "", new String[] {"select_adr", "bob@example.com"});
		assertTrue(p, p.indexOf("value=\"山田 花子\"") > 0 && p.indexOf("value=\"taro@example.com,bob@example.com\"") > 0);
		String q = b.post("/xgate/xGate?cmd=SAE", new String[] {"acmd", "ADD", "nickname", "A\"<b>", "kana", "", "address", "", "phone", ""}, "Shift_JIS");
		assertTrue(q, q.indexOf("value=\"A&quot;&lt;b&gt;\"") > 0); // the name as typed, back in its field
		p = submit(p, "nickname", "", new String[] {"cmd", REGIST});
		assertTrue(adr("", "ab1"), adr("", "ab1").startsWith("ID:0\nNICKNAME:山田 花子\nMAILADDRESS:taro@example.com,bob@example.com\nADDRESS:\nPHONE:03-1234\n"));
		p = b.get("cmd=JUMP_ADDRESS&list=7");
		assertTrue(p, p.indexOf("山田 花子") > 0 && p.indexOf("Bob") < 0);
		p = go(p, "cmd=EAE&id=0");
		assertTrue(p, p.indexOf("<button name=\"cmd\" value=\"RAB\">") > 0);
		p = submit(p, "nickname", "", new String[] {"cmd", "RAB"});
		assertTrue(p, p.indexOf("登録されていません") > 0 && adr("", "ab1").startsWith("ID:1\nNICKNAME:Bob\n") && adr("", "ab1").indexOf("花子") < 0);
		p = submit(go(p, "SEND_MESSAGE_ENTRY_CREATE"), "name=\"to\"", "", new String[] {"cmd", "SEND_MESSAGE_ADDRESS", "subject", "Hi", "text", "x"});
		p = b.get("cmd=SEND_MESSAGE_ADDRESS&list=13"); // the tab "all" (the list kept the kana tab)
		p = submit(p, "adr_to", "", new String[] {"adr_to", "bob@example.com"});
		assertTrue(p, p.indexOf("name=\"to\" value=\"bob@example.com\"") > 0 && p.indexOf("value=\"Hi\"") > 0);
		p = submit(p, "name=\"to\"", "", new String[] {"cmd", "SEND_CONFIRM", "text", "x"});
		submit(p, "value=\"SEND_MESSAGE\"", "", new String[0]);
		MimeMessage[] m = mail.getReceivedMessages();
		assertEquals("bob@example.com", m[m.length - 1].getAllRecipients()[0].toString());
	}

	/** i-mode: new entry (SAE), view (SAV), edit (EAI, CNA commit), pick the address while composing (MAE disp=2, MAS). */
	public void testPhone() throws Exception {
		account("ab2", "pw", "abu2", "mp", null);
		String p = go(go(go(login(IMODE, "ab2"), "SHOW_MESSAGELIST_MENU"), "cmd=SAL"), "cmd=SAE");
		p = submit(p, "nickname", "", new String[] {"nickname", "鈴木", "kana", "スズキ", "mailaddress", "suzuki@example.com"});
		p = submit(go(go(p, "cmd=SAV"), "cmd=EAI"), "nickname", null, new String[] {"phone", "090-1111"});
		assertTrue(p, p.indexOf("鈴木") > 0);
		assertTrue(adr("", "ab2"), adr("", "ab2").matches("ID:0\nNICKNAME:鈴木\nMAILADDRESS:suzuki@example.com\nADDRESS:\nPHONE:090-1111\nKANA:スズキ\n\\.\n"));
		p = go(go(go(b.get("cmd=SME"), "cmd=MAL"), "disp=2"), "suzuki@");
		assertTrue(p, p.indexOf(":suzuki@example.com<br>") > 0);
	}

	/**
	 * REGIST_ADDRESSENTRY refuses an empty name, kana in hiragana, a bad phone, a bad mail address, a name already there and a new
	 * entry past address_max; RAB of an unknown entry is refused; the file keeps its entries. EDIT_ADDRESSENTRY gives the edit page.
	 */
	public void testRules() throws Exception {
		Properties c = new Properties();
		c.setProperty("address_max", "2");
		restart(c);
		try {
			account("ab4", "pw", "abu4", "mp", null);
			login(PC, "ab4");
			regist(new String[] {"id", "-1"});
			regist(new String[] {"id", "-1", "nickname", "Carol", "mailaddress", "carol@example.com"});
			String file = adr("", "ab4");
			String[][] bad = {{"nickname", ""}, {"kana", "ぼぶ"}, {"phone", "03-abc"}, {"mailaddress", "bob@"}, {"id", "1"}, {"id", "-1", "nickname", "Dave"}};
			String[] msg = {"名前を入力してください。", "フリガナは全角カタカナで入力してください。", "電話番号が正しくありません。",
				"メールアドレスが正しくありません。", "このアドレスは既に登録されています。", "アドレス帳の登録件数が上限に達しています。"};
			for (int i = 0; i < bad.length; i++) {
				String p = regist(bad[i]);
				assertTrue(p, p.indexOf(msg[i]) > 0);
			}
			String p = b.post("/xgate/xGate", new String[] {"cmd", "RAB", "id", "9"}, "Shift_JIS");
			assertTrue(p, p.indexOf("不正な操作です。 [200]") > 0 && adr("", "ab4").equals(file));
			p = b.get("cmd=EDIT_ADDRESSENTRY&id=1");
			assertTrue(p, p.indexOf("value=\"Carol\"") > 0 && p.indexOf("value=\"RAB\"") > 0);
		} finally {
			restart(new Properties());
		}
	}

	/** REGIST_ADDRESSENTRY of entry 0 (Bob) with these fields changed. */
	String regist(String[] set) throws Exception {
		String[] f = {"cmd", REGIST, "acmd", "SAL", "id", "0", "nickname", "Bob", "kana", "", "mailaddress", "bob@example.com", "phone", "", "address", ""};
		for (int i = 0; i < set.length; i += 2) {
			f[java.util.Arrays.asList(f).indexOf(set[i]) + 1] = set[i + 1];
		}
		return b.post("/xgate/xGate", f, "Shift_JIS");
	}
}
