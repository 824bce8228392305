/*
 * Keeps the application's settings as a table of lowercase keys mapped to trimmed string values,
 * loaded from a UTF-8 key=value file and shared through a servlet context attribute. Typed getters
 * read it with per-key defaults. Sub-keys "key.sub" hold per-terminal values, which get inherits
 * from the plain key but size does not. Setters change only memory until save rewrites the file
 * sorted by key. Stored passwords may carry an encryption prefix and are decrypted on read.
 */
package jp.co.pellarex.xgate;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.util.CipherHelper;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.terminal.BaseTerminal;
import jp.co.pellarex.util.terminal.TerminalParser;
import jp.co.pellarex.xgate.addressbook.PersonalAddressbookProperty;
import jp.co.pellarex.xgate.util.Language;

/**
 * xGate の設定 (WEB-INF/conf/xgate.conf).
 * 書式: UTF-8 で 1 行に「キー=値」、# で始まる行はコメント. キーは大文字小文字を区別しない.
 * 端末別などのサブキーは「キー.サブ」(例 auth_by_deviceid.imode). 真偽値は yes/no.
 */
public class XGateConfig {
	/**
	 * Terminal sub-key names; for example, JSKY gives the key amp.jsky.
	 */
	public static final String HDML = "hdml";
	public static final String WML = "wml";
	public static final String IMODE = "imode";
	public static final String JSKY = "jsky";

	/**
	 * login_type values compared by the *LoginStyle methods. With default 0, an unset login_type
	 * means LOGIN_SIGNON.
	 */
	public static final int LOGIN_SIGNON = 0;
	public static final int LOGIN_HOMEPAGE = 1;
	public static final int LOGIN_EASYLGOIN = 2;

	/**
	 * Key text passed to CipherHelper both when setLdapPassword encrypts and when pw decrypts, so
	 * the two must stay in step.
	 */
	private static final String KEY = "wapGate";

	/**
	 * Replaced as a whole by loadProperties; all other access reads or edits it in place.
	 */
	private Hashtable _table = new Hashtable();

	/** コンテキストの設定を返す (無ければ読み込んで登録する) */
	public static XGateConfig getInstanse(ServletContext ctx) {
		// The first call for a context loads the file and stores the object under "xgate_config".
		// Later calls return that same object, so setter changes are seen by every user of the
		// context.
		XGateConfig conf = (XGateConfig)ctx.getAttribute("xgate_config");
		if (conf == null) {
			conf = new XGateConfig();
			conf.loadProperties(XGateResourceManager.getInstance(ctx).getXGateConfPath());
			ctx.setAttribute("xgate_config", conf);
		}
		return conf;
	}

	/**
	 * Returns the same cached object as for the servlet's context.
	 */
	public static XGateConfig getInstanse(HttpServlet servlet) {
		return getInstanse(servlet.getServletContext());
	}

	public void loadProperties(String path) {
		Hashtable t = new Hashtable();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// n > 0 skips lines with no '=' and lines that start with '='. Only the first
					// '=' splits, so "a=b=c" maps a to "b=c".
					int n = line.indexOf('=');
					// Comments are detected on the trimmed line. Keys are lowercased and both
					// sides trimmed, so " Debug = yes " stores debug mapped to yes.
					if (n > 0 && !line.trim().startsWith("#"))
						t.put(line.substring(0, n).trim().toLowerCase(), line.substring(n + 1).trim());
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Read errors are logged, not thrown.
			Logger.error(e);
		}
		// The table is replaced even after an error, so a missing file leaves it empty and the
		// typed getters fall back to their defaults.
		_table = t;
	}

	public synchronized void save(ServletContext ctx) throws IOException {
		// Writes to the same path that getInstanse loads from.
		Writer out = new OutputStreamWriter(new FileOutputStream(XGateResourceManager.getInstance(ctx).getXGateConfPath()), "UTF-8");
		try {
			out.write("# xGate configuration\n");
			// TreeMap sorts the keys, and comment lines from the original file are not written
			// back.
			for (Iterator it = new TreeMap(_table).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry)it.next();
				out.write(e.getKey() + "=" + e.getValue() + "\n");
			}
		} finally {
			out.close();
		}
	}

	// ---- キーによる参照 ----

	private static String name(String key, String sub) {
		// For example, ("Page_Size", "PC") gives "page_size.pc"; a null sub gives the plain key.
		return (sub == null ? key : key + "." + sub).toLowerCase();
	}

	private static String sub(Object t) {
		return t == null ? null : t.toString();
	}

	/** 値 (無ければ null) */
	public String get(String key) {
		return (String)_table.get(name(key, null));
	}

	public String get(String key, String sub) {
		return get(key, sub, true);
	}

	/** サブキーの値. inherit なら無いときキー本体の値 */
	public String get(String key, String sub, boolean inherit) {
		String v = (String)_table.get(name(key, sub));
		// For example, get("ssl", "pc") reads ssl.pc and falls back to ssl when that key is
		// absent.
		return v == null && inherit ? get(key) : v;
	}

	/** 値 (無ければ "") */
	public String getString(String key) {
		String v = get(key);
		return v == null ? "" : v;
	}

	public boolean getBoolean(String key, boolean def) {
		return getBoolean(key, null, def);
	}

	public boolean getBoolean(String key, String sub, boolean def) {
		String v = get(key, sub);
		// Falls back to def whenever Text.isEmpty holds for the value.
		if (Text.isEmpty(v))
			return def;
		v = v.toLowerCase();
		// Any other non-empty value is false, with case ignored: "Yes" and "ON" are true, while
		// "y" is false.
		return v.equals("yes") || v.equals("true") || v.equals("on") || v.equals("1");
	}

	public int getInteger(String key, int def) {
		return Text.parseInt(get(key), def);
	}

	public int getInteger(String key, String sub, int def) {
		return Text.parseInt(get(key, sub), def);
	}

	public void put(String key, String value) {
		put(key, null, value);
	}

	public void put(String key, String sub, String value) {
		// A null value deletes the key; other values are trimmed before storing.
		if (value == null)
			_table.remove(name(key, sub));
		else
			_table.put(name(key, sub), value.trim());
	}

	public void remove(String key) {
		_table.remove(name(key, null));
	}

	private String str(String key, String def) {
		String v = get(key);
		// getString replaces only a missing value, whereas here the Text.isEmpty test decides.
		return Text.isEmpty(v) ? def : v;
	}

	private void set(String key, Object t, int n) {
		// Stores n as decimal text under key.sub.
		put(key, sub(t), String.valueOf(n));
	}

	private void set(String key, boolean b) {
		put(key, b ? "yes" : "no");
	}

	/** 端末別の値 (0 以下・未設定なら def) */
	private int size(String key, Object t, int def) {
		// The sub-key is read without inheritance, and any value not above 0 means def. If a
		// terminal's page_size sub-key is 0 or unset and page_size is 300,
		// getMaxMessagePageSize(t) gives 300 through its default.
		int n = Text.parseInt(get(key, sub(t), false), 0);
		return n > 0 ? n : def;
	}

	private InetHost host(String key, int port) {
		InetHost h = new InetHost(getString(key));
		// A port of 0 or below is replaced by the default: 143 for mail_server and 25 for
		// smtp_server.
		if (h.getPort() <= 0)
			h.setPort(port);
		return h;
	}

	/** 暗号化された値 ({pbedes3}…) を復号する. 平文はそのまま */
	private String pw(String key) {
		String v = get(key);
		try {
			return v == null ? null : CipherHelper.decryptWithPrefix(KEY, v);
		} catch (GeneralSecurityException e) {
			// A value that fails to decrypt is returned as stored.
			return v;
		}
	}

	// ---- 端末 ----

	public static String getTerminalString(XGateContext xgContext) {
		return xgContext.getTypename();
	}

	public static String getSubNameFromTerminal(TerminalParser t) {
		// A null terminal gives a null sub, so lookups use the plain key.
		return t == null ? null : BaseTerminal.getTypeString(t.getType());
	}

	// ---- 基本 ----

	public String getApplicationName() { return str("product_name", "xGate"); }
	public void setApplicationName(String s) { put("product_name", s); }
	public String getDefaultLocale() { return str("defaultlocale", "2"); }
	public void setDefaultLocale(String s) { put("defaultlocale", s); }

	public Locale getDefaultLanguage() {
		try {
			// Any exception while parsing or converting the locale number falls back to Japanese.
			return Language.getInstance(getInteger("defaultlocale", 2)).toLocale();
		} catch (Exception e) {
			return Locale.JAPANESE;
		}
	}

	public String getVirtualHost() { return getString("virtual_host"); }
	public void setVirtualHost(String s) { put("virtual_host", s); }
	public String getRealHost() { return getString("real_host"); }
	public void setRealHost(String s) { put("real_host", s); }
	public String getDefaultServerType() { return str("server_type", "imap"); }
	public void setDefaultServerType(String s) { put("server_type", s); }
	public InetHost getDefaultMailServer() { return host("mail_server", 143); }
	public void setDefaultMailServer(InetHost h) { put("mail_server", h.toString()); }
	public InetHost getDefaultSmtpServer() { return host("smtp_server", 25); }
	public void setDefaultSmtpServer(InetHost h) { put("smtp_server", h.toString()); }
	public String getFqdn() { return getString("fqdn"); }
	public void setFqdn(String s) { put("fqdn", s); }
	/**
	 * Both methods compare imap_type ignoring case; an unset key matches neither.
	 */
	public boolean isCourierImap() { return "courier".equalsIgnoreCase(get("imap_type")); }
	public boolean isMirapointImap() { return "mirapoint".equalsIgnoreCase(get("imap_type")); }
	public boolean isDebug() { return getBoolean("debug", false); }
	public void setIsDebug(boolean b) { set("debug", b); }
	public boolean isExpunge() { return getBoolean("expunge", false); }
	public boolean isCustomerTBS() { return "tbs".equalsIgnoreCase(get("customer")); }
	public boolean isCustomerTokyoGas() { return "tokyogas".equalsIgnoreCase(get("customer")); }
	/**
	 * A max_session of 0 or below, or an unset one, means 10000.
	 */
	public int getMaxActiveSessionCount() { return size("max_session", null, 10000); }

	// ---- メールボックス ----

	public String getInboxDisplayName() { return str("inbox_name", "inbox"); }
	public void setInboxDisplayName(String s) { put("inbox_name", s); }
	public String getTrashDisplayName() { return str("trash_name", "Trash"); }
	public void setTrashDisplayName(String s) { put("trash_name", s); }
	public String getTrashMailboxName() { return str("trash_mailbox", "Trash"); }
	public void setTrashMailboxName(String s) { put("trash_mailbox", s); }
	public String getOutboxDisplayName() { return str("outbox_name", "Outbox"); }
	public void setOutboxDisplayName(String s) { put("outbox_name", s); }
	public String getOutboxMailboxName() { return str("outbox_mailbox", "Outbox"); }
	public void setOutboxMailboxName(String s) { put("outbox_mailbox", s); }
	public String getSpamMailboxName() { return str("spam_mailbox", "spam"); }
	public void setSpamMailboxName(String s) { put("spam_mailbox", s); }
	/**
	 * Defaults to the spam mailbox name, which itself defaults to "spam".
	 */
	public String getSpamDisplayName() { return str("spam_name", getSpamMailboxName()); }
	public boolean isUseSpamFilter() { return getBoolean("spam_filter", false); }
	public void setIsUseSpamFilter(boolean b) { set("spam_filter", b); }
	/** SpamAssassin の X-Spam-Flag を使うか (名前に反して参照) */
	public boolean setIsUseSpamAssassinFilter() { return getBoolean("spamassassin", false); }

	// ---- サイズ・時間 ----

	public boolean isShowAttachment() { return getBoolean("show_attachment", true); }
	public void setIsShowAttachment(Boolean b) { set("show_attachment", b.booleanValue()); }
	public int getMaxMessagePageSize() { return size("page_size", null, 500); }
	public int getMaxMessagePageSize(TerminalType t) { return size("page_size", t, getMaxMessagePageSize()); }
	public void setMaxMessagePageSize(int n) { set("page_size", null, n); }
	public void setMaxMessagePageSize(TerminalType t, int n) { set("page_size", t, n); }
	public int getMaxSendMessageSize() { return size("send_size", null, 800); }
	/**
	 * PC terminals default to 10000; others default to the send_size base value, which is itself
	 * 800 by default.
	 */
	public int getMaxSendMessageSize(TerminalType t) { return size("send_size", t, TerminalType.PC.equals(t) ? 10000 : getMaxSendMessageSize()); }
	public void setMaxSendMessageSize(int n) { set("send_size", null, n); }
	public void setMaxSendMessageSize(TerminalType t, int n) { set("send_size", t, n); }
	public int getSessionTimeoutMin() { return size("session_timeout", null, 5); }
	/**
	 * PC terminals default to 20 minutes; others default to session_timeout, which is itself 5.
	 */
	public int getSessionTimeoutMin(TerminalType t) { return size("session_timeout", t, TerminalType.PC.equals(t) ? 20 : getSessionTimeoutMin()); }
	public void setSessionTimeoutMin(int n) { set("session_timeout", null, n); }
	public void setSessionTimeoutMin(TerminalType t, int n) { set("session_timeout", t, n); }
	/** KB */
	public int getMaxDownloadFileSize() { return getInteger("download_size", 2000); }
	public void setMaxDownloadFileSize(Integer n) { put("download_size", n.toString()); }
	public int getMaxUploadFileSize() { return getInteger("upload_size", 2000); }
	/**
	 * The numeric terminal type becomes the sub-key through BaseTerminal.getTypeString.
	 */
	public int getMaxUploadFileSize(int type) { return size("upload_size", BaseTerminal.getTypeString(type), getMaxUploadFileSize()); }
	public void setMaxUploadFileSize(Integer n) { put("upload_size", n.toString()); }
	/** 0 は無制限 */
	public int getMaxUploadTotalSize(int type) { return getInteger("upload_total_size", BaseTerminal.getTypeString(type), 0); }
	/**
	 * Unlike size, getInteger with a sub inherits the plain key and keeps 0 as a real value.
	 */
	public int getMaxUploadNumberOfFiles(int type) { return getInteger("upload_files", BaseTerminal.getTypeString(type), 0); }
	public int getMaxForwardMessageSize() { return getInteger("forward_mailsize", 500); }
	public void setMaxForwardMessageSize(Integer n) { put("forward_mailsize", n.toString()); }
	public int getPopMaxLines() { return getInteger("pop_max_lines", 5000); }
	public void setPopMaxLines(Integer n) { put("pop_max_lines", n.toString()); }
	public int getMaxAlias() { return getInteger("max_alias", 3); }
	public void setMaxAlias(int n) { set("max_alias", null, n); }
	public int getMaxFilter() { return getInteger("max_filter", 3); }
	public void setMaxFilter(int n) { set("max_filter", null, n); }
	/**
	 * The per-terminal ssl setting inherits the plain ssl key when its own key is absent.
	 */
	public boolean isUseSSL(TerminalType t) { return getBoolean("ssl", sub(t), false); }
	public void setIsUseSSL(TerminalType t, boolean b) { put("ssl", sub(t), b ? "yes" : "no"); }

	// ---- ログイン ----

	public int getLoginFaultLimit() { return getInteger("login_fault_limit", 0); }
	/** 分 (0 は自動解除しない) */
	public int getLoginUnlockTime() { return getInteger("login_unlock_time", 0); }
	public String getAccontLockSubject() { return getString("lock_subject"); }
	public boolean isKeycodeLessMode() { return getBoolean("keycodeless", false); }
	public void setKeycodeLessMode(boolean b) { set("keycodeless", b); }
	public boolean isApproveDes3Encryption() { return getBoolean("approve_des3", false); }
	public void setIsApproveDes3Encryption(Boolean b) { set("approve_des3", b.booleanValue()); }
	public boolean isArrowAccessNoDeviceID() { return getBoolean("allow_no_deviceid", false); }
	public void setArrowAccessNoDeviceID(boolean b) { set("allow_no_deviceid", b); }
	/**
	 * Each login style compares login_type with one LOGIN_ constant, so exactly one of the three
	 * is true for values 0 to 2 and none for other values.
	 */
	public boolean isSignonLoginStyle() { return getInteger("login_type", 0) == LOGIN_SIGNON; }
	public boolean isHomePageLoginStyle() { return getInteger("login_type", 0) == LOGIN_HOMEPAGE; }
	public boolean isEasyLoginStyle() { return getInteger("login_type", 0) == LOGIN_EASYLGOIN; }
	public void setLoginType(int n) { set("login_type", null, n); }
	public int getSignOnType() { return getInteger("signon_type", 0); }
	public boolean isShowPotal() { return getBoolean("show_portal", false); }
	/** GateAdmin でアカウントを電話番号で特定するか (login_index=1) */
	public boolean isLoginByTelphone() { return getInteger("login_index", 0) == 1; }

	/** 管理画面のパスワード. {sha1}16進 または平文 */
	public void setSystemPassword(String s) { put("system_password", "{sha1}" + sha1(s)); }

	public boolean testSystemPassword(String s) {
		String v = get("system_password");
		if (v == null || v.length() == 0 || s == null)
			return false;
		// An empty stored password or a null input never matches. A {sha1} value is compared with
		// the hash of s; any other value is compared as plain text.
		return v.startsWith("{sha1}") ? v.equals("{sha1}" + sha1(s)) : v.equals(s);
	}

	private static String sha1(String s) {
		try {
			byte[] b = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int n = 0; n < b.length; n++)
				sb.append(Integer.toHexString((b[n] & 0xff) | 0x100).substring(1));
			return sb.toString();
		} catch (Exception e) {
			// Any digest or encoding error becomes an unchecked exception.
			throw new RuntimeException(e.toString());
		}
	}

	// ---- システムメール ----

	public String getSignonSmtp() { return str("signon_smtp", getDefaultSmtpServer().getHostName()); }
	public void setSignonSmtpServer(String s) { put("signon_smtp", s); }
	public int getSignonSmtpPort() { return getInteger("signon_smtp_port", 25); }
	public void setSignonSmtpPort(int n) { set("signon_smtp_port", null, n); }
	public String getSignonFqdn() { return getString("signon_fqdn"); }
	public void setSignonFqdn(String s) { put("signon_fqdn", s); }
	public String getSignonFrom() { return getString("signon_from"); }
	public void setSignonFrom(String s) { put("signon_from", s); }
	public String getSignonSubject() { return getString("signon_subject"); }
	public void setSignonSubject(String s) { put("signon_subject", s); }
	public boolean isUseSmtpauthGateadmin() { return getBoolean("smtpauth_gateadmin", false); }
	public String getSmtpauthUserid() { return getString("smtpauth_userid"); }
	/**
	 * An empty or unset password returns "" without attempting decryption.
	 */
	public String getSmtpauthPassword() { return Text.isEmpty(get("smtpauth_password")) ? "" : pw("smtpauth_password"); }
	public int getNotificationIntervalMin() { return getInteger("notice_interval", 20); }
	public void setNotificationIntervalMin(int n) { set("notice_interval", null, n); }
	public void setNotificationIntervalMin(Integer n) { put("notice_interval", n.toString()); }

	// ---- LDAP ----

	public String getLdapURL() { return get("accountfile_ldap"); }
	public String getLdapManager() { return get("ldapmanager"); }
	public String getLdapPassword() { return pw("ldappassword"); }

	public void setLdapPassword(String s) throws GeneralSecurityException {
		// Stored with the PBEDES3 prefix under KEY, which pw reverses on read.
		put("ldappassword", CipherHelper.encryptWithPrefix(KEY, s, CipherHelper.PBEDES3));
	}

	public int getPublicAddressbookSearchLimit() { return getInteger("ldap_search_limit", 35); }
	/** ミリ秒 */
	public int getPublicAddressbookSearchTimer() { return getInteger("ldap_search_timer", 10000); }
	public String getPublicAddressBookSearchSortAttr() { return get("ldap_search_sort_attr"); }

	public PersonalAddressbookProperty getPersonalAddressbookProperty() throws PropertyNotFoundException {
		// A new property object is built on each call.
		return new PersonalAddressbookProperty(this);
	}
}
