/*
 * Reply-all variant: overriding isReplyAll to return true makes the parent action also copy the
 * original To and Cc into Cc.
 */
package jp.co.pellarex.xgate.cmd;

/**
 * メッセージの全員への返信作成画面を表示<br>
 * 差出人に加え、元メールのTo・Cc (自分を除く) をCcとする。
 */
public class ReplyMessageAllEntryAction extends ReplyMessageEntryAction {

	protected boolean isReplyAll() {
		return true;
	}
}
