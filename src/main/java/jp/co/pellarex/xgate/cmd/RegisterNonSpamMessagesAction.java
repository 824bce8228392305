/*
 * Marks selected messages as not spam. Each UID in the select parameter that still exists and
 * lacks the delete flag is passed to SpamAction, the dictionary is flushed once, and the title
 * list follows.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.spam.SpamAction;

public class RegisterNonSpamMessagesAction extends AuthenticateStateCommandAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res) throws IOException {

        XGateContext xgContext = XGateContext.getInstance(req);
        String[] uids = req.getParameterValues("select");
        // A request with no select values skips the loop but still flushes the dictionary.
        for( int i = 0; uids != null && i < uids.length; i++ ) {
            MessageUid uid = MessageUid.createFromEncodeString( uids[i] );
            if( checkMessageAlive( uid, xgContext ) ) {
                // Passes false where RegisterSpamMessagesAction passes true.
                SpamAction.registSpamMessage(xgate(),xgContext,uid,false);
            }
        }
        SpamAction.flushDictionary(xgate());
        return "SHOW_TITLE";
    }

    /**
     * そのメッセージがまだ有効化
     * @param uid
     * @param terminal
     * @return true = 有効
     */
    public boolean checkMessageAlive(MessageUid uid, XGateContext terminal ) {
        // A message counts only if its UID still maps to a message number and its flags are known.
        // For example, flags 3 give 3 & 1 = 1 and it is skipped, while flags 2 keep it.
        Long luid = terminal.getMailerContext().getMessageNumberFromUid( uid );
        if( luid==null )
            return false;
        Integer flags = terminal.getMailerContext().getMessageFlags( uid );
        // 削除フラグ(1)が立っていれば無効
        if( flags == null || (flags.intValue() & 1) > 0)
            return false;
        return true;
    }
}
