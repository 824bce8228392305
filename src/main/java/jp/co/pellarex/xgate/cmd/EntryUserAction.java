/*
 * Handles the form that sets a user's password under a new key. It reads the user, pass and key
 * parameters and checks that key and password are non-empty ASCII. It looks the account up by sub
 * ID and confirms the password against the copy decoded with the session's signon key. It then
 * stores the password under the new key, saves the change through the account manager, and on
 * success renders the config_fine page with a link back into the ENTRY command.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.URLString;
import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GateAccountManager;

public class EntryUserAction extends CommandAction {
    XGate xgate() {
        return (XGate) getServlet();
    }

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        XGateContext terminal = getXGateContext(req, res);

        GateAccountManager accountManager = xgate().getAccountManager();

        try {
        	
        	String user = (String)(req.getParameter("user"));
        	String password = (String)(req.getParameter("pass"));
        	String key = (String)(req.getParameter("key"));

        	// The format checks come before any account lookup, so malformed input never reaches
        	// the account manager.
        	if (Text.isEmpty(key) || Text.isEmpty(password) ||
        			!Code.isAscii(key) || !Code.isAscii(password)) {
        		// The error page gets a %%servlet%% URL carrying the user parameter, the same form
        		// used by the later INVALID_INPUT and MODIFY_ACCOUNT_FAILED errors.
        		terminal.showErrorID(res, "INVALID_INPUT", new URLString("%%servlet%%").add("user", user).toString());
                return null;
        	}

        	GateAccount     old_account = accountManager.getAccountFromSubID(user);

        	if (old_account == null) {
        	    terminal.showErrorID(res, "INVALID_ACCOUNT");
        	    return null;
        	}

        	// the key code checked by SIGNON must read the current password
        	String signonKey = (String)req.getSession().getAttribute("xgate.signon.key");
        	// A missing signon key fails here the same way as a wrong password.
        	if (signonKey == null || !password.equals(old_account.getPassword(signonKey))) {
        		terminal.showErrorID(res, "INVALID_INPUT", new URLString("%%servlet%%").add("user", user).toString());
        		return null;
        	}
        	
        	// A second lookup gives the object that is edited and passed to modifyAccount
        	// alongside the untouched old_account.
        	GateAccount     new_account = accountManager.getAccountFromSubID(user);
        	new_account.setCrypt(1);

        	terminal.setLocale(xgate().getUserLocale(old_account.getLanguage()));
        	new_account.setPassword(key, password);
        	new_account.setNotificationPassword(password);
            // The change-password flag is cleared because a new password has just been set.
            new_account.setIsChangePassword(0);
            
        	boolean bmodify = accountManager.modifyAccount(old_account, new_account);
            
        	// start with new account
        	if( bmodify == false ){
                terminal.showErrorID(res, "MODIFY_ACCOUNT_FAILED", new URLString("%%servlet%%").add("user", user).toString());
                return null;
        	}

        	showAccessPage(req, res, new_account, terminal);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (GeneralSecurityException e) {
            e.printStackTrace();
        }catch (XGateException e) {
            // The user parameter is read again from the request because the local user variable is
            // out of scope in this handler.
            terminal.showErrorID(res, "INVALID_INPUT", new URLString("%%servlet%%").add("user", req.getParameter("user")).toString());
        }catch (NamingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showAccessPage(HttpServletRequest req, HttpServletResponse res, GateAccount account, XGateContext terminal) throws IOException {

        String url = convertHomeURL(req, terminal, account);
        
        // These placeholders are substituted into the config_fine template.
        String[][] tags = {{"%%user%%", account.getSubID()}, {"%%url%%", url}};
            
        terminal.printPage(res, "config_fine", tags);
    }

    /**
     * Builds the link to the ENTRY command for this account. For example, request URI /xg/servlet,
     * a PDA terminal and sub ID abc give /xg/servlet?cmd=ENTRY&id=$SUBID&palm=yes, which becomes
     * /xg/servlet?cmd=ENTRY&id=abc&palm=yes.
     */
    private String convertHomeURL(HttpServletRequest req, XGateContext terminal, GateAccount account) {
        String url = new StringBuffer(req.getRequestURI()).append("?cmd=ENTRY&id=$SUBID").toString();
        if (terminal.isPDA()) {
            url = new StringBuffer(url).append("&palm=yes").toString();
        }
            
        String[][] tags = {{"$SUBID", account.getSubID()}};
        String line = new String(url);
        for (int n = 0; n < tags.length; n++) {
            // Only the first occurrence of each tag is replaced.
            int pos = line.indexOf(tags[n][0]);
            if (pos >= 0) {
                String left = line.substring(0, pos);
                String right = line.substring(pos + tags[n][0].length());
                line = new StringBuffer(left).append(tags[n][1]).append(right).toString();
            }
        }
        return line;
    }
}
