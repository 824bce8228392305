/*
 * Deletes each message whose encoded UID appears in the "select" parameter values, then closes and
 * reopens the mailbox and runs SHOW_TITLE. Each message is checked first: the mailbox must not be
 * read-only, and the UID must map to a message number whose flags lack the deleted bit. Unless the
 * account uses POP, messages are copied to trash when a trash box exists and is not the open box,
 * with one create-and-retry. The first XGateException stops the loop, leaving earlier messages
 * already deleted, and an error page pointing to ST shows the exception's message and code.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.account.GateAccount;

/**
 * 選択されたメールを削除する際に実行されるアクションです。
 */
public class DeleteSelectMessagesAction extends
		AuthenticateStateCommandAction {
	@Override
	public String executeImpl(HttpServletRequest req,
			HttpServletResponse res) throws IOException {
		XGateContext xgContext = XGateContext.getInstance(req);
		MailerContext context = xgContext.getMailerContext();
		GateWriter writer = xgContext.getWriter();

		try {
			String[] deleteUids = req.getParameterValues("select");
			for (int i = 0; i < deleteUids.length; i++) {
				MessageUid selectUid = MessageUid.createFromEncodeString(deleteUids[i]);
				deleteMessage(xgContext, selectUid);
			}
			// The box is closed and selected again once, after all deletions, not after each one.
			if (context.isSelected()) {
				context.closeMailbox();
			}
			GateAccount account = xgContext.getAccount();
			// POP and APOP accounts use reselect instead of select.
			if (account.isUseApop() || account.isUsePop()) {
				context.reselect();
				return "SHOW_TITLE";
			}

			context.select();
			return "SHOW_TITLE";
		} catch (XGateException xe) {
			xgContext.showError(res, xe.getMessage(),
					writer.getMessageDest("ST"),
              xe.getCode());
      
			return null;
		}
	}

	/**
	 * 指定されたメールが実在するかを確認します。
	 * @param uid UIDを入力
	 * @param terminal
	 * @throws XGateException 該当メールが存在しない、またはフラグが取得できないか削除済みの場合
	 */
	public void checkMessageAlive(MessageUid uid, XGateContext terminal)
			throws XGateException {
		// A UID with no message number in the open box counts as missing (code 100).
		Long luid = terminal.getMailerContext().getMessageNumberFromUid(uid);
		if (luid == null) {
			Logger.trace("(isMessageAlive)luid == null");
			throw new XGateException(getResourceString(terminal, "MAIL_NOBODY"),100);
		}

		// Null flags count as deleted, and so does any value with bit 1 set: flags 3 gives 3&1=1
		// and is rejected, while flags 2 gives 0 and passes.
		Integer flags = terminal.getMailerContext().getMessageFlags(uid);
		// ビット 1 は削除済みフラグ
		if ((flags == null) || (flags.intValue() & 1) > 0){
			Logger.trace("(isMessageAlive)message deleted");
			throw new XGateException(getResourceString(terminal, "MAIL_NOBODY"),100);
		}
	}

	/**
	 * 指定されたメールが削除可能かどうかを判定します。
	 * @param uid
	 * @param terminal
	 * @throws XGateException 削除不能の場合
	 */
	public void checkDelete(MessageUid uid, XGateContext terminal)
			throws XGateException {
		if (terminal.getMailerContext().isMailboxReadOnly())
			throw new XGateException(getResourceString(terminal, "MAILBOX_READONLY"),300);

		// A null UID passes after only the read-only check, with no existence check.
		if (uid == null)
			return;

		checkMessageAlive(uid, terminal);
	}

	/**
	 * 指定したUIDの付けられたメッセージを削除します。
	 * @param uid
	 * @throws XGateException
	 */
	private void deleteMessage(XGateContext terminal, MessageUid uid)
			throws XGateException {
		GateAccount account = terminal.getAccount();
		MailerContext context = terminal.getMailerContext();

		// A null UID, or one whose string is "0", is rejected with INVALID_ITEM and code 100
		// before any mailbox call.
		if (uid == null || uid.toString().equals("0")) {
			Logger.trace("## uid NULL");
			throw new XGateException
			  (getResourceString(terminal, "INVALID_ITEM"),100);
		}

		checkDelete(uid, terminal);

		// POP accounts never use trash, so trash is null and the direct delete below applies.
		String trash = !account.isUsePop()
				? context.getTrashName() : null;

				// ゴミ箱指定なし、またはゴミ箱選択中→通常削除
				if (trash == null || context.isTrashSelected()) {
					if (!context.deleteMessage(uid)) {
						Logger.trace("## DELETE ERR 2");
						throw new XGateException
							(getResourceString(terminal, "MAIL_DEL_ERROR"),102);
					}
					return;
				} else {
					// ゴミ箱指定削除
					// 失敗したらゴミ箱を作成して１回リトライする
					boolean berror = true;
					for (int n = 0; n < 2; n++) {
						if (context.copyMessage(uid, trash)) {
							berror =  false;
							break;
						}
						if (n == 0) {
							context.createMailbox(trash);
						}
					}

					// Codes separate the failures: 103 when both copies to trash fail, 102 when
					// the delete itself fails.
					if (berror) {
						Logger.trace("## DELETE ERR 1");
						throw new XGateException
							(getResourceString(terminal, "MAIL_DEL_ERROR"),103);
					}

					if (!context.deleteMessage(uid)) {
						Logger.trace("## DELETE ERR 2");
						throw new XGateException
						 (getResourceString(terminal, "MAIL_DEL_ERROR"),102);
					}
				}
	}
}
