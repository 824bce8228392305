/*
 * Reads a Java properties file of account-creation settings and exposes each setting through a
 * typed getter. init must run first: it empties the Properties table and loads the file, so every
 * getter reads only keys from the latest file, and before init the string getters return null.
 * String getters return raw values, numeric ones pass the value to Text.parseInt with a per-key
 * default, the server type becomes an XGateAccountFlag bit, and three getters turn values into
 * booleans, each by its own rule.
 */
package jp.co.pellarex.xgate.account;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import jp.co.pellarex.util.Text;

class ImportConfig {

    /**
     * Keys looked up in the loaded file; a key absent from the file makes the matching string
     * getter return null.
     */
    private static final String SERVER_TYPE = "mail";
    private static final String TEMP_PASSWORD = "temppassword";
    private static final String PASSWORD = "password";
    private static final String KEYCODE = "keycode";
    private static final String RECEIVER_HOST = "mailhost";
    private static final String RECEIVER_PORT = "mailport";
    private static final String SMTP_HOST = "smtphost";
    private static final String SMTP_PORT = "smtpport";
    private static final String FQDN = "fqdn";
    private static final String TRASH = "trash";
    private static final String CREATEUSER_CELLULAR = "cellular";
    private static final String CREATEUSER_LIST_NEW = "list";
    private static final String CREATEUSER_SEND_BCC = "bcc";
    private static final String NOTIFY_NEW_MESSAGE = "notify_new_message";
    private static final String CREATEUSER_RADIUS_ID = "radius_id";
    
    private static final String CREATEUSER_OTP_LENGTH = "otp_length";
    private static final String CREATEUSER_PERMIT_TERMINAL = "permit_terminal";

    private Properties _config = new Properties();

    public ImportConfig() {
    }

    /**
     * Clearing first means keys from a previously loaded file do not survive a reload. The
     * try-with-resources closes the stream even when load throws, and in that case _config may be
     * empty or hold only what was read before the failure.
     */
    public void init(String confPath) throws
            FileNotFoundException,
            IOException{
        _config.clear();
        try (FileInputStream in = new FileInputStream(confPath)) {
            _config.load(in);
        }
    }

    public int getMailServerType() {
        // 未設定・不明な値は汎用IMAP
        String value = _config.getProperty(SERVER_TYPE);
        // Values are compared exactly, and Properties.load strips leading but not trailing
        // whitespace, so a value of "1 " falls through to generic IMAP.
        if ("0".equals(value)) {
            return XGateAccountFlag.FLAG_GENERIC_IMAP;
        } else if ("1".equals(value)) {
            return XGateAccountFlag.FLAG_POP;
        } else if ("2".equals(value)) {
            return XGateAccountFlag.FLAG_APOP;
        } else if ("3".equals(value)) {
            return XGateAccountFlag.FLAG_COURIER_IMAP;
        } else if ("4".equals(value)) {
            return XGateAccountFlag.FLAG_MIRA_IMAP;
        }

        return XGateAccountFlag.FLAG_GENERIC_IMAP;
    }

    public String getTempPassword() {
        return _config.getProperty(TEMP_PASSWORD);
    }

    public String getPassword() {
        return _config.getProperty(PASSWORD);
    }

    public String getKeycode() {
        return _config.getProperty(KEYCODE);
    }
    
    public String getRadiusID() {
    	return _config.getProperty(CREATEUSER_RADIUS_ID);
    }

    public String getReceiverHost() {
        return _config.getProperty(RECEIVER_HOST);
    }

    public int getReceiverPort() {
    	String value = _config.getProperty(RECEIVER_PORT);
        // 143, the standard IMAP port, is the default handed to Text.parseInt, and it does not
        // change with getMailServerType, even for POP.
        return Text.parseInt(value, 143);
    }
    
    public int getOtpLength() {
    	String value = _config.getProperty(CREATEUSER_OTP_LENGTH);
    	return Text.parseInt(value, -1);
    }
    
    public int getPermitDevice() {
    	String value = _config.getProperty(CREATEUSER_PERMIT_TERMINAL);
    	// 4095 is 0xFFF, the twelve low bits set.
    	return Text.parseInt(value, 4095);
    }
    
    public int getDeviceType() {
    	String value = _config.getProperty(CREATEUSER_CELLULAR);
        return Text.parseInt(value, 0);
    }

    public String getSmtpHost() {
        return _config.getProperty(SMTP_HOST);
    }

    public int getSmtpPort() {
    	String value = _config.getProperty(SMTP_PORT);
        // 25 is the standard SMTP port.
        return Text.parseInt(value, 25);
    }

    public String getFqdn() {
        return _config.getProperty(FQDN);
    }

    public String getTrash() {
        return _config.getProperty(TRASH);
    }

    public boolean isShowListNewer() {
        String tmpListNew = _config.getProperty(CREATEUSER_LIST_NEW);
        // Any present value other than exactly "0" counts as on, so "no" or "false" return true;
        // only a missing key or "0" gives false. isSendBcc follows the same rule.
        return tmpListNew != null && !tmpListNew.equals("0");
    }

    public boolean isSendBcc() {
        String tmpSendBcc = _config.getProperty(CREATEUSER_SEND_BCC);
        return tmpSendBcc != null && !tmpSendBcc.equals("0");
    }

    public boolean isNotifyNewMessage() {
        String value = _config.getProperty(NOTIFY_NEW_MESSAGE);
        // Stricter than isShowListNewer and isSendBcc: only the exact string "1" is true, so "yes"
        // or "true" give false.
        return "1".equals(value);
    }
}
