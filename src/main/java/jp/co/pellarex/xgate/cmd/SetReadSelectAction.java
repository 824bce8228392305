/*
 * Applies ResetUnreadSelectAction's handling of a selected message, but changes its state by
 * calling modifyFlags with true and 2.
 */
package jp.co.pellarex.xgate.cmd;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.MailerContext;

public class SetReadSelectAction extends ResetUnreadSelectAction {
	protected void changeState(MessageUid selectUid, MailerContext context) {
		context.modifyFlags (selectUid, true, 2);
	}
}
