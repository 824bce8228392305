/*
 * Handles a web account service by dispatching on the "proc" request parameter and forwarding to a
 * JSP under URL_PREF. Account changes take two steps: "new" or "edit" validates form fields and
 * stores them in the session, then "create" or "modify" reads only those session values and calls
 * AccountAction, sending a notice mail on success. "login" checks the password through
 * AccountAction and looks up the XGate account, leaving pcmail, password and the group flag in the
 * session for later "edit", "modify" and "delete" requests. Errors reach the JSPs as session
 * attributes, which each request clears first.
 */
package jp.co.pellarex.app.nissho;

import java.io.IOException;
import java.util.BitSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.XGateResourceManager;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;

/**
 *  アカウント作成・ログイン・編集・削除をするサーブレット
 *
 */
public class AccountManager extends HttpServlet {

	/* 各入力項目の最大文字長 */
	private static final int MAX_KEYCODE_LENGTH = 200;	//鍵コード
	/**
	 * Every limit counts String.length(), that is UTF-16 chars, so a 200-character Japanese name
	 * passes and 201 characters is rejected as too long.
	 */
	private static final int MAX_PASSWORD_LENGTH = 200;	//パスワード
	private static final int MAX_NAME_LENGTH = 200;		//アカウント名
	private static final int MAX_CELLMAIL_LENGTH = 200;	//携帯電話のメールアドレス
	private static final int MAX_PCMAIL_LENGTH = 200;	//パソコン用のメールアドレス
	/**
	 * A proc over this length is rejected like a missing one, with code 2015 and the top page as
	 * return page.
	 */
	private static final int MAX_PROC_LENGTH = 200;		//proc の文字列長

	/* ドメイングループ設定ファイルの基本パス */
	private String _groupConfPath = null;

	/**
	 * gotoPage prepends this, so "top.jsp" is forwarded to "/form/nissho/top.jsp".
	 */
	public static final String URL_PREF = "/form/nissho/";	//URL定義

	/**
	 * Fallback return page: used after a missing or invalid proc, and by "goback" when no
	 * returnPage is stored.
	 */
	public static final String JSP_TOP = "top.jsp";			//トップ画面のページ

	public static final BitSet FLAG_DELETE = new BitSet(1);	//アカウント削除権限を表すフラグ
	/* ================================================================= */

	/**
	 *  サーブレットの初期化処理
	 */
	public void init() {
		XGateResourceManager xgrm = new XGateResourceManager();
		xgrm.init(getServletContext());
		// Read once here; every AccountBean built in service gets this path, so service relies on
		// the container calling init first.
		_groupConfPath = xgrm.getGroupPath();
	}

	/**
	 *  リクエストを受け取り処理を行う
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// getSession() creates a session when none exists, so even a first request has one to hold
		// error flags and form values.
		HttpSession session = req.getSession();

		/* 前回のエラー情報を削除 */
		session.removeAttribute("notInputValue");
		// Only errors set during this request reach the JSP; returnPage is not cleared here, so
		// "goback" can still read one stored by an earlier failed request.
		session.removeAttribute("toolongValue");
		session.removeAttribute("notMatchKeycode");
		session.removeAttribute("invalidChars");
		session.removeAttribute("errorCode");
		session.removeAttribute("authError");

		/* セッションの有効タイムを10分間(600秒)に設定する */
		session.setMaxInactiveInterval(10 * 60);

		/* procの引数をチェック */
		String proc = req.getParameter("proc");
		// A missing or overlong proc goes to falt.jsp with 2015, and returnPage points to the top
		// page so "goback" leaves the error screen.
		if (proc == null || proc.length() > MAX_PROC_LENGTH) {
			session.setAttribute("errorCode", "2015");
			session.setAttribute("returnPage", JSP_TOP);
			gotoPage("falt.jsp", req, res);
			return;
		}

		/* procの引数ごとに処理を実行 */
		if (proc.equals("new")) {	// アカウント作成
			// pcmail is checked before the other fields because the group entry found from it
			// supplies the cellflag that checkNewAccountValue reads from the session.
			if (req.getParameter("pcmail") == null
					|| req.getParameter("pcmail").length() <= 0) {
				session.setAttribute("notInputValue", "pcmail");
				gotoPage("new.jsp", req, res);
				return;
			}
			if (req.getParameter("pcmail").length() > MAX_PCMAIL_LENGTH) {
				session.setAttribute("toolongValue", "pcmail");
				gotoPage("new.jsp", req, res);
				return;
			}
			// Stored before the remaining checks; "create" later takes the mail address only from
			// the session.
			session.setAttribute("pcmail", req.getParameter("pcmail"));
			GroupEntry ge = null;
			AccountBean AccountBean = new AccountBean(_groupConfPath);
			try {
				ge = AccountBean.getGroupEntryByPCMail(req.getParameter("pcmail"));
			} catch(AccountManagerException ame) {
				ame.printStackTrace();
				session.setAttribute("errorCode", ame.getMessage());
				session.setAttribute("returnPage", "new.jsp");
		    	session.removeAttribute("password");
				session.removeAttribute("keycode");
				gotoPage("falt.jsp", req, res);
				return;
			}
			// Kept as a string because both check methods compare it with "0"; a group value of 0
			// makes cellmail mandatory.
			session.setAttribute("cellflag", Integer.toString(ge.getCellFlag()));
			if (!checkNewAccountValue(session, req)) {
				gotoPage("new.jsp", req, res);
				return;
			}
			// keycode reaches the session only after every check, including the keycode2 match,
			// has passed; cellmail, name and password were already stored by the check method.
			session.setAttribute("keycode", req.getParameter("keycode"));
			gotoPage("new_confirm.jsp", req, res);
			return;

		} else if (proc.equals("create")) {
			// Account data comes only from the session filled by "new"; without that step pcmail,
			// keycode or password is null and the request fails with 2019.
			AccountBean AccountBean = new AccountBean(_groupConfPath);
			AccountBean.setMailAddress((String)session.getAttribute("pcmail"));
			AccountBean.setCellular((String)session.getAttribute("pcmail"));
			AccountBean.setCellularMailAddress((String) session.getAttribute("cellmail"));
			AccountBean.setFullname((String)session.getAttribute("name"));
			AccountBean.setPassword((String)session.getAttribute("password"));
			AccountBean.setKeyCode((String)session.getAttribute("keycode"));

			boolean createStatus = false;
			try {
				if (AccountBean.getMailAddress() == null
						|| AccountBean.getKeyCode() == null
						|| AccountBean.getPassword() == null){
					throw new AccountManagerException(AccountManagerException.INVALID_USER_OPERATION );
				}

				AccountAction procAccount = new AccountAction(req, AccountBean);
				// The password is verified through AccountAction before creation; a false result
				// becomes error 2005.
				if (!procAccount.authenticate()) {
					// fault authentication with MailServer
					throw new AccountManagerException(AccountManagerException.FALT_AUTH);
				}
				procAccount.setOpe(0);	// 作成
				createStatus = procAccount.createNewAccount(this);
				if(createStatus){
					// The notice mail goes out only when createNewAccount reports success.
					procAccount.sendNoticeMail(this);
				}
			} catch (AccountManagerException ame) {
				// falt AccountBean procedure
				session.setAttribute("errorCode", ame.getMessage());
				createStatus = false;
			}

			// When createNewAccount returns false without throwing, errorCode stays unset because
			// service removed it at the start.
			if (!createStatus) {
				session.setAttribute("returnPage", "new.jsp");
		    	// password and keycode are dropped on both outcomes, so they stay in the session
		    	// no longer than this attempt.
		    	session.removeAttribute("password");
				session.removeAttribute("keycode");
				gotoPage("falt.jsp", req, res);
				return;
			} else {
		    	session.removeAttribute("password");
				session.removeAttribute("keycode");
				gotoPage("new_action.jsp", req, res);
				return;
			}

		} else if (proc.equals("login")){
			try {
				// Check the getting value
				if (!checkLoginValue(session, req)) {
					gotoPage("login.jsp", req, res);
					return;
				}

				String pcmail = req.getParameter("pcmail");

				// Search the user from Group Conf
				AccountBean AccountBean = new AccountBean(_groupConfPath);
				AccountBean.setMailAddress(pcmail);
				AccountBean.setPassword(req.getParameter("password"));

				if (AccountBean.getMailAddress() == null) {
					throw new AccountManagerException(AccountManagerException.INVALID_USER_OPERATION);
				}
				AccountAction procAccount = new AccountAction(req, AccountBean);
				if (!procAccount.authenticate()) {
					// fault authentication with MailServer
					throw new AccountManagerException(AccountManagerException.FALT_AUTH);
				}

				// Search the user from XGate Data
				GateAccount xgateAccount = getXGateAccount(pcmail);
				// Login needs both a passing mail-server check and an XGate account whose sub ID
				// is the PC mail address; getXGateAccount also returns null on any lookup
				// exception, and that is reported as 2002.
				if (xgateAccount == null) {
					// falt to make the user data from XGate server
					throw new AccountManagerException(AccountManagerException.NOTEXIST_XGATEACCOUNT);
				}

				// Authentication is OK, store the user data
				session.setAttribute("cellmail", xgateAccount.getCellularMailAddress());
				session.setAttribute("name", xgateAccount.getFullName());
				session.setAttribute("password", req.getParameter("password"));
				// flag is stored with Integer.toString so "delete" can parse it back; its lowest
				// bit grants deletion.
				session.setAttribute("flag", Integer.toString(AccountBean.getGroupEntry().getFlag()));
				session.setAttribute("cellflag", Integer.toString(AccountBean.getGroupEntry().getCellFlag()));

			} catch(AccountManagerException ame) {
				// falt to login
				session.setAttribute("errorCode", ame.getMessage());
				// authError "y" together with errorCode sends the failure back to login.jsp
				// instead of falt.jsp.
				session.setAttribute("authError", "y");
				gotoPage("login.jsp", req, res);
				return;
			}

			// ログイン成功の場合、メニューページ (menu.jsp) へ移動
			gotoPage("menu.jsp", req, res);
			return;

		} else if (proc.equals("edit")) {
			GroupEntry ge = null;
			AccountBean AccountBean = new AccountBean(_groupConfPath);
			try {
				// The group is looked up by the pcmail stored at login, not by a request
				// parameter.
				ge = AccountBean.getGroupEntryByPCMail((String)session.getAttribute("pcmail"));
			} catch(AccountManagerException ame) {
				ame.printStackTrace();
				session.setAttribute("errorCode", ame.getMessage());
				session.setAttribute("returnPage", "new.jsp");
				session.removeAttribute("password");
				session.removeAttribute("keycode");
				gotoPage("falt.jsp", req, res);
				return;
			}
			session.setAttribute("cellflag", Integer.toString(ge.getCellFlag()));
			// Unlike the new-account check, this one validates no password; "modify" uses the
			// password stored at login.
			if (!checkModifyAccountValue(session,req)) {
				gotoPage("edit.jsp", req, res);
				return;
			}
			session.setAttribute("keycode", req.getParameter("keycode"));
			gotoPage("edit_confirm.jsp", req, res);
			return;

		} else if (proc.equals("modify")) {
			// The bean is built from the session alone: password from login, and cellmail, name
			// and keycode from the "edit" step.
			AccountBean AccountBean = new AccountBean(_groupConfPath);
			AccountBean.setMailAddress((String)session.getAttribute("pcmail"));
			AccountBean.setCellular((String)session.getAttribute("pcmail"));
			AccountBean.setCellularMailAddress((String)session.getAttribute("cellmail"));
			AccountBean.setFullname((String)session.getAttribute("name"));
			AccountBean.setPassword((String)session.getAttribute("password"));
			AccountBean.setKeyCode((String)session.getAttribute("keycode"));

			boolean modifyStatus = false;
			try {
				if (AccountBean.getMailAddress() == null
						|| AccountBean.getPassword() == null
						|| AccountBean.getKeyCode() == null) {
					throw new AccountManagerException(AccountManagerException.INVALID_USER_OPERATION);
				}
				AccountAction procAccount = new AccountAction(req, AccountBean);
				procAccount.setOpe(1);	// 編集
				modifyStatus = procAccount.modifyAccount(this);
				if(modifyStatus){
					procAccount.sendNoticeMail(this);
				}
			} catch (AccountManagerException ame) {
				modifyStatus = false;
				session.setAttribute("errorCode", ame.getMessage());
			}

			// On failure password and keycode stay in the session, and notInputValue is removed
			// before falt.jsp is shown.
			if (!modifyStatus) {
				session.setAttribute("returnPage", "edit.jsp");
		    	session.removeAttribute("notInputValue");
				gotoPage("falt.jsp", req, res);
				return;
			} else {
		    	session.removeAttribute("password");
				session.removeAttribute("keycode");
				gotoPage("edit_action.jsp", req, res);
				return;
			}

		} else if (proc.equals("delete")) {
			// アカウント削除処理
			String flagValue = (String) session.getAttribute("flag");
			// flag is set only by a successful login, so its absence means this session has not
			// logged in; the request is handled as an invalid parameter, 2015.
			if (flagValue == null) {
				session.setAttribute("errorCode", "2015");
				session.setAttribute("returnPage", JSP_TOP);
				gotoPage("falt.jsp", req, res);
				return;
			}
			int flag = Integer.parseInt(flagValue);
			// Bit 0 of the group flag grants deletion: flag "3" gives 3 & 1 = 1 and proceeds, flag
			// "2" gives 2 & 1 = 0 and returns to delete.jsp with 2007.
			if ((flag & 1) <= 0) {
				session.setAttribute("errorCode", "2007");
    			gotoPage("delete.jsp", req, res);
    			return;
    		}

			AccountBean AccountBean = new AccountBean(_groupConfPath);
			AccountBean.setMailAddress((String)session.getAttribute("pcmail"));
			AccountBean.setCellularMailAddress((String) session.getAttribute("cellmail"));
			boolean deleteStatus = false;
			try {
				if (AccountBean.getMailAddress() == null ){
					throw new AccountManagerException(AccountManagerException.INVALID_USER_OPERATION );
				}
				AccountAction procAccount = new AccountAction(req, AccountBean);
				procAccount.setOpe(2);	// 削除
				deleteStatus = procAccount.deleteAccount(this);
				if(deleteStatus){
					procAccount.sendNoticeMail(this);
				}
			} catch (AccountManagerException ame) {
				deleteStatus = false;
				session.setAttribute("errorCode", ame.getMessage());
			}

			if (!deleteStatus) {
				// returnPage is set only when deleteAccount returned false without throwing; after
				// an exception falt.jsp gets the code, but this request sets no return page.
				if( session.getAttribute("errorCode") == null){
					session.setAttribute("returnPage", "unsubscribe.jsp");
				}
				gotoPage("falt.jsp", req, res);
				return;
			} else {
		    	session.removeAttribute("password");
				session.removeAttribute("keycode");
				gotoPage("unsubscribe_action.jsp", req, res);
				return;
			}

		} else if (proc.equals("gotop")) {
			// action == "gotop", トップページに移動
			gotoPage("top.jsp", req, res);
			return;

		} else if (proc.equals("goback")) {
			// action == "goback", 戻り先のページ (未設定ならトップページ) に移動する
			String url = null;
			try {
			  // returnPage is left in the session by an earlier failed step.
			  url = (String) session.getAttribute("returnPage");
			} catch(Exception e) {}
			if (url == null){
			  url = JSP_TOP;
			}

			// Removed after reading, so a second "goback" lands on the top page.
			session.removeAttribute("returnPage");
			gotoPage(url, req, res);
			return;

		} else {
			// 不正な操作
			session.setAttribute("errorCode", "2015");
			// Any other proc value is handled like a missing one.
			session.setAttribute("returnPage", JSP_TOP);
			gotoPage("falt.jsp", req, res);
			return;
		}
	}

	/**
	 * XGate の ID から XGateUser を取得
	 * @param subid XGate の ID
	 * @return XGate のユーザアカウント
	 */
	private GateAccount getXGateAccount(String subid) {
		GateAccount ga = null;
		try {
            // Any exception, whether from creating the manager or from the lookup, becomes null,
            // and so does a null returned by getAccountFromSubID.
            GateAccountManager gam = GateAccountManager.createInstance(getServletContext());
			ga = gam.getAccountFromSubID(subid);
		} catch (Exception e) {
		  	return null;
		}
	    return ga;
	}

    /**
	 * 新しいアカウントを作成時の入力値をチェック
	 * @param session HTTP セッション
	 * @param req HttpServletRequest
	 * @return チェックの結果
	 */
	private boolean checkNewAccountValue(HttpSession session,HttpServletRequest req){
		// check value( cellmail )
		if ( req.getParameter("cellmail")==null
				|| req.getParameter("cellmail").length() <= 0){
			// An empty cellmail is accepted only when the group's cellflag is not "0"; the flag
			// must already be in the session, which the calling branch sets first.
			String cellflag = (String) session.getAttribute("cellflag");
			if( cellflag.equals("0")){
			    // request null
        		session.setAttribute("notInputValue", "cellmail");
				return false;
			}
		}else{
			// check value length
			if ( req.getParameter("cellmail").length() > MAX_CELLMAIL_LENGTH ){
				session.setAttribute("toolongValue", "cellmail");
				return false;
			}
			// check value characters
			if ( req.getParameter("cellmail").indexOf("@") == -1){
				session.setAttribute("invalidChars", "cellmail");
				return false;
			}
		}
		// When cellmail was absent, setAttribute with null acts as removeAttribute under the
		// Servlet API, so no older cellmail survives.
		session.setAttribute("cellmail", req.getParameter("cellmail"));
		//check value( name )
		if ( req.getParameter("name") == null
				|| req.getParameter("name").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "name");
			return false;
		}else{
			// check value length
			if ( req.getParameter("name").length() > MAX_NAME_LENGTH ){
				session.setAttribute("toolongValue", "name");
				return false;
			}
		}
		// Each field is saved as soon as it passes, so when a later check fails the earlier values
		// are already in the session.
		session.setAttribute("name", req.getParameter("name"));

		//check value( password )
		if ( req.getParameter("password") == null
				|| req.getParameter("password").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "password");
			return false;
		}else{
	        // check value length
			if ( req.getParameter("password").length() > MAX_PASSWORD_LENGTH ){
				session.setAttribute("toolongValue", "password");
				return false;
			}
		}
		// Only the new-account path stores a password here; login stores it in service after
		// authentication.
		session.setAttribute("password", req.getParameter("password"));

		//check value( keycode )
		if ( req.getParameter("keycode") == null
				|| req.getParameter("keycode").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "keycode");
			return false;
		}else{
		    // check value length
			if ( req.getParameter("keycode").length() > MAX_KEYCODE_LENGTH ){
				session.setAttribute("toolongValue", "keycode");
				return false;
			}
		}

		//check value( keycode2 )
		if ( req.getParameter("keycode2") == null
				|| req.getParameter("keycode2").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "keycode2");
			return false;
		}else{
		    // check value length
			if ( req.getParameter("keycode2").length() > MAX_KEYCODE_LENGTH ){
				session.setAttribute("toolongValue", "keycode2");
				return false;
			}
		}

		// Check errors
		// check new keycode and confirm keycode
		if ( !(req.getParameter("keycode").equals(req.getParameter("keycode2"))) ){
			// keycode and keycode2 must match exactly, case included; neither is stored here, and
			// service saves keycode once this returns true.
			session.setAttribute("notMatchKeycode","y");
			return false;
		}
		return true;
	}

	/**
	 * Same checks and the same order of session writes as checkNewAccountValue, minus the password
	 * field; relies on "edit" having put cellflag in the session.
	 */
	private boolean checkModifyAccountValue(HttpSession session,HttpServletRequest req){

		// check value( cellmail )
		if ( req.getParameter("cellmail")==null
				|| req.getParameter("cellmail").length() <= 0){
			String cellflag = (String) session.getAttribute("cellflag");
			if( cellflag.equals("0")){
			    // request null
        		session.setAttribute("notInputValue", "cellmail");
				return false;
			}
		}else{
			// check value length
			if ( req.getParameter("cellmail").length() > MAX_CELLMAIL_LENGTH ){
				session.setAttribute("toolongValue", "cellmail");
				return false;
			}
			// check value characters
			if ( req.getParameter("cellmail").indexOf("@") == -1){
				session.setAttribute("invalidChars", "cellmail");
				return false;
			}
		}
		session.setAttribute("cellmail", req.getParameter("cellmail"));

		//check value( name )
		if ( req.getParameter("name") == null
				|| req.getParameter("name").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "name");
			return false;
		}else{
			// check value length
			if ( req.getParameter("name").length() > MAX_NAME_LENGTH ){
				session.setAttribute("toolongValue", "name");
				return false;
			}
		}
		session.setAttribute("name", req.getParameter("name"));

		//check value( keycode )
		if ( req.getParameter("keycode") == null
				|| req.getParameter("keycode").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "keycode");
			return false;
		}else{
		    // check value length
			if ( req.getParameter("keycode").length() > MAX_KEYCODE_LENGTH ){
				session.setAttribute("toolongValue", "keycode");
				return false;
			}
		}

		//check value( keycode2 )
		if ( req.getParameter("keycode2") == null
				|| req.getParameter("keycode2").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "keycode2");
			return false;
		}else{
		    // check value length
			if ( req.getParameter("keycode2").length() > MAX_KEYCODE_LENGTH ){
				session.setAttribute("toolongValue", "keycode2");
				return false;
			}
		}
		// Check errors
		// check new keycode and confirm keycode
		if ( !(req.getParameter("keycode").equals(req.getParameter("keycode2"))) ){
			session.setAttribute("notMatchKeycode","y");
			return false;
		}

		return true;
	}

	/**
	 *  ログイン時の入力値をチェック
	 * @param session HTTP セッション
	 * @param req HttpServletRequest
	 */
	boolean checkLoginValue(HttpSession session, HttpServletRequest req){
		// check the getting pcmail
		if ( req.getParameter("pcmail") == null
				|| req.getParameter("pcmail").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "pcmail");
			return false;
		}
		else{
	        // check value length
			if ( req.getParameter("pcmail").length() > MAX_PCMAIL_LENGTH ){
				session.setAttribute("toolongValue", "pcmail");
				return false;
			}
		}
		// pcmail is saved before the password check, so it stays in the session even when the
		// password is missing or too long.
		session.setAttribute("pcmail", req.getParameter("pcmail"));

		//check value( password )
		if ( req.getParameter("password") == null
				|| req.getParameter("password").length() <= 0){
		    // request null
			session.setAttribute("notInputValue", "password");
			return false;
		}
		else{
			// check value length
			if ( req.getParameter("password").length() > MAX_PASSWORD_LENGTH ){
				session.setAttribute("toolongValue", "password");
				return false;
			}
		}
		// The password is not stored here; service saves it only after both authentication and the
		// XGate lookup succeed.
		return true;
	}

	/* ====================================================================== */

	/**
	 * 指定のページに移動
	 * @param page ページ名
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 */
	private void gotoPage(String page, HttpServletRequest req, HttpServletResponse res) throws IOException,
			ServletException {

		// Example: page "menu.jsp" becomes "/form/nissho/menu.jsp", which a leading slash makes
		// relative to the context root.
		RequestDispatcher dispatch =
		req.getRequestDispatcher(new StringBuffer(URL_PREF).append(page).toString());

		// A null dispatcher forwards nothing and leaves the response as it is.
		if (dispatch != null) {
			// Every branch of service returns right after calling gotoPage, so no second forward
			// is attempted on the same response.
			dispatch.forward(req, res);
		}
	}
}
