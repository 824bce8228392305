/*
 * Builds two test messages once and loads them into either a fresh GreenMail server or a Dovecot
 * process started on a temporary Maildir. Both paths deliver PLAIN before MULTI, so each server
 * gives them UIDs 1 and 2. A Dovecot fixture owns its process and folder until stop is called.
 */
package jp.co.pellarex.net;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;

import javax.mail.internet.MimeUtility;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Mail servers on loopback for the net and net.imap tests, user test / secret, whose INBOX holds
 * PLAIN (UID 1) and MULTI (UID 2): GreenMail, and Debian's Dovecot with src/test/resources/dovecot.
 */
public class MailFixture {
	/**
	 * dovecot() waits on these ports, so the dovecot.conf resource has to listen on them.
	 */
	public static final int DOVECOT_IMAP = 31143, DOVECOT_POP3 = 31110;
	public static final String PLAIN = "From: sato@example.com\r\nTo: test@localhost\r\nSubject: plain\r\n"
		+ "Message-ID: <1@example.com>\r\n\r\nplain ascii body\r\n";
	public static final String MULTI;
	static {
		try {
			// The body is ISO-2022-JP bytes carried one per char through ISO-8859-1, so write
			// turns them back into the same bytes.
			MULTI = "From: " + MimeUtility.encodeText("山田太郎", "ISO-2022-JP", "B") + " <yamada@example.com>\r\n"
				+ "To: " + MimeUtility.encodeText("鈴木花子", "ISO-2022-JP", "B") + " <test@localhost>\r\n"
				+ "Subject: " + MimeUtility.encodeText("日本語の件名", "ISO-2022-JP", "B") + "\r\n"
				+ "Message-ID: <2@example.com>\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
				+ "--b1\r\nContent-Type: text/plain; charset=ISO-2022-JP\r\nContent-Transfer-Encoding: 7bit\r\n\r\n"
				+ new String("こんにちは、世界。".getBytes("ISO-2022-JP"), "ISO-8859-1") + "\r\n"
				+ "--b1\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-Disposition: attachment; filename=\"a.bin\"\r\n\r\nAQIDBAUGBwgJ\r\n--b1--\r\n";
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** GreenMail with the protocol (imap, pop3) on a free port and both messages. */
	public static GreenMail greenMail(String protocol) throws Exception {
		// Port 0 takes any free port; callers read it back from the server.
		GreenMail gm = new GreenMail(new ServerSetup(0, "127.0.0.1", protocol));
		gm.start();
		gm.setUser("test@localhost", "test", "secret").deliver(GreenMailUtil.newMimeMessage(PLAIN));
		// The second delivery goes to the same user, looked up by its login name.
		gm.getManagers().getUserManager().getUser("test").deliver(GreenMailUtil.newMimeMessage(MULTI));
		return gm;
	}

	private File dir;
	private Process process;

	/** Dovecot in a temporary folder with both messages; null (and a message) when it is not installed. */
	public static MailFixture dovecot() throws Exception {
		String bin = null;
		String[] path = (System.getenv("PATH") + ":/usr/sbin").split(":");
		// The loop does not stop at a match, so the last PATH entry holding an executable dovecot
		// wins.
		for (int i = 0; i < path.length; i++)
			if (new File(path[i], "dovecot").canExecute())
				bin = path[i] + "/dovecot";
		if (bin == null) {
			System.out.println("SKIPPED: no dovecot binary (apt-get install dovecot-imapd dovecot-pop3d)");
			return null;
		}
		MailFixture f = new MailFixture();
		f.dir = Files.createTempDirectory("dovecot").toFile();
		File maildir = new File(f.dir, "mail/test");
		new File(maildir, "cur").mkdirs();
		new File(maildir, "tmp").mkdirs();
		new File(maildir, "new").mkdirs();
		write(new File(maildir, "new/1.m"), PLAIN);
		write(new File(maildir, "new/2.m"), MULTI);
		write(new File(f.dir, "users"), resource("users"));
		// @DIR@ in the config becomes the temporary folder, which is also where dovecot.log is
		// looked for on failure.
		write(new File(f.dir, "dovecot.conf"), resource("dovecot.conf").replaceAll("@DIR@", f.dir.getPath()));
		// the mail processes run as nobody
		new ProcessBuilder(new String[] {"chmod", "-R", "a+rwX", f.dir.getPath()}).start().waitFor();
		// -F keeps dovecot in the foreground, so process tracks it and destroy stops it.
		f.process = new ProcessBuilder(new String[] {bin, "-F", "-c", f.dir + "/dovecot.conf"}).inheritIO().start();
		// Polls both ports every 100 ms and gives up after 101 tries, about 10 seconds, or as soon
		// as the process has exited.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", DOVECOT_POP3).close();
				new Socket("127.0.0.1", DOVECOT_IMAP).close();
				return f;
			}
			catch (Exception e) {
				if (i == 100 || !f.process.isAlive()) {
					f.process.destroy();
					throw new IllegalStateException("dovecot did not start, see " + f.dir + "/dovecot.log");
				}
				Thread.sleep(100);
			}
		}
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
		// Removes the whole temporary folder, mail and config included.
		new ProcessBuilder(new String[] {"rm", "-rf", dir.getPath()}).start().waitFor();
	}

	private static String resource(String name) throws Exception {
		// ISO-8859-1 keeps each byte as one char.
		return new String(MailFixture.class.getResourceAsStream("/dovecot/" + name).readAllBytes(), "ISO-8859-1");
	}

	private static void write(File f, String s) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.getBytes("ISO-8859-1"));
		out.close();
	}
}
