/*
 * Shows the public address book search entry form through showSearchEntry, passing
 * MAIL_ADDRESS_SEARCH, SMM and id 0, and writes nothing else.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.cmd.helper.PublicAddressbookAction;

/**
 * ldap_searchentry表示プロセス
 */
public class MailAddressSearchEntryAction extends PublicAddressbookAction {
    static final int MAX_SEARCH = 35;
    
    public MailAddressSearchEntryAction() {
        super();
    }
    
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws IOException {
        
        showSearchEntry(req, res ,"MAIL_ADDRESS_SEARCH","SMM",0);
        
        return null;
    }
}
