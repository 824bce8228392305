/*
 * Renders terminal-specific pages from templates. getInstance picks a subclass from the terminal
 * type, and setters supply shared settings, pre-replace tags and default tags. printPage loads the
 * template through the TemplateLoader, falling back by language and by POP name, then applies
 * pre-replace tags and drops comment lines and lines in false conditional blocks. It then escapes
 * and converts the tag values and hands lines and tags to one TemplateWriter. Links from
 * getMessageDest keep ##subno## and %%rand%% as placeholders, which the writer's default tags fill
 * at output time.
 */
package jp.co.pellarex.xgate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.mail.HtmlHelper;
import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.TemplateLoader;
import jp.co.pellarex.util.TemplateWriter;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.terminal.BaseTerminal;
import jp.co.pellarex.xgate.astel.AstelWriter;
import jp.co.pellarex.xgate.imode.CHtmlWriter;
import jp.co.pellarex.xgate.imode.EZwebWriter;
import jp.co.pellarex.xgate.imode.WillcomWriter;
import jp.co.pellarex.xgate.mml.JskyWriter;
import jp.co.pellarex.xgate.wap.HdmlWriter;
import jp.co.pellarex.xgate.wap.WmlWriter;
import jp.co.pellarex.xgate.web.PdaWriter;
import jp.co.pellarex.xgate.web.WebWriter;

/**
 * 端末別ページ出力クラスの基底。<br>
 * テンプレート (テンプレートパス/言語/名前+拡張子) を読み込み、タグを置換して端末の文字セットで出力する。
 * <ul>
 * <li>置換前タグ (addPreReplaceTag) はテンプレートの読み込み時とタグの値で置換する。</li>
 * <li>既定タグ (addDefaultTag, ##subno##, %%palm%%, %%rand%%) は出力時に全行で置換する。</li>
 * <li>%%#ifdef 記号 / %%#ifndef / %%#else / %%#endif で記号による条件出力、%%-- はコメント行。</li>
 * </ul>
 */
public abstract class GateWriter {
	/** POP用テンプレート名の接尾辞 */
	private static final String POP = "_pop";

	/**
	 * The base class never assigns this field; subclasses set it through setBaseURL, and
	 * getIndexURL builds on it.
	 */
	protected String _baseURL;
	protected boolean _isAmp;
	boolean _deterscontext;
	/** %%servlet%% の元になるサーブレットのURI (XGateContext#init でセッションIDを付ける) */
	String _servlet;

	/**
	 * One TemplateWriter per instance; default tags and the latest %%rand%% stay registered on it
	 * across printPage calls.
	 */
	private TemplateWriter _writer = new TemplateWriter();
	/**
	 * Null until setTemplatePath runs. Every template read uses it, so printPage and both include
	 * methods need that call first.
	 */
	private TemplateLoader _loader;
	/**
	 * Applied to each template line at load time and to each tag value in printPage, in Hashtable
	 * order.
	 */
	private Hashtable _preTags = new Hashtable();
	private XGateResource _resource;
	private boolean _isAuthByDeviceID;
	private boolean _isShowAttachment;
	private boolean _isJavacat;
	private boolean _isTBS;
	private int _maxTextLength;
	private String _formMethod = "GET";

	public GateWriter() {
		// Registers ##subno## and %%palm%% with empty values before any setter runs.
		setSubscriberID("");
		setPalm(false);
	}

	/**
	 * 端末種別に合ったライターを生成する
	 */
	public static GateWriter getInstance(XGateContext ctx, XGateConfig conf) {
		// IMODE and XHTMLBASIC share CHtmlWriter, and JPHONE takes the amp setting under the jsky
		// sub-key with default false. Every unlisted type gets WebWriter.
		switch (ctx.getType()) {
		case BaseTerminal.HDML:
			return new HdmlWriter();
		case BaseTerminal.WML:
			return new EZwebWriter();
		case BaseTerminal.WML_NOKIA:
			return new WmlWriter(true);
		case BaseTerminal.IMODE:
		case BaseTerminal.XHTMLBASIC:
			return new CHtmlWriter();
		case BaseTerminal.JPHONE:
			return new JskyWriter(conf.getBoolean("amp", XGateConfig.JSKY, false));
		case BaseTerminal.ASTEL:
			return new AstelWriter();
		case BaseTerminal.PDA:
			return new PdaWriter();
		case BaseTerminal.WILLCOM:
			return new WillcomWriter();
		default:
			return new WebWriter();
		}
	}

	public abstract MediaVisitor getMediaVisitor(MessageUid uid, String subid);

	/** 画面の基準URL (%%baseurl%%) を設定する */
	public abstract void setBaseURL(String url);

	public String getBaseURL() {
		return _baseURL;
	}

	// ---- 設定 ----

	public void setResource(XGateResource resource) {
		_resource = resource;
	}

	public XGateResource getResource() {
		return _resource;
	}

	public void setTemplatePath(String path) {
		_loader = new TemplateLoader(path);
	}

	public void setIsAuthenticateByDeviceID(boolean b) {
		_isAuthByDeviceID = b;
	}

	public boolean isAuthenticateByDeviceID() {
		return _isAuthByDeviceID;
	}

	/** テンプレート読み込み時に置換するタグ */
	public void addPreReplaceTag(String tag, String value) {
		// Adding the same tag again replaces the earlier value; the value must not be null,
		// because Hashtable rejects null.
		_preTags.put(tag, value);
	}

	/** 出力時に全行で置換するタグ */
	public void addDefaultTag(String tag, String value) {
		_writer.addDefaultParameter(tag, value);
	}

	public void setSubscriberID(String id) {
		addDefaultTag("##subno##", id);
	}

	public void setPalm(boolean palm) {
		// true adds "&palm=yes", while false sets the tag to an empty string.
		addDefaultTag("%%palm%%", palm ? "&palm=yes" : "");
	}

	public void setAmp(boolean amp) {
		_isAmp = amp;
	}

	public String getHttpFormMethod() {
		return _formMethod;
	}

	public void setHttpFormMethod(String method) {
		_formMethod = method;
	}

	public void setWorkDirectory(String dir) {
		MediaVisitor.setWorkDirectory(dir);
	}

	public void setJavacatProperties(String path) {
		MediaVisitor.setJavacatProperties(path);
	}

	public void setEnableJavacatOption(boolean b) {
		_isJavacat = b;
	}

	public boolean isEnableJavacatOption() {
		return _isJavacat;
	}

	public void setIsCustomerTBS(boolean b) {
		_isTBS = b;
	}

	public boolean isCustomerTBS() {
		return _isTBS;
	}

	public void setIsShowAttachment(boolean b) {
		_isShowAttachment = b;
	}

	public boolean isShowAttachment() {
		return _isShowAttachment;
	}

	// ---- 端末別に上書きする ----

	public void setMaxTextLength(int len) {
		_maxTextLength = len;
	}

	public int getMaxTextLength() {
		return _maxTextLength;
	}

	/**
	 * These base versions do nothing with the value they are given.
	 */
	public void loadConvertType(String filename) {
	}

	public void setMaxConvertLength(long len) {
	}

	public void setMaxDownloadSize(long size) {
	}

	public void setMaxDownloadSizeMobile(long size) {
	}

	public void setAnchorURL(boolean b) {
	}

	public void setAnchorMailAddress(boolean b) {
	}

	public void setAnchorPhone(boolean b) {
	}

	public String escapeText(String text) {
		return HtmlHelper.escapeText(text);
	}

	public MessageVisitor getVisitor(MimeContent message, int page, boolean iscolor) {
		return new MessageDisplayVisitor(page, iscolor);
	}

	public MessageVisitor getVisitor(MimeContent message, MessageUid uid, int page, XGateContext terminal) {
		return new MessageDisplayVisitor(uid, page, terminal);
	}

	public String getFileExt() {
		return ".html";
	}

	public String getContentType() {
		return "text/html";
	}

	/** Content-Lengthを付けて出力するか */
	public boolean isSetContentLength() {
		return false;
	}

	public String getIndexURL() {
		// For example, base URL "/m/" gives "/m/index.html"; a subclass with a different
		// getFileExt changes the suffix.
		return getBaseURL() + "index" + getFileExt();
	}

	public String getBR() {
		return "<br>";
	}

	public String getAmp() {
		return "&";
	}

	/** 未読メールの件名に付ける記号 */
	public String getSubjectPrefix(boolean isUnseen) {
		return "";
	}

	public String getKeyCharacter(int num) {
		return "[" + num + "]";
	}

	public String getAnchor(String label, String task, String dest, int cnt, String text) {
		// The count becomes the access key text, so 3 gives accesskey="3".
		return getAnchor(label, task, dest, Integer.toString(cnt), text);
	}

	public String getAnchor(String label, String task, String dest, String mark, String text) {
		// The base version ignores label and task, and inserts mark, dest and text without
		// escaping.
		return "<a accesskey=\"" + mark + "\" href=\"" + dest + "\">" + text + "</a>";
	}

	public String getAttachPrevAnchor(XGateContext terminal, int page) {
		return "";
	}

	public String getAttachNextAnchor(XGateContext terminal, int page) {
		return "";
	}

	/** テンプレートから部品として取り込む部分 (&lt;body&gt;～&lt;/body&gt;) を返す */
	public String includeFile(String[] template) {
		StringBuffer sb = new StringBuffer();
		boolean in = false;
		// A null template gives "". The lines holding <body and </body are left out, and matching
		// ignores case. A </body line before any <body line ends the loop with nothing collected.
		for (int n = 0; template != null && n < template.length; n++) {
			if (Text.indexOfIgnoreCase(template[n], "<body") >= 0)
				in = true;
			else if (Text.indexOfIgnoreCase(template[n], "</body") >= 0)
				break;
			else if (in)
				sb.append(template[n]).append("\r\n");
		}
		return sb.toString();
	}

	// ---- リンク ----

	public String getMessageDest(String cmd) {
		return getMessageDest(cmd, null, -1);
	}

	public String getMessageDest(String cmd, MessageUid uid) {
		return getMessageDest(cmd, uid, -1);
	}

	public String getMessageDest(String cmd, MessageUid uid, int page) {
		String amp = getAmp();
		// For example, cmd "list" with no uid and page 2 gives
		// "%%servlet%%?cmd=list&page=2&subno=##subno##&rand_key=%%rand%%", using the separator
		// from getAmp.
		StringBuffer sb = new StringBuffer("%%servlet%%?cmd=").append(cmd);
		if (uid != null)
			sb.append(amp).append("uid=").append(uid.toEncodeString());
		// A page of -1 leaves the parameter out; 0 and above are written.
		if (page > -1)
			sb.append(amp).append("page=").append(page);
		return sb.append(amp).append("subno=##subno##").append(amp).append("rand_key=%%rand%%").toString();
	}

	public String getImageDest(String cmd, MessageUid uid, String filename) {
		// The base version ignores filename and returns the plain message link.
		return getMessageDest(cmd, uid);
	}

	/** PC画面のメールボックスボタン (部品 mailbox_button) */
	public String getMailboxButton(XGateContext ctx, XGate xgate) {
		// Only PC terminals get buttons; all others get an empty string.
		if (!ctx.isPC())
			return "";
		XGateConfig conf = xgate.conf();
		MailerContext mc = ctx.getMailerContext();
		// Without a mailer context, the %%trash_name%% and %%outbox_name%% values are null.
		String[][] tags = {
			{"%%inbox%%", escapeText(conf.getInboxDisplayName())},
			{"%%trash%%", escapeText(conf.getTrashDisplayName())},
			{"%%outbox%%", escapeText(conf.getOutboxDisplayName())},
			{"%%trash_name%%", mc == null ? null : escapeText(mc.getTrashName())},
			{"%%outbox_name%%", mc == null ? null : escapeText(mc.getOutboxName())}
		};
		return ctx.replaceStringFromTemplate(getTemplateName("mailbox_button", ctx.isUsePop()), tags);
	}

	// ---- テンプレート ----

	public static String getTemplateName(String name, boolean isPop) {
		return isPop ? getPopTemplatename(name) : name;
	}

	/** POP用テンプレート名 (無ければ通常のテンプレートを使う) */
	public static String getPopTemplatename(String name) {
		// For example, "inbox" becomes "inbox_pop".
		return name + POP;
	}

	public static String formatErrorCode(int code) {
		// For example, 404 gives " [404]", with a leading space.
		return " [" + code + "]";
	}

	/**
	 * テンプレートを読み込む。
	 * 言語別のものが無ければ英語、POP用のものが無ければ通常のものを読む。
	 */
	private String[] read(String name, Locale lc) throws IOException {
		try {
			return _loader.getTemplate(name + getFileExt(), lc);
		} catch (FileNotFoundException e) {
			// Trace for "inbox_pop" in French when neither file exists: retry in English, then
			// retry English with "inbox", then rethrow. A miss in Japanese or English never
			// retries another language. Each step either switches to English or shortens the name,
			// so the recursion ends.
			String lang = lc.getLanguage();
			if (!lang.equals("ja") && !lang.equals("en"))
				return read(name, Locale.ENGLISH);
			if (name.endsWith(POP))
				return read(name.substring(0, name.length() - POP.length()), lc);
			throw e;
		}
	}

	/** テンプレートを読み込み、置換前タグを置換する */
	private String[] load(String name, Locale lc) throws IOException {
		String[] lines = read(name, lc);
		String[] result = new String[lines.length];
		for (int n = 0; n < lines.length; n++)
			result[n] = preReplace(lines[n]);
		return result;
	}

	/** 置換前タグを置換する */
	private String preReplace(String line) {
		for (Enumeration e = _preTags.keys(); e.hasMoreElements();) {
			String tag = (String) e.nextElement();
			// Tags are replaced one after another on the updated line, so a value that contains a
			// tag enumerated later gets replaced too.
			line = Text.replaceString(line, new String[][] {{tag, (String) _preTags.get(tag)}});
		}
		return line;
	}

	/** 条件行・コメント行を処理して出力する行を返す */
	private static String[] filter(String[] lines, Object[] symbols) {
		// Null symbols means no symbols. contains uses equals, so names match case-sensitively.
		List syms = Arrays.asList(symbols == null ? new Object[0] : symbols);
		Vector out = new Vector();
		Stack stack = new Stack();
		for (int n = 0; n < lines.length; n++) {
			// Only the trimmed copy is tested; kept lines are output untrimmed.
			String s = lines[n].trim();
			// Comment lines are dropped wherever they appear, including outside conditional
			// blocks.
			if (s.startsWith("%%--") || s.startsWith("<#--"))
				continue;
			if (s.startsWith("%%#") || s.startsWith("<#")) {
				// The op follows the 3-character "%%#" prefix or the 2-character "<#" prefix.
				StringTokenizer st = new StringTokenizer(s.substring(s.charAt(0) == '<' ? 2 : 3));
				String op = st.hasMoreTokens() ? st.nextToken() : "";
				// Each if op pushes whether its symbol is listed, inverted for any op other than
				// ifdef. With symbols {"DEST2"}, "%%#ifdef DEST2" pushes true and "%%#ifndef
				// DEST2" pushes false. else replaces the top with its negation and endif pops;
				// either one on an empty stack is ignored.
				if (op.startsWith("if"))
					stack.push(Boolean.valueOf(syms.contains(st.hasMoreTokens() ? st.nextToken() : "") == op.equals("ifdef")));
				else if (op.equals("else") && !stack.empty())
					stack.push(Boolean.valueOf(!((Boolean) stack.pop()).booleanValue()));
				else if (op.equals("endif") && !stack.empty())
					stack.pop();
				// Directive lines, including ones with unknown ops, are never output.
				continue;
			}
			// A line is kept only when no open frame is false, so a nested block needs every
			// enclosing condition to be true. An if left open stays in force to the end.
			if (!stack.contains(Boolean.FALSE))
				out.addElement(lines[n]);
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	/**
	 * タグ表を置換用に整える (値がnullならタグを削除)。
	 * 値に自身のタグが含まれると置換が終わらないため、3番目の要素が"no"でない行では
	 * その先頭文字を文字参照にする。
	 */
	public String[][] escapeTags(String[][] tags) {
		if (tags == null)
			return null;
		// Rows are new two-element arrays: any third element is dropped and the caller's array is
		// left unchanged, which printPage relies on when it overwrites values.
		String[][] result = new String[tags.length][];
		for (int n = 0; n < tags.length; n++) {
			String tag = tags[n][0];
			String value = tags[n][1];
			// Zero-length tags and null values pass through unchanged.
			if (value != null && tag.length() > 0 && value.indexOf(tag) >= 0
					&& !(tags[n].length > 2 && "no".equals(tags[n][2])))
				value = Text.replaceString(value, new String[][] {{tag, "&#" + (int) tag.charAt(0) + ";" + tag.substring(1)}});
			result[n] = new String[] {tag, value};
		}
		return result;
	}

	public void printPage(HttpServletResponse res, String template, String[][] tags, Locale lc, Charset charset)
			throws IOException {
		printPage(res, template, tags, null, lc, charset);
	}

	/**
	 * テンプレートのタグを置換してページを出力する。
	 * タグ表に %%uid%% があれば、その値で ##uid## (本文中のリンク) も置換する。
	 */
	public void printPage(HttpServletResponse res, String template, String[][] tags, Object[] symbols,
			Locale lc, Charset charset) throws IOException {
		// Template lines are loaded with pre-replace tags applied and filtered by symbols before
		// the tag values are prepared.
		String[] lines = filter(load(template, lc), symbols);
		tags = escapeTags(tags);
		// 本文など値に含まれる置換前タグも置換し、出力文字セットで表示できる文字にする
		for (int n = 0; tags != null && n < tags.length; n++) {
			// Null values are skipped; for the others, pre-replace expansion runs before the
			// charset conversion.
			if (tags[n][1] != null)
				tags[n][1] = charset.toDisplayabletString(preReplace(tags[n][1]));
		}
		for (int n = 0; tags != null && n < tags.length; n++) {
			// Only the first %%uid%% row is copied. The ##uid## row is appended after all the
			// others and carries the already converted value.
			if (tags[n][0].equals("%%uid%%")) {
				Vector v = new Vector(Arrays.asList(tags));
				v.addElement(new String[] {"##uid##", tags[n][1]});
				tags = (String[][]) v.toArray(new String[0][]);
				break;
			}
		}
		// Takes the current time in milliseconds on every call.
		_writer.addDefaultParameter("%%rand%%", Long.toString(System.currentTimeMillis()));
		_writer.setContentType(getContentType());
		// The base version returns false and uses writePage; subclasses that return true go
		// through writeCellularPage.
		if (isSetContentLength())
			_writer.writeCellularPage(res, lines, tags, charset);
		else
			_writer.writePage(res, lines, tags, charset);
	}

	/** テンプレートの部品部分 (includeFile) を返す。読めなければ空文字列 */
	public String getIncludeString(String template, Locale lc) {
		try {
			// Pre-replace tags are applied here, but conditional and comment lines are not
			// filtered.
			return includeFile(load(template, lc));
		} catch (IOException e) {
			Logger.warn(e);
			return "";
		}
	}

	/** テンプレートの &lt;marker ～ &lt;/marker の間を返す。読めなければ空文字列 */
	public String geIincludeString(String template, String marker, Locale lc) {
		try {
			String[] lines = load(template, lc);
			StringBuffer sb = new StringBuffer();
			boolean in = false;
			for (int n = 0; n < lines.length; n++) {
				// The closing marker is tested first, so it stops collection even before any
				// opening line. For example, marker "form" returns the lines after the first
				// "<form" line up to the next "</form" line, with neither included.
				if (Text.indexOfIgnoreCase(lines[n], "</" + marker) >= 0)
					break;
				if (in)
					sb.append(lines[n]).append("\r\n");
				else if (Text.indexOfIgnoreCase(lines[n], "<" + marker) >= 0)
					in = true;
			}
			return sb.toString();
		} catch (IOException e) {
			Logger.warn(e);
			return "";
		}
	}

	// ---- エラー・お知らせ画面 (テンプレート error, information) ----

	private void showPage(HttpServletResponse res, String template, String msg, String dest, String dest2,
			Locale lc, Charset charset) throws IOException {
		String[][] tags = {{"%%msg%%", msg}, {"%%dest%%", dest}, {"%%dest2%%", dest2}};
		// DEST2 is defined only when dest2 is non-null, so a template can show the second link
		// inside %%#ifdef DEST2.
		printPage(res, template, tags, dest2 == null ? null : new Object[] {"DEST2"}, lc, charset);
	}

	public void showError(HttpServletResponse res, String msg, String dest, Locale lc, Charset charset)
			throws IOException {
		showPage(res, "error", msg, dest, null, lc, charset);
	}

	/** 戻り先はインデックスページ */
	public void showError(HttpServletResponse res, String msg, Locale lc, Charset charset) throws IOException {
		showError(res, msg, getIndexURL(), lc, charset);
	}

	public void showError(HttpServletResponse res, String msg, String dest, String dest2, Locale lc,
			Charset charset) throws IOException {
		showPage(res, "error", msg, dest, dest2, lc, charset);
	}

	/** 東京ガス向けエラー画面 (テンプレート error4) */
	public void showError4(HttpServletResponse res, String msg, String dest, Locale lc, Charset charset,
			XGateConfig conf) throws IOException {
		// error4 is used only when the customer check on conf is true; otherwise the plain error
		// template is used.
		showPage(res, conf.isCustomerTokyoGas() ? "error4" : "error", msg, dest, null, lc, charset);
	}

	public void showInformation(HttpServletResponse res, String msg, String dest, Locale lc, Charset charset)
			throws IOException {
		showPage(res, "information", msg, dest, null, lc, charset);
	}

	/** 東京ガス向けお知らせ画面 (テンプレート information4) */
	public void showInformation4(HttpServletResponse res, String msg, String dest, Locale lc, Charset charset)
			throws IOException {
		// Unlike showError4, this always uses information4 without checking the configuration.
		showPage(res, "information4", msg, dest, null, lc, charset);
	}

	public void showInformationID(HttpServletResponse res, String msgID, String destCmd, XGateContext ctx)
			throws IOException {
		showInformationID(res, null, msgID, destCmd, ctx);
	}

	public void showInformationID(HttpServletResponse res, MessageUid uid, String msgID, String destCmd,
			XGateContext ctx) throws IOException {
		// Needs setResource first. The message text is looked up by the terminal's language and
		// msgID, and the link carries uid only when one is given.
		showInformation(res, _resource.getString(ctx.getLanguage(), msgID),
			uid == null ? getMessageDest(destCmd) : getMessageDest(destCmd, uid), ctx.getLocale(), ctx.getOutputCharset());
	}
}
