package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.cmd.helper.PublicAddressbookAction;

public class SearchPhoneEntryAction extends PublicAddressbookAction {

    /** the max count of search result. */
    final static int MAX_SEARCH = 35;

    /**
     * Command Impl
     * 
     * @param req httpRequest
     * @param res httpResponse
     * @return next command jsp name
     * @throws IOException
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {

        // showSearchEntry writes the page itself, so null is returned and nothing is forwarded.
        showSearchEntry(req, res, "SPH", "ST", 0);
        return null;
    }
}
