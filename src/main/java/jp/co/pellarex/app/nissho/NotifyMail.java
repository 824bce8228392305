/*
 * Builds account notification emails for one servlet request and one operation code, and sends
 * them over SMTP. The constructor loads configuration, resources, terminal definitions and three
 * optional Shift_JIS template files. send then mails each group administrator through sendToAdmin
 * and mails the user through sendToUser, also mailing the cellular address for code 2. For any
 * code other than 2 it mails a sign-on message to the cellular address through sendSignMail. Each
 * mail fills %%tag%% placeholders in a template, encodes the subject as ISO-2022-JP, converts the
 * text to JIS bytes and hands it to a fresh Smtp instance, with links built by getAccessURL and
 * getOndemandURL.
 */
package jp.co.pellarex.app.nissho;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mime.HeaderTextEncoder;
import jp.co.pellarex.net.Smtp;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.UrlParser;
import jp.co.pellarex.util.terminal.TerminalFactory;
import jp.co.pellarex.xgate.TerminalType;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.XGateResource;
import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.UnknownLaguageException;

public class NotifyMail {

	/**
	 * Operation code fixed at construction: 0 picks the create subject and wording, 1 the modify
	 * ones, and any other value the delete ones. send also treats 2 as the case that mails the
	 * cellular address and skips the sign-on mail.
	 */
	private int					_ope			= -1;

	private XGateResource		_resource		= null;
	private XGateResourceManager _resourceManager = null;
	private XGateConfig			_conf			= null;
	private TerminalFactory		_terminalFactory	= null;
	private HttpServletRequest	_req			= null;
	/**
	 * Template texts read by loadMessage; null or empty means the matching built-in array below is
	 * used instead.
	 */
	private String				_notifyMessage	= null;
	private String				_urlMessage		= null;
	private String				_deleteMessage	= null;

	private static final String ACCOUNT_CREATE = "登録";
	private static final String ACCOUNT_MODIFY = "変更";
	private static final String ACCOUNT_DELETE = "削除";
	private static final String SUBJECT_CREATE = "xGateアカウント登録通知メール";
	private static final String SUBJECT_MODIFY = "xGateアカウント変更通知メール";
	private static final String SUBJECT_DELETE = "xGateアカウント削除通知メール";

	/**
	 * Built-in fallback templates: header lines, then one empty line separating headers from body,
	 * then body lines; each %%name%% is filled from the tag table of the sending method.
	 */
	private static final String[] MSG_NOTIFY = {
		"To: %%to%%",
		"Subject: %%subject%%",
		"From : %%from%%",
		"Date: %%date%%",
		"Content-Type: text/plain; charset=iso-2022-jp",
		"Mime-Version: 1.0",
		"",
		"ご利用ありがとうございます。",
		"アカウントオンデマンド登録機能が利用されました。",
		"日時 : %%now%%",
		"アカウント : %%address%%",
		"操作の種別 : %%operation%%しました。"
	};

	private static final String[] MSG_URL = {
		"To: %%to%%",
		"Subject: %%subject%%",
		"From : %%from%%",
		"Date: %%date%%",
		"Content-Type: text/plain; charset=iso-2022-jp",
		"Mime-Version: 1.0",
		"",
		"ご利用ありがとうございます。",
		"アカウントを %%operation%%しました。",
		"xGate アクセスURL : %%url%%",
		"アカウントオンデマンド登録変更機能URL : %%ondemand%%",
	};

	private static final String[] MSG_DELETE = {
		"To: %%to%%",
		"Subject: %%subject%%",
		"From : %%from%%",
		"Date: %%date%%",
		"Content-Type: text/plain; charset=iso-2022-jp",
		"Mime-Version: 1.0",
		"",
		"ご利用ありがとうございました。",
		"アカウントを削除しました。",
	};
	private Locale _locale;
	
	/**
	 * Failure to read the resource or terminal files becomes a ServletException. The message paths
	 * come from a separately created and initialised XGateResourceManager, not the shared
	 * instance.
	 */
	public NotifyMail(HttpServlet servlet,HttpServletRequest req,int ope) throws ServletException{
		_req = req;
		_conf = XGateConfig.getInstanse(servlet);
		_resourceManager =  XGateResourceManager.getInstance(servlet);
		try{
			_resource = new XGateResource(_resourceManager.getResourcePath());
			_terminalFactory = new TerminalFactory(_resourceManager.getTerminalFilePath());
		}catch(IOException e){
			throw new ServletException(e);
		}
		
		try{
			// A value that Language rejects with UnknownLaguageException selects Locale.JAPANESE
			// in the catch below.
			Language lang = Language.getInstance(req.getParameter("lang"));
			_locale = lang.toLocale();
			
		}catch(UnknownLaguageException e){
			_locale =Locale.JAPANESE;
		}

		XGateResourceManager resourceManager = new XGateResourceManager();
		resourceManager.init(servlet.getServletContext());

		// Any of these may be null when a file is missing or unreadable; the send methods then
		// fall back to the built-in arrays.
		_notifyMessage = loadMessage(resourceManager.getNotifyPath());
		_urlMessage = loadMessage(resourceManager.getUrlMessagePath());
		_deleteMessage = loadMessage(resourceManager.getDeleteMessagePath());

		_ope = ope;
	}

	/**
	 * Reads the file as Shift_JIS, drops every line beginning with "#", and rejoins the rest with
	 * PrintWriter.println line endings. Any exception is printed and yields null, which callers
	 * treat like an empty template.
	 */
	private String loadMessage(String file){
		String text = null;
		BufferedReader in = null;
		try{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file),"SJIS"));
			StringWriter message = new StringWriter();
			PrintWriter writer = new PrintWriter(message);
			String line;
			while ((line = in.readLine())!= null){
				if ( ! line.startsWith("#")){
					writer.println(line);
				}
			}
			writer.flush();
			text = message.toString();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				in.close();
			}catch(Exception ign){}
		}
		return text;
	}

	/**
	 * Runs three stages in order and stops at the first failure with a distinct code. "2016" means
	 * an administrator mail failed, "2017" means the user mail failed or its URLs could not be
	 * built, and "2018" means the sign-on stage threw. Mails already sent stay sent when a later
	 * stage fails.
	 */
	public boolean send(AccountBean account) throws AccountManagerException {

		boolean isOK = false;
		boolean b;
		int n;

		// Administrator mails go out one by one in list order; the first false result aborts with
		// "2016", so later administrators receive nothing.
		for(n=0 ; n<account.getGroupEntry().getAdminAddresses().size() ; n++){
			b = sendToAdmin(	
							_conf.getSignonFrom(), 
							(String)account.getGroupEntry().getAdminAddresses().get(n), 
							account.getMailAddress());
			if ( ! b ){
				throw new AccountManagerException("2016");
			}
		}
		int carrierNum = 0;
		// Maps the "carrier" request parameter, ignoring case, to a terminal index: AU 1, DOCOMO
		// 2, JPHONE 3, OTHER 6, and a missing or unrecognised value 0. For example "docomo" gives
		// 2, and _terminalFactory.find(2) then decides the sub name used for the URLs.
		String carrierName = _req.getParameter("carrier");
		if(carrierName==null)
		{
			carrierNum = 0;
		}
		else if(carrierName.equalsIgnoreCase("AU"))
		{
			carrierNum = 1;	
		}
		else if(carrierName.equalsIgnoreCase("DOCOMO"))
		{
			carrierNum = 2;
		}
		else if(carrierName.equalsIgnoreCase("JPHONE"))
		{
			carrierNum = 3;	
		}
		else if(carrierName.equalsIgnoreCase("OTHER"))
		{
			carrierNum = 6;
		}		
		 
		String subname = null;
		String urlXGate = null;
		try{
			// Any exception in this block, including from URL building, is rethrown as "2017"
			// without the original cause.
			subname = _conf.getSubNameFromTerminal(_terminalFactory.find(carrierNum));
			urlXGate = getAccessURL(account.getSubID(),subname,true,_req);
			String urlOndemand = getOndemandURL(subname,_req);
			
			isOK = sendToUser(_conf.getSignonFrom(), account.getMailAddress(),urlXGate,urlOndemand);

			int pos = account.getCellularMailAddress().indexOf("@");

			// The cellular copy goes out only when the first mail succeeded, the operation code is
			// 2 and the cellular address contains "@"; its result replaces isOK.
			if ( isOK && (_ope == 2) && (pos != -1)){
				isOK = sendToUser(_conf.getSignonFrom(), account.getCellularMailAddress(),urlXGate,urlOndemand);
			}				
		}catch(Exception ex){
			throw new AccountManagerException("2017");
		}

		if ( ! isOK ){		
			throw new AccountManagerException("2017");
		}

		try{
			//削除の場合、署名メールを送らない
			if (_ope != 2){
				String from;
				// The sign-on mail is sent from the user's own address unless the config key
				// signon_from_admin equals "yes" ignoring case, in which case the configured
				// sign-on sender is used.
				String useAdmin = _conf.get("signon_from_admin");
				if ( Text.isEmpty(useAdmin) || ! useAdmin.equalsIgnoreCase("yes")){
					from = account.getMailAddress();
				}else{
					from = _conf.getSignonFrom();
				}
			
				int pos = account.getCellularMailAddress().indexOf("@");

				// Without an "@" in the cellular address no sign-on mail is attempted, yet send
				// still returns true.
				if ( pos != -1){
					sendSignMail(from,account.getCellularMailAddress(),urlXGate,carrierNum);
				}
			}

			return true;
		}catch(Exception ex){
			throw new AccountManagerException("2018");
		}
	}

	/**
	 * Reports every problem by returning false instead of throwing: a blank sender or recipient,
	 * or any SMTP setup or send step that raises (after printing the stack trace).
	 */
	public boolean sendToAdmin(String from,String to,String mailAdress){

		String subject	= null;
		// The built-in template is stored back into _notifyMessage, so the fallback is built once
		// per instance and reused by later administrator mails.
		if (( _notifyMessage == null ) || (_notifyMessage.length() == 0)){
			StringBuffer sb = new StringBuffer();
			for (int n = 0 ; n < MSG_NOTIFY.length ; n++ ){
				sb.append(MSG_NOTIFY[n]);
				sb.append("\r\n");
			}
			_notifyMessage = sb.toString();
		}

		// The checks use trim, so an address made only of spaces counts as blank.
		if ((from == null) || (from.trim().length() == 0)){
			return false;
		}

		if ((to == null) || (to.trim().length() == 0)){
			return false;
		}
		
		if ( _ope == 0){
			subject = SUBJECT_CREATE;
		}else if (_ope == 1){
			subject = SUBJECT_MODIFY;
		}else{
			subject = SUBJECT_DELETE;
		}

		Date now = new Date();
		// %%now%% uses the JVM default locale and time zone, while %%date%% takes its value from
		// MimeHeader.getDate.
		DateFormat dateFormat = DateFormat.getDateTimeInstance();

		String[][] tags = {
				{"%%from%%",from},
				{"%%subject%%",subject},
				{"%%to%%",to},
				{"%%date%%",MimeHeader.getDate()},
				{"%%address%%",mailAdress},
				{"%%now%%",dateFormat.format(now)},
				{"%%operation%%",(_ope == 0 ? ACCOUNT_CREATE : _ope == 1 ? ACCOUNT_MODIFY : ACCOUNT_DELETE)}
		};

		String text = Text.replaceString(_notifyMessage, tags);

		// Encoding runs after substitution so that the value placed by %%subject%% is what gets
		// ISO-2022-JP encoded.
		text = encodeSubject(text);

		String[] receipts = {to};

		// A new Smtp instance is made per mail; close is attempted in finally whether or not
		// sending succeeded, and errors from close are ignored.
		Smtp smtp = new Smtp();

		try{
			smtp.setHostname(_conf.getSignonSmtp());
			smtp.setPort(_conf.getSignonSmtpPort());
			if (_conf.getSignonFqdn() != null && _conf.getSignonFqdn().length() > 0){
				smtp.setFqdn(_conf.getSignonFqdn());
			}
			smtp.setFrom(from);
			smtp.setReceipts(receipts);
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}

		try{
			// The message is handed over as JIS-converted bytes, matching the iso-2022-jp charset
			// declared in the template headers.
			smtp.setMessage(new ByteArrayInputStream(Smtp.simpleConvert(text,"JIS")));
			smtp.connect();
			smtp.sendMessage();
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}finally{
			try{
				smtp.close();
			}catch(Exception ign){}
		}
		return true;
	}
	
	/**
	 * Chooses the URL template for codes other than 2 and the delete template for code 2,
	 * preferring the loaded file text over the built-in array. Unlike sendToAdmin, the fallback is
	 * rebuilt on every call and never stored. Returns false on a blank sender or recipient or on
	 * any SMTP failure.
	 */
	public boolean sendToUser(String from,String to,String urlxGate,String urlOndemand) {
		String subject = null;
		String template = null;
		StringBuffer sb = new StringBuffer();
		if ( _ope != 2){
			if (( _urlMessage == null ) || (_urlMessage.length() == 0)){
				for (int n = 0 ; n < MSG_URL.length ; n++ ){
						sb.append(MSG_URL[n]);
						sb.append("\r\n");
				}
				template = sb.toString();
			}else{
				template = new String(_urlMessage);
			}
		}else{
			if (( _deleteMessage == null ) || (_deleteMessage.length() == 0)){
				for (int n = 0 ; n < MSG_DELETE.length ; n++ ){
						sb.append(MSG_DELETE[n]);
						sb.append("\r\n");
				}
				template = sb.toString();
			}else{
				template = new String(_deleteMessage);
			}
		}
		
		//以下、必須項目の存在チェック
		if ((from == null) || (from.trim().length() == 0)){
			return false;
		}

		if ((to == null) || (to.trim().length() == 0)){
			return false;
		}

		if ( _ope == 0){
			subject = SUBJECT_CREATE;
		}else if (_ope == 1){
			subject = SUBJECT_MODIFY;
		}else{
			subject = SUBJECT_DELETE;
		}

		Date now = new Date();
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		
		String[][] tags = {
				{"%%from%%",from},
				{"%%subject%%",subject},
				{"%%to%%",to},
				{"%%date%%",MimeHeader.getDate()},
				{"%%now%%",dateFormat.format(now)},
				{"%%operation%%",(_ope == 0 ? ACCOUNT_CREATE : _ope == 1 ? ACCOUNT_MODIFY : ACCOUNT_DELETE)},
				{"%%url%%",urlxGate},
				{"%%ondemand%%",urlOndemand}
		};

		String text = Text.replaceString(template,tags);

		text = encodeSubject(text);

		String[] receipts = {to};

		Smtp smtp = new Smtp();

		try{
			// SMTP authentication is applied only when the configuration enables it through
			// isUseSmtpauthGateadmin.
			if ( _conf.isUseSmtpauthGateadmin() ){
				smtp.setSmtpauth(_conf.getSmtpauthUserid(),_conf.getSmtpauthPassword());
			}
			smtp.setHostname(_conf.getSignonSmtp());
			smtp.setPort(_conf.getSignonSmtpPort());
			if (_conf.getSignonFqdn() != null && _conf.getSignonFqdn().length() > 0){
				smtp.setFqdn(_conf.getSignonFqdn());
			}
			smtp.setFrom(from);
			smtp.setReceipts(receipts);
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}

		try{
			smtp.setMessage(new ByteArrayInputStream(Smtp.simpleConvert(text,"JIS")));
			smtp.connect();
			smtp.sendMessage();
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}finally{
			try{
				smtp.close();
			}catch(Exception ign){}
		}
		return true;
	}

	/**
	 * 署名メールのテンプレートファイルを読み込み、タグを置換して送信する。
	 */
	public void sendSignMail(String from,String to,String url,int carrier)
		throws IOException,XGateException,Exception {

		// Unlike the other senders, this path lets failures propagate as exceptions. A missing
		// template path or SMTP host raises XGateException with a localised message, and send
		// errors are logged and rethrown.
		String smtpHost = _conf.getSignonSmtp();
		int smtpPort = _conf.getSignonSmtpPort();
		String smtpFqdn = _conf.getSignonFqdn();
		// The configured signon_subject is encoded here directly, because this path does not call
		// encodeSubject; a missing or blank value yields an empty subject.
		String subject = _conf.get("signon_subject");
		if (subject != null && subject.trim().length() > 0){
			subject = new HeaderTextEncoder().simpleEncode(
														subject,
														jp.co.pellarex.mime.Charset.ISO_2022_JP);
		}else{
			subject = "";
		}

		// Set up receipts
		String[] receipts = new String[1];
		receipts[0] = to;
		int cnt=0,pos;
		String left,right;

		String[][] tags = {
			{"%%address%%",receipts[0]},
			{"%%from%%",from},
			{"%%subject%%",subject},
			{"%%date%%",MimeHeader.getDate()},
			{"%%url%%",url},
			{"%%product%%",_conf.getApplicationName()},
		};

		String mailFile = null;
		// Terminal type 1 for the carrier selects the HDML sign-on template; every other type uses
		// the general one.
		if ( _terminalFactory.find(carrier).getType() == 1 ) {
			mailFile = _resourceManager.getHdmlSignOnMessageFilePath();
		} else {
			mailFile = _resourceManager.getSignOnMessageFilePath();
		}

		if ( Text.isEmpty(mailFile)){
			debugTrace("SIGNON_MAIL is empty.");
			throw new XGateException(res("INVALID_CONFIGRATION")+"(SIGNON_MAIL)");
		}

		// The template is read as Shift_JIS before the SMTP host is checked, so a missing file
		// fails before a missing host is reported.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mailFile),"SJIS"));
			
		StringWriter message = new StringWriter();
		PrintWriter writer = new PrintWriter(message);

		String line;
		// Each line has the tags replaced in table order, every occurrence of one tag before
		// moving to the next. For example "%%url%% %%product%%" becomes the URL followed by the
		// application name. A substituted value that contains a tag later in the table is replaced
		// too.
		while ((line = in.readLine()) != null){
			cnt = 0;
			while( cnt < tags.length){
				while((pos = line.indexOf(tags[cnt][0]))!= -1){
					left = line.substring(0,pos);
					right = line.substring(pos + tags[cnt][0].length());
					line = left+tags[cnt][1]+right;
				}
				cnt++;
			}
			writer.println(line);
		}
		writer.flush();
		String messageText = message.toString();

		if (smtpHost == null || smtpHost.length() == 0){
			debugTrace("SIGNON_SMTP is empty.");
			throw new XGateException(res("INVALID_CONFIGRATION")+"(SIGNON_SMTP)");
		}

		Smtp smtp = new Smtp();
		smtp.setHostname(smtpHost);
		smtp.setPort(smtpPort);
		if (smtpFqdn != null && smtpFqdn.length() > 0){
			smtp.setFqdn(smtpFqdn);
		}
		smtp.setFrom(from);
		smtp.setReceipts(receipts);

		try{
			smtp.setMessage(new ByteArrayInputStream(Smtp.simpleConvert(messageText,"JIS")));
			smtp.connect();			
			smtp.sendMessage();
		}catch(Exception ex){
			Logger.warn(ex);
			throw ex;
		}finally{
			try{
				smtp.close();
			}catch(Exception ign){}
		}
		return;
	}
	/**
	 * Protocol follows isUseSSL for the sub name's terminal type. The host is the configured
	 * virtual host when non-empty, otherwise the request's server name. The request port is kept
	 * only for the "account" sub name, and one of the four branches always overwrites the URL
	 * first built from the request.
	 */
	public String getAccessURL(String subid,String subname,boolean isEasyLoginStyle,HttpServletRequest req) throws
			MalformedURLException,
			XGateException {

		TerminalType type = TerminalType.getInstanse(subname);
	
		String protocol = _conf.isUseSSL(type) ? "https" : "http";
		URL url = new URL(req.getRequestURL().toString());			
		String host = _conf.getVirtualHost();
		if ( ! subname.equals("account") ){
			if ( host.length() > 0 ){
				url = new URL(protocol,host,"");
			}else{
				url = new URL(protocol,req.getServerName(),"");
			}
		}else{
			if ( host.length() > 0 ){
				url = new URL(protocol,host,req.getServerPort(),"");
			}else{
				url = new URL(protocol,req.getServerName(),req.getServerPort(),"");
			}
		}

		String baseUrl = (new StringBuffer())
					.append(url.toString())
					.append(req.getContextPath())
					.toString();
		
		String gateURL = null;
		if ( isEasyLoginStyle ){
			HashMap map = new HashMap();
			map.put("palm","/xGate?cmd=ENTRY&id=$SUBID&palm=yes");
			map.put("account","/GateAdmin");
			if ( map.containsKey(subname)){
				gateURL = new StringBuffer().append(baseUrl).append(map.get(subname)).toString();
			}else{
				gateURL = new StringBuffer().append(baseUrl).append("/xGate?cmd=ENTRY&id=$SUBID").toString();
			}
		}else{
			// Without easy-login style the sub name picks a directory path: "imode" gives
			// "/ctx/imode/" and an unknown name gives "/ctx/". $SUBID is not substituted in this
			// style.
			HashMap map = new HashMap();
			map.put("hdml","/wap/");
			map.put("wml","/wml/");
			map.put("imode","/imode/");
			map.put("jsky","/jsky/");
			map.put("astel","/astel/");
			map.put("palm","/palm/");
			map.put("pc","/web/");
			if ( map.containsKey(subname)){
				gateURL = new StringBuffer().append(baseUrl).append(map.get(subname)).toString();
			}else{
				gateURL = new StringBuffer().append(baseUrl).append("/").toString();
			}				
		}

		if ( Text.isEmpty(gateURL)){
			throw new XGateException(res("INVALID_CONFIGRATION"));
		}
	
		return isEasyLoginStyle ? convertHomeURL(subid,gateURL) : gateURL;
	}

	/**
	 * Derives scheme, host and port exactly as getAccessURL does, then points at the fixed page
	 * "/form/nissho/top.jsp" under the context path, independent of any subid.
	 */
	public String getOndemandURL(String subname,HttpServletRequest req)throws 
				MalformedURLException,
				XGateException {
		String ondemand	= null;
		String baseUrl	= null;

		TerminalType type = TerminalType.getInstanse(subname);
	
		String protocol = _conf.isUseSSL(type) ? "https" : "http";
		URL url = new URL(req.getRequestURL().toString());			
		String host = _conf.getVirtualHost();
		if ( ! subname.equals("account") ){
			if ( host.length() > 0 ){
				url = new URL(protocol,host,"");
			}else{
				url = new URL(protocol,req.getServerName(),"");
			}
		}else{
			if ( host.length() > 0 ){
				url = new URL(protocol,host,req.getServerPort(),"");
			}else{
				url = new URL(protocol,req.getServerName(),req.getServerPort(),"");
			}
		}

		baseUrl = (new StringBuffer())
					.append(url.toString())
					.append(req.getContextPath())
					.toString();
						
		ondemand =(new StringBuffer())
							.append(baseUrl)
							.append("/form/nissho/")
							.append("top.jsp")
							.toString();
				
		return ondemand;
	}

	/**
	 * Logs only when the configuration's debug flag is on.
	 */
	private void debugTrace(String msg) {
		if (_conf.isDebug()){
			Logger.trace(msg);
		}
	}
	/**
	 * 指定文字列(url)内の特殊ラベル($SUBID)をURLエンコードしたsubidに置換して返す。
	 * 
	 * @param subid
	 * @param url
	 * @return String
	 */
	public String convertHomeURL(String subid,String url) {
		String[][] tags = {{"$SUBID",UrlParser.encode(subid)}};
		return Text.replaceString(url,tags);
	} 

	/**
	 * Picks English resource strings only when _locale is the Locale.US instance itself, by
	 * reference comparison. Every other locale, including the Japanese fallback, reads the
	 * Japanese strings.
	 */
	private final String res(String id){

		if ( _locale == Locale.US ){			
			return _resource.getString(Language.English,id);
		} else {
			return _resource.getString(Language.Japanese,id);
		} 		
	}

	/**
	 * 最初のSubjectヘッダ行の値をISO-2022-JPでエンコードする。
	 */
	protected String encodeSubject(String text){

		String encoded = null;
		BufferedReader in = null;
		try{
			in = new BufferedReader(new StringReader(text));
			// readLine drops line endings and println adds the platform separator, so the
			// templates' "\r\n" endings are replaced by the platform separator. Any exception
			// returns null.
			StringWriter message = new StringWriter();
			PrintWriter writer = new PrintWriter(message);
			boolean once = false;
			String subject = new String("subject: ");
			String value;
			String line;
			StringBuffer sb;
			while ((line = in.readLine())!= null){

				// The 9-character prefix "subject: " is matched ignoring case, including its
				// space, and the line must be longer than that. A "Subject:" line without the
				// space, or with an empty value, is left alone. Only the first matching line is
				// rewritten, with its prefix changed to lower case.
				if ( ! once && line.length() > 9 && (subject.compareToIgnoreCase(line.substring(0,9)) == 0)){
					sb = new StringBuffer();
					sb.append(subject);
					value = line.substring(9);
					sb.append(new HeaderTextEncoder().simpleEncode(
													value,
													jp.co.pellarex.mime.Charset.ISO_2022_JP));
					once = true;
					line = sb.toString();
				}
				writer.println(line);
			}
			writer.flush();
			encoded = message.toString();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				in.close();
			}catch(Exception ign){}
		}
		return encoded;
	}
}
