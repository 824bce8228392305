/*
 * Holds a mail template loaded from a Shift_JIS file and sends it over SMTP, replacing placeholder
 * tags with the sender, subject, recipient, date and mail count. The SMTP host, port and FQDN are
 * set separately before sending. send reports failure by returning false rather than throwing.
 */
package jp.co.pellarex.xgate.notice;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.mime.HeaderTextEncoder;
import jp.co.pellarex.net.Smtp;
import jp.co.pellarex.util.Text;

public class ShortMail {

    private String _mail = null;
    private String _host = null;
    private String _fqdn = null; 
    private int _port = 25;
    private String _userid = null;
    private String _password = null;

    // SMTP認証用
    public void setSmtpauth(String id, String password) {
        _userid = id;
        _password = password;
    }

    public ShortMail(String mailfile) {
        setMailFile(mailfile);
    }

    /**
     * A blank name leaves the current template unchanged.
     */
    public void setMailFile(String mailfile) {
        if (mailfile!=null && mailfile.trim().length()>0) {
            load(mailfile);
        }
    }


    /**
     * Each line is rewritten with println, so the stored template uses the platform line
     * separator.
     */
    private boolean load(String mailfile) {

        // 送信メールロード
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(mailfile), "SJIS"));
            StringWriter message = new StringWriter();
            PrintWriter writer = new PrintWriter(message);
            String line;
            while ((line = in.readLine())!=null) {
                writer.println(line);
            }
            writer.flush();

            // 通知メール本文
            _mail = message.toString();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally{
            try{in.close();} catch(Exception ex){}
        }
    }

    /**
     * Only non-blank or positive values overwrite, so earlier settings persist; the port stays 25
     * until a positive one is given.
     */
    public void setSmtpHost(String host, int port, String fqdn) {
        if (host != null && host.trim().length()>0) {
            _host = host;
        }
        if (port > 0) {
            _port = port;
        }
        if (fqdn != null && fqdn.trim().length()>0) {
            _fqdn = fqdn;
        }
    }

    /**
     * Returns false if the template, host, from or to is empty, or if any SMTP step throws.
     */
    public boolean send(String subject, String from, String to, int mail) {

        if (_mail == null || _mail.length() == 0) {
            return false;
        }

        if (_host == null || _host.length() == 0) {
            return false;
        }

        if (from == null || from.trim().length() == 0) {
            return false;
        }

        if (to == null || to.trim().length() == 0) {
            return false;
        }

        // Subjectエンコード
        if (subject != null && subject.trim().length()>0) {
            HeaderTextEncoder encoder = new HeaderTextEncoder();
            // The subject is encoded as an ISO-2022-JP header before substitution, so %%subject%%
            // receives header-safe text.
            subject = encoder.simpleEncode(subject, Charset.ISO_2022_JP);
        }
        else {
            subject = "";
        }

        // メールテキストの作成
        String[][] tags = new String[][]{
            new String[]{"%%from%%", from},
            new String[]{"%%subject%%", subject},
            new String[]{"%%to%%", to},
            new String[]{"%%date%%", MimeHeader.getDate()},
            new String[]{"%%mail%%", Integer.toString(mail)}
        };

        // Replaces every tag; with mail 3, "%%mail%%" becomes "3".
        String text = Text.replaceString(_mail, tags);
        String[] receipts = new String[]{to};

        // GateのSmtpクラスを作成
        Smtp smtp = new Smtp();

        try {
            smtp.setHostname(_host);
            smtp.setPort(_port);
            if (_fqdn != null && _fqdn.length()>0) {
                smtp.setFqdn(_fqdn);
            }
            smtp.setFrom(from);
            smtp.setReceipts(receipts);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            // The finished text is converted to JIS bytes before it is sent.
            smtp.setMessage(new ByteArrayInputStream(Smtp.simpleConvert(text, "JIS")));
            smtp.connect();
            smtp.sendMessage();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Close is attempted on every path, and any error from it is ignored.
            try{smtp.close();} catch(Exception ex){}
        }

        return true;
    }
}
