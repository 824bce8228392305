/*
 * Registers the terminal's device ID as the signed-in account's sub ID for easy login. executeImpl
 * gets the ID and rejects an empty one. It reports "already registered" when the ID is this
 * account's own sub ID or belongs to another account. Otherwise it stores the ID through the
 * account manager and puts the account back on the context. Each outcome is an error or
 * information page whose link, from getReturnPageURL, leads to the message list menu.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;

/**
 * デバイスIDをアカウントに登録する.
 */
public class EasyLoginSetAction extends AuthenticateStateCommandAction {
	public EasyLoginSetAction() {
		super();
	}

    /**
     * 認証済みアカウントにデバイスIDを登録する
     *
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    public String executeImpl(HttpServletRequest req,
        HttpServletResponse res) throws ServletException, IOException {

        XGateContext xgContext = XGateContext.getInstance(req);
        GateAccountManager accountManager = xgate().getAccountManager();
        GateAccount account = xgContext.getAccount();

        String device_id = xgContext.getDeviceID();
        if (Text.isEmpty(device_id)) {
            // i-mode は utn 付きのフォーム (この登録フォーム) でのみ端末IDを送るため、このリクエストから読む
            xgContext.parseMore(req);
            device_id = xgContext.getDeviceID();
        }
        // Still empty after the request is parsed again, so there is nothing to register.
        if (device_id == null || device_id.length() == 0) {
            showErrorPageDeviceIdEmpty(req, res, xgContext);
            return null;
        }
        if (device_id.equals(account.getSubID())) {
            showInfoDeviceIdAlreadyRegisted(req, res, xgContext);
            return null;
        }

        try {
            // A hit here means some account holds the ID; the account's own ID was handled above,
            // so this gets the same already-registered message.
            if (accountManager.getAccountFromSubID(device_id) != null) {
                // すでにデバイスIDが他のアカウントに登録されている
                showInfoDeviceIdAlreadyRegisted(req, res, xgContext);
                return null;
            }
        } catch (NamingException e) {
            // A directory lookup failure is passed on as ServletException rather than shown as a
            // page.
            throw new ServletException(e); 
        }
        accountManager.modifyAccount(account, xgContext.getDeviceID());
        // Puts the modified account back so the context holds it with its new sub ID.
        xgContext.setAccount(account);
        showInfoDeviceIdModifySuccess(req, res, xgContext);

        return null;
	}

	/**
	 * デバイスIDが取得できなかった場合のエラー
	 * 
	 * @param req
	 * @param res
	 * @param xgContext
	 * @throws IOException
	 */
    private void showErrorPageDeviceIdEmpty(HttpServletRequest req,
            HttpServletResponse res, XGateContext xgContext) throws IOException {
        GateAccount account = xgContext.getAccount();
        xgContext.showError(res, xgate().getResourceString(account.getLanguage(), "GET_SUBID_ERROR"), getReturnPageURL(req, xgContext));
    }
	
	/**
	 * すでにデバイスIDが登録済である
	 * 
	 * @param req
	 * @param res
	 * @throws IOException
	 */
    private void showInfoDeviceIdAlreadyRegisted(HttpServletRequest req,
            HttpServletResponse res, XGateContext xgContext) throws IOException {
        GateAccount account = xgContext.getAccount();
        xgContext.showInformation(res, xgate().getResourceString(account.getLanguage(), "SUBID_ALREADY_REGISTED"), getReturnPageURL(req, xgContext));
    }
    
	/**
	 * 情報を修正しました
	 * 
	 * @param req
	 * @param res
	 * @throws IOException
	 */
    private void showInfoDeviceIdModifySuccess(HttpServletRequest req,
            HttpServletResponse res, XGateContext xgContext) throws IOException {
        GateAccount account = xgContext.getAccount();
        xgContext.showInformation(res, xgate().getResourceString(account.getLanguage(), "MODIFY_SUBID_COMPLETE"), getReturnPageURL(req, xgContext));
    }

    /**
     * Builds a link to SHOW_MESSAGELIST_MENU, leaving the %%servlet%% placeholder for page output.
     * The id comes from the context's sub ID, or else the request's "subno", URL-encoded in UTF-8.
     * For sub ID "a b" the link is "%%servlet%%?cmd=SHOW_MESSAGELIST_MENU", the writer's amp, then
     * "id=a+b". PDA terminals get "&palm=yes" added with a literal ampersand, unlike id, which
     * uses writer.getAmp().
     */
    private String getReturnPageURL(HttpServletRequest req, XGateContext xgContext) {
        GateWriter writer = xgContext.getWriter();
        
        // 表示先
        String dest = "%%servlet%%?cmd=SHOW_MESSAGELIST_MENU";
        if (!Text.isEmpty(xgContext.getSubID())) {
            dest = new StringBuffer().append(dest).append(writer.getAmp()).append("id=").append(encodeParameter(xgContext.getSubID())).toString();
        } else if (!Text.isEmpty(req.getParameter("subno"))) {
            dest = new StringBuffer().append(dest).append(writer.getAmp()).append("id=").append(encodeParameter(req.getParameter("subno"))).toString();
        }
        if (xgContext.isPDA()) {
            dest = new StringBuffer().append(dest).append("&palm=yes").toString();
        }
        return dest;
    }

    private static String encodeParameter(String value) {
        try {
            // If encoding fails, an empty string is returned, so the id parameter is sent with no
            // value.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
