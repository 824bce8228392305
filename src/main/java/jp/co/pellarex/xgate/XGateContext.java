/*
 * Holds the per-session state of a gateway user: the account, the mail-server interface, the
 * address book, the page writer and temporary files, plus the device check and the page and error
 * output helpers. bindSession stores the instance both as a session attribute, which getInstance
 * reads back, and in a static map keyed by session ID. When the container reports the session
 * destroyed, sessionDestroyed takes the instance out of that map and calls invalidate to release
 * the mailer context and delete temporary files. Most output methods delegate to the GateWriter
 * given to setWriter, passing the terminal's locale and output charset, so setWriter must be
 * called before any of them or init.
 */
package jp.co.pellarex.xgate;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.terminal.BaseTerminal;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.cmd.XGateCommand;
import jp.co.pellarex.xgate.core.AccountNotFoundException;
import jp.co.pellarex.xgate.core.TemporaryFileManager;
import jp.co.pellarex.xgate.core.XGateContextNotFoundException;
import jp.co.pellarex.xgate.util.Language;

import org.apache.oro.text.perl.Perl5Util;

/**
 * 基幹システムと、今回作成しているXGateをつなぐためのクラス
 *
 */
public class XGateContext extends BaseTerminal implements HttpSessionListener {

    /**
     * Only setAccount assigns this, and it rejects null; getAccount throws while it is unset,
     * while getLanguage, getSubID and isUsePop fall back to defaults instead.
     */
    private GateAccount _account = null;

    private MailerContext _context = null;

    private AddressBook _addressBook = null;

    /**
     * Nearly every output, resource and form-method call goes through this writer, so it must be
     * set before them; invalidate clears it.
     */
    private GateWriter _writer;

    /**
     * False after the no-argument constructor and true after the terminal constructor, until
     * setIsShowHeaderInMessageView changes it.
     */
    private boolean _isShowHeaderInMessageView; // ヘッダ情報表示フラグ

    /**
     * Shared by all instances, this maps a session ID to the context bound by bindSession, so
     * sessionDestroyed can find it from the event alone; every access synchronizes on the map.
     */
    private static HashMap contextMap = new HashMap();

    /**
     * Created together with the context; invalidate deletes all files it tracks.
     */
    private TemporaryFileManager _temporaryFileManager = new TemporaryFileManager();

    /** XGateContextをセットするセッション属性名 */
    private static final String ATTR_NAME = "xgate.xgateContext";

    /** DeviceIDチェックOK */
    public static final int CHECK_OK = 0;
    /** DeviceIDが一致しない */
    public static final int CHECK_FAIL_NO_MATCH = 1;
    /** DeviceIDが送信されない */
    public static final int CHECK_FAIL_EMPTY_ID = 2;

    public XGateContext() {
        super();
    }

    public XGateContext(BaseTerminal terminal) {
        super(terminal);
        _isShowHeaderInMessageView = true;
    }

    /**
     * セッション中のXGateContextを返す.
     * @param session セッション
     * @return このセッションに紐付いたXGateContext インスタンス
     * @throws XGateContextNotFoundException XGateContextインスタンスが生成されていないことを示す例外
     */
    public static XGateContext getInstance(HttpSession session)
            throws XGateContextNotFoundException {

        // Only bindSession stores this attribute, so a session that was never bound yields null
        // and the exception below.
        XGateContext term = (XGateContext) session.getAttribute(ATTR_NAME);

        if (term == null) {
            throw new XGateContextNotFoundException();
        }

        return term;
    }

    /**
     * セッション中のXGateContextを返す.
     * @param req セッション
     * @return このセッションに紐付いたXGateContext インスタンス
     * @throws XGateContextNotFoundException XGateContextインスタンスが生成されていないことを示す例外
     */
    public static XGateContext getInstance(HttpServletRequest req)
            throws XGateContextNotFoundException {
        // getSession() creates a session when the request has none; such a new session is unbound,
        // so this call then throws XGateContextNotFoundException.
        return getInstance(req.getSession());
    }

    /**
     * セッションと生成されたインスタンスの関連を解除する.
     */
    public void invalidate() {
        _account = null;
        // The mailer context is invalidated before being dropped so that it can release its own
        // resources; a context that was never set is skipped.
        if (_context != null) {
            _context.invalidate();
            _context = null;
        }
        _addressBook = null;
        // From here on the writer is null, so the output methods and isAuthenticateByDeviceID can
        // no longer be used on this instance.
        _writer = null;

        // 一時ファイルの削除
        _temporaryFileManager.removeAllFiles();
    }

    /**
     * 言語や参照レベルなどのアカウント情報をセットする.
     * @param account アカウント情報
     * @exception NullPointerException パラメータ account が null の場合
     */
    public void setAccount(GateAccount account) throws NullPointerException {
        if (account == null) {
            throw new NullPointerException("account is Null.");
        }
        _account = account;
    }

    /**
     * 言語や参照レベルなどのアカウント情報を返す.
     * @return アカウント情報
     * @throws AccountNotFoundException GateAccountインスタンスが生成されていないことを示す例外
     */
    public GateAccount getAccount() throws AccountNotFoundException {
        if (_account == null) {
            throw new AccountNotFoundException();
        }
        return _account;
    }

    public Language getLanguage() {
        // Without an account the system language is used, so resource messages can still be
        // resolved before login.
        if (_account == null) {
            return Language.System;
        }
        return _account.getLanguage();
    }

    public String getSubID() {
        if(_account!=null){
            return _account.getSubID();
        }else{
            // Returns an empty string rather than null when no account is set.
            return "";
        }
    }
    
    public boolean isUsePop() {
        if(_account!=null){
            return _account.isUsePop();
        }else{
            return false;
        }
    }

    /**
     * メールサーバへアクセスするインターフェースをセットする.
     * @param context インターフェース
     * @exception NullPointerException パラメータ context が null の場合
     */
    public void setContext(MailerContext context)
            throws NullPointerException {
        if (context == null) {
            throw new NullPointerException();
        }
        _context = context;
    }

    /**
     * メールサーバへアクセスするインターフェースを返す.
     * @return インターフェース
     */
    public MailerContext getMailerContext() {
        return _context;
    }

    /*
     * NTTドコモi-modeブラウザ端末を検出するための Perl 5.x形式の正規表現.
     */
    static final Object[] defaultImodeMatchTable = new Object[] {
            //0xx5
            "/DoCoMo.*50[3-9]/", //503i, etc
            "/DoCoMo.*[1-9][0-9][0-9][0-9]/", //601i, etc
            //0xx9
            "/DoCoMo.*21[1-9]/", //211i
            "/DoCoMo\\/2\\.0/", //2.0
    };
    /**
     * Static and shared by every context; setImodeMatchTable replaces it as a whole and restores
     * the defaults when it finds no file or no usable line.
     */
    static Object[] imodeMatchTable = defaultImodeMatchTable;

    /**
     * Reads one pattern per line in the form label:pattern and keeps the trimmed text after the
     * first colon, so a line 'x : /abc/' yields '/abc/'. Blank lines, lines starting with # and
     * lines without a colon are skipped. Each pattern must use Perl5Util match syntax with
     * delimiters, because checkAccess passes it to Perl5Util.match.
     */
    public static void setImodeMatchTable(String path) throws IOException {
        BufferedReader in = null;
        try {
            in  = new BufferedReader(new FileReader(path));
        } catch (FileNotFoundException e) {
            // A missing file is not an error; the built-in table is used instead.
            imodeMatchTable = defaultImodeMatchTable;
            return;
        }

        ArrayList array = new ArrayList();
        String line;
        try {
            while((line = in.readLine())!=null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    // 無視
                } else {
                    int pos = line.indexOf(':');
                    if (pos == -1) {
                        // 無視
                    } else {
                        // Only the first colon splits the line, so any colons inside the pattern
                        // are kept.
                        line = line.substring(pos +1).trim();
                        array.add(line);
                    }
                }
            }
        } finally {
            // The reader is closed even when reading fails; an IOException then propagates, and
            // the current table stays unchanged because it is only assigned after the loop.
            in.close();
        }
        if (array.size() == 0) {
            imodeMatchTable = defaultImodeMatchTable;
        } else {
            // toArray gives an Object[] like the default table; checkAccess casts each entry back
            // to String.
            imodeMatchTable = array.toArray();
        }
    }

    public boolean isAuthenticateByDeviceID() {
        // The setting lives in the writer, not in this context, so the writer must already be set.
        return getWriter().isAuthenticateByDeviceID();
    }

    /**
     * DeviceIDによるアクセス拒否
     * 「DeviceIDが一致しない」または「DeviceIDが送信されない」場合、アクセスを拒否
     *
     * @param req リクエスト
     * @return 結果
     */
    public int checkAccess(HttpServletRequest req) {
        // With device-ID authentication off, every terminal passes.
        if (!isAuthenticateByDeviceID()) {
            return CHECK_OK; // DeviceIDによる認証を使用しない場合、無条件でOK
        }

        // For i-mode terminals the User-Agent header is tested against each pattern in table
        // order, and the first match decides; if no pattern matches, the result is
        // CHECK_FAIL_EMPTY_ID.
        if (isImode()) {
            Perl5Util reg = new Perl5Util();
            String agent = req.getHeader("user-agent");
            for (int n = 0; n < imodeMatchTable.length; n++) {
                if (reg.match((String) imodeMatchTable[n], agent)) {
                    // i-mode携帯と判定された場合
                    String subid = getSubID(req, false);
                    String sn = getDeviceID();
                    // An empty device ID gives CHECK_FAIL_NO_MATCH, the same code as a mismatch.
                    if (Text.isEmpty(sn)) {
                        // 携帯側でDeviceIDの送信を許可していない。
                        return CHECK_FAIL_NO_MATCH;
                    }
                    if (sn.equals(subid)) {
                        return CHECK_OK;
                    }
                    // DeviceIDが一致しない。
                    return CHECK_FAIL_NO_MATCH;
                }
            }
            // i-mode端末ではないので、許可しない。
            return CHECK_FAIL_EMPTY_ID;
        } else if (isJphone() || isWML() || isHDML() || isWILLCOM()) {
            // J-PHONE、WML、HDML、WILLCOM端末の場合
            String subid = getSubID(req, false);
            // These carrier types get the same device-ID comparison, without any User-Agent
            // pattern test.
            String sn = getDeviceID();
            if (Text.isEmpty(sn)) {
                // 携帯側でDeviceIDの送信を許可していない。
                return CHECK_FAIL_NO_MATCH;
            }
            if (sn.equals(subid)) {
                return CHECK_OK;
            }
            // DeviceIDが一致しない。
            return CHECK_FAIL_NO_MATCH;
        } else {
            // Terminal types not listed above pass without a device-ID check.
            return CHECK_OK;
        }
    }

    /*
     * 携帯のシリアル番号がとれない場合の仮対応
     */
    public String getSubID(HttpServletRequest req, boolean isUseSubnoParameter) {
        String subid = null;
        // With device-ID authentication on, the device ID comes first. The subno parameter and
        // then the subno request attribute are used only when the device ID is empty and
        // isUseSubnoParameter is true. With authentication off, isUseSubnoParameter is ignored and
        // only the parameter and the attribute are read. The result is null when every source is
        // empty.
        if (isAuthenticateByDeviceID()) {
            subid = getDeviceID();
            if (Text.isEmpty(subid) && isUseSubnoParameter) {
                subid = req.getParameter("subno");
                if (Text.isEmpty(subid)) {
                    // Login.doから呼ばれる場合、subnoパラメータへのセットがないので、
                    // リクエストスコープから取得。
                    subid = (String) req.getAttribute("subno");
                }
            }
        } else {
            subid = req.getParameter("subno");
            if (Text.isEmpty(subid)) {
                // Login.doから呼ばれる場合、subnoパラメータへのセットがないので、
                // リクエストスコープから取得。
                subid = (String) req.getAttribute("subno");
            }
        }
        return subid;
    }
    
    /**
     * Homepageのサービスにてsubidをかえす
     * @param req リクエスト
     * @return
     */
    
    public String getSubIdHomepage(HttpServletRequest req){
        String subid;
        
        //subno を取得
        subid = req.getParameter("subno");
        if (Text.isEmpty(subid)) {
            // Login.doから呼ばれる場合、subnoパラメータへのセットがないので、
            // リクエストスコープから取得。
            subid = (String) req.getAttribute("subno");
        }
        return subid;
    }

    /**
     * イージーログイン仕様に基づいたsubidをかえす
     * @param req リクエスト
     * @return
     */
    
    public String getSubIdEasyLoginStyleHomepage(HttpServletRequest req){
        // Reads the subno_homepage parameter first, but falls back to the subno request attribute
        // and not to a subno parameter.
        String subid;
        
        //subno_homepage を取得
        subid = req.getParameter("subno_homepage");
        if (Text.isEmpty(subid)) {
            //通常のアクセスの場合は,subnoパラメータへのセットがないので、
            // リクエストスコープから取得。
            subid = (String) req.getAttribute("subno");
        }
        return subid;
        
    }
    
    /**
     * アドレスブックをセットする.
     * @param addressBook アドレスブック
     */
    public void setAddressBook(AddressBook addressBook) {
        _addressBook = addressBook;
    }

    /**
     * アドレスブックを返す.
     * @return アドレスブック
     */
    public AddressBook getAddressBook() {
        return _addressBook;
    }

    public GateWriter getWriter() {
        return _writer;
    }

    public void setWriter(GateWriter writer) {
        _writer = writer;
    }

    public void init(HttpServletResponse res) {
        // Registers %%servlet%% as a default template tag. encodeURL may add the session ID to the
        // URL when cookies are not used, so that links keep the session. The writer must be set
        // before this call.
        _writer.addDefaultTag("%%servlet%%", res.encodeURL(_writer._servlet));
    }

    public void showError(HttpServletResponse res, String msg, String dest)
            throws IOException {
        getWriter().showError(res, msg, dest, getLocale(), getOutputCharset());
    }

    public void showError4(HttpServletResponse res, String msg, String dest, XGateConfig config)
    throws IOException {
        getWriter().showError4(res, msg, dest, getLocale(), getOutputCharset(), config);
    }
    
    public void showError(HttpServletResponse res, String msg,
            XGateCommand nextCommand) throws IOException {
        
        // The destination page is derived by the writer from the next command's name.
        getWriter().showError(res, msg,
                getWriter().getMessageDest(nextCommand.getCommand()),
                getLocale(), getOutputCharset());
    }

    public void showErrorID(HttpServletResponse res, String msgID)
            throws IOException {
        // msgID is a resource key resolved in the account language, or in the system language when
        // no account is set.
        getWriter().showError(res,
                getWriter().getResource().getString(getLanguage(), msgID),
                getLocale(), getOutputCharset());
    }

    public void showError(HttpServletResponse res, String msg, String dest,
            int code) throws IOException {
        // The formatted error code is appended to the message text before it is shown.
        getWriter().showError(res,
                msg + GateWriter.formatErrorCode(code), dest,
                getLocale(), getOutputCharset());
    }

    public void showError4(HttpServletResponse res, String msg, String dest,
            int code, XGateConfig config) throws IOException {
        // Uses the configuration's default language, where the other variants pass the terminal
        // locale.
        getWriter().showError4(res,
                msg + GateWriter.formatErrorCode(code), dest,
                config.getDefaultLanguage(), getOutputCharset(), config);
    }

    public void showErrorID(HttpServletResponse res, String msgID,
            MessageUid uid, String destID) throws IOException {
        
        getWriter().showError(res,
                getWriter().getResource().getString(getLanguage(), msgID),
                getWriter().getMessageDest(destID, uid),
                getLocale(), getOutputCharset());
    }

    public void showErrorID(HttpServletResponse res, String msgID, String destID)
            throws IOException {
        getWriter().showError(res,
                getWriter().getResource().getString(getLanguage(), msgID),
                getWriter().getMessageDest(destID),
                getLocale(), getOutputCharset());
    }

    public void showErrorID(HttpServletResponse res, String msgID,
            String destID, int errcode) throws IOException {
        showError(res,
                getWriter().getResource().getString(getLanguage(), msgID),
                getWriter().getMessageDest(destID), errcode);
    }

    public void showError(HttpServletResponse res, String msg, int code)
            throws IOException {
        getWriter().showError(res,
                msg + GateWriter.formatErrorCode(code),
                getLocale(), getOutputCharset());
    }

    public void showError4(HttpServletResponse res, String msg, int code)
            throws IOException {
        getWriter().showError(res,
                msg + GateWriter.formatErrorCode(code),
                getLocale(), getOutputCharset());
    }

    public boolean isShowHeaderInMessageView() {
        return _isShowHeaderInMessageView;
    }

    /**
     * ヘッダ情報表示フラグをセットします。
     * ※Mobile用は現状どちらでも常にfalseを想定
     * @param isShowHeaderInMessageView
     */
    public void setIsShowHeaderInMessageView(boolean isShowHeaderInMessageView) {
        _isShowHeaderInMessageView = isShowHeaderInMessageView;
    }

    /**
     * セッションの変更通知を受け取るためのリスナーを登録する.
     * @param session セッション
     */
    public void bindSession(HttpSession session) {
        // Both registrations are needed: the attribute serves getInstance, and the map serves
        // sessionDestroyed, which receives only the event.
        session.setAttribute(ATTR_NAME, this);
        synchronized (contextMap) {
            // A second bind for the same session ID replaces the earlier entry in the map.
            contextMap.put(session.getId(), this);
        }
    }

    public void showInformation(HttpServletResponse res, String msg, String dest)
            throws IOException {

        getWriter().showInformation(res, msg, dest, getLocale(), getOutputCharset());
    }

    public void showInformation4(HttpServletResponse res, String msg, String dest)
    	throws IOException {
    	
    	getWriter().showInformation4(res, msg, dest, getLocale(), getOutputCharset());
    }    
    
    public void showInformationID(HttpServletResponse res, String msgID, String dest)
            throws IOException {
        // The writer receives this context itself rather than a locale and charset.
        getWriter().showInformationID(res, msgID, dest, this);
    }

    public void printPage(HttpServletResponse res, String template, String[][] tags)
            throws IOException {

        getWriter().printPage(res, template, tags, getLocale(), getOutputCharset());
    }

    /**
     * テンプレート[template]のうち、記号[symbol]で囲まれた部分をタグに置換して、
     * WEBページとして端末に出力します。
     * ページの言語や書式は、ログイン時に選択された言語及び書式に対応したものとなります。
     *
     * @param res   HttpServletResponseクラスのインスタンス
     * @param template  テンプレートファイル名
     * @param tags⇒タグ（タグ，値の順に指定）
     * @param symbols   タグを囲む記号（左側記号，右側記号の順に指定）
     * @throws IOException
     */
    public void printPage(HttpServletResponse res, String template, String[][] tags, Object[] symbols)
            throws IOException
    {
        getWriter().printPage(res, template, tags, symbols, getLocale(), getOutputCharset());
    }

    public void showInformationID(HttpServletResponse res, MessageUid uid, String msgID, 
            String destID) throws IOException {
        
        getWriter().showInformationID(res, uid, msgID, destID, this);
    }

    public void sessionCreated(HttpSessionEvent hse) {
    }

    public void sessionDestroyed(HttpSessionEvent hse) {
        XGateContext term = null;
        // The lookup goes through the static map, so any registered listener instance can clean up
        // any bound session.
        synchronized (contextMap) {
            String key = hse.getSession().getId();
            term = (XGateContext)contextMap.get(key);
            if (term != null) {
                // Removing the entry means a repeated destroy event for the same ID finds nothing
                // and does not invalidate the context twice.
                contextMap.remove(key);
            }
        }
        // invalidate runs outside the synchronized block, so deleting temporary files does not
        // hold the map lock.
        if (term != null) {
            Logger.debug("XGateContext#invalidate() sessionID=" + hse.getSession().getId());
            term.invalidate();
        }
    }

	public String getIncludeTemplateString(String file) {
		GateWriter writer = getWriter();
		// Loads the named include template for this terminal's locale.
		return writer.getIncludeString(file, getLocale());
	}

    public TemporaryFileManager getTemporaryFileManager() {
        return _temporaryFileManager;
    }
    
    public String replaceString(String text, String[][] tags) {
		// Tag values pass through the writer's escapeTags before Text.replaceString substitutes
		// them into the text.
		tags = getWriter().escapeTags(tags);
		return Text.replaceString(text, tags);
	}

	public String replaceStringFromTemplate(String templateName, String tags[][]) {
		tags = getWriter().escapeTags(tags);
		// Works like replaceString, except that the text is the include template loaded through
		// getIncludeTemplateString.
		return Text.replaceString(getIncludeTemplateString(templateName), tags);
	}

	public String getVMPath() {
		// The checks run in this order, so a terminal reporting several types takes the first
		// match; anything that is not PC, PDA or HDML gets the mobile pages.
		if (isPC()) {
			return "/WEB-INF/pages/pc/";
		} else if (isPDA()) {
			return "/WEB-INF/pages/pda/";
		} else if(isHDML()){
			return "/WEB-INF/pages/wap/";
		}else {
			return "/WEB-INF/pages/mobile/";
		}
	}

	public String getVMPath(String name) {
		// For example, a PC terminal with name 'inbox' gives /WEB-INF/pages/pc/inbox.vm.
		return getVMPath() + name + ".vm";
	}

    public String getHttpFormMethod() {
        // The form method is stored on the writer, so everything sharing that writer sees the same
        // value.
        return getWriter().getHttpFormMethod();
    }
    public void setHttpFormMethod(String httpFormMethod) {
        getWriter().setHttpFormMethod(httpFormMethod);
    }

	/**
	 * False until setCustomerTBS is called.
	 */
	boolean _istbs =false;
	public void setCustomerTBS(boolean istbs)
	{
		_istbs = istbs;
	}
	public boolean isCustomerTBS()
	{
		return _istbs;
	}
    
	public String getResourceString(String key){
		// Resolves the key in the account language, falling back to the system language when no
		// account is set.
		return getWriter().getResource().getString(getLanguage(), key);
	}
}
