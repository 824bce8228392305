/*
 * Shows the message list of the currently selected mailbox. On PC terminals it first clears the
 * draft and the "PublicAddressBook" session entry. In TBS IMAP mode it keeps the sort key in the
 * "imapsort" session attribute and toggles the sort direction when the same key is requested
 * again. It then reopens the mailbox without expunging, runs the spam filter or builds a
 * filter-training notice, and renders MessageListPage with that notice.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.ImapMailerContext;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.MessageListPage;
import jp.co.pellarex.xgate.spam.DictionaryStatus;
import jp.co.pellarex.xgate.spam.SpamAction;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.Utils;

/**
 * WebMailオードメニューのメールボックスの一覧表示画面を表示<br>
 * リクエスト発行時に指定されたメールボックスのメッセージ一覧を表示する。
 *
 *
 */
public class ShowTitleAction extends AuthenticateStateCommandAction {
	static int _maxSendSubjectLength = 100;
	
	/**
	 * Webmailオードメニュー画面を表示<br>
	 * 現在選択されているメールボックスのメッセージ一覧を表示する。<br>
	 * メールボックスを変更した場合は、変更されたメールボックスのメッセージ一覧を表示する。<br>
	 *
	 * @#@$PC,PDA,MOBILE
	 *
	 * @param req     HttpServletRequest
	 * @param res     HttpServletResponse
	 *
	 * @return 常にnull
	 * 
	 * @throws IOException
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)
		throws IOException {

		HttpSession session = req.getSession();
		XGateContext	xgContext = XGateContext.getInstance(session);
		MailerContext context = xgContext.getMailerContext();

		if (xgContext.isPC()) {
			// PCの場合、作成途中メッセージをクリアする
			ComposeMessage.reset(session);
			session.removeAttribute("PublicAddressBook");

			// TBS向けかつIMAPモードの場合のソート処理
			if (conf().isCustomerTBS() && !xgContext.isUsePop()) {
				// The cast relies on a non-POP account always having an IMAP mailer context; any
				// other context type here would throw ClassCastException.
				ImapMailerContext imap = (ImapMailerContext)context;
				String acmd = HtmlTool.getSafeParameter(req, "acmd");

				// "imapsort" carries the active sort key across requests; an empty value marks the
				// first list shown in this session.
				String imapsort = (String)session.getAttribute("imapsort");
				if( Text.isEmpty(imapsort) ){
					//初回
					if (xgContext.getAccount().isShowMessageListNewer()){
						// On first display the account's newest-first preference decides whether
						// the initial UID order is reversed.
						imap.setReverse();
					}
					session.setAttribute("imapsort","UID");
					imap.setSort("UID");

				}else if( acmd != null ){
					//メールボックス変更・再読込以外の場合
					if( !("CHANGE_MAILBOX".compareToIgnoreCase(acmd) == 0 || "RELOAD".compareToIgnoreCase(acmd) == 0) ){
						// The stored key is compared case-sensitively, while the branches below
						// compare case-insensitively. For example, stored "DATE" with acmd "DATE"
						// while sorting by date reverses the order.
						if(imapsort.compareTo(acmd) == 0) {

							//同じソートキーが指定された場合はsort順を反転
							if( ("DATE".compareToIgnoreCase(acmd) == 0) && (imap.isSortDate()) ){
								imap.setReverse();
							}else if( "SIZE".compareToIgnoreCase(acmd) == 0 && imap.isSortSize()){
								imap.setReverse();
							}else if( "UID".compareToIgnoreCase(acmd) == 0 && !imap.isSortDate() && ! imap.isSortSize() ){
								imap.setReverse();
							}

							// The account's newest-first flag is kept in step with the toggled
							// direction, so later first displays keep the user's last choice.
							if(!imap.isReverse()) {
								xgContext.getAccount().setIsShowMessageListNewer(false);
							}else {
								xgContext.getAccount().setIsShowMessageListNewer(true);
							}
						}else if( !Text.isEmpty(acmd) &&
									("DATE".compareToIgnoreCase(acmd) == 0 ||
									 "SIZE".compareToIgnoreCase(acmd) == 0 ||
									 "UID".compareToIgnoreCase(acmd) == 0) ) {
							// A recognised new key replaces the stored one; the current direction
							// is left as it is.
							session.setAttribute("imapsort",acmd);
							imap.setSort(acmd);
						}else{
							//acmdが謎の文字列の場合はsortを変更しないで一覧出力(acmdなしと同じ扱い)
							session.setAttribute("imapsort",imapsort);
							imap.setSort(imapsort);
						}
					}else{
						//メールボックス変更時はsort順をリセット
						if(imap.isReverse()) {
							xgContext.getAccount().setIsShowMessageListNewer(true);
						}else {
							xgContext.getAccount().setIsShowMessageListNewer(false);
						}
						session.setAttribute("imapsort","UID");
						imap.setSort("UID");
					}
				}else{
					// With no acmd the stored key is applied again, so a plain redisplay keeps the
					// previous sort.
					session.setAttribute("imapsort",imapsort);
					imap.setSort(imapsort);
				}
			}
		}
		// An already selected mailbox is closed without expunge before select(), so messages
		// flagged for deletion stay in the mailbox.
		if (context.isSelected())
			context.closeMailboxNoExpunge();
    	
		context.select();
		//スパムフィルタ処理
		String subcmd = HtmlTool.getSafeParameter(req, "acmd");
		//現在選択されているメールボックスの名前
		String mbox = context.getMailbox().getName();

		Envelope[] spams = null;
		String info = "";
		// Filtering is skipped inside the spam mailbox itself. If doSpamFilter throws, the error
		// is logged, spams stays null and the notice is still built from that null result.
		if(SpamAction.isAvailableSpamFilter(xgate())) {//どちらか一方の迷惑メールフィルタが有効な場合
			if(!mbox.equals(conf().getSpamMailboxName())) {//現在のメールボックスが迷惑メールBOXでない時に迷惑メールフィルタ処理
				try {
					spams = SpamAction.doSpamFilter(xgate(), xgContext);
				} catch (Exception e) {
					Logger.error(e);}
				info = SpamAction.getInformationMessage(spams, conf());
			}
		} else {
			// メインメールのスパムフィルタが有効の時
			if(xgContext.getAccount().isUseSpamFilter() && conf().isUseSpamFilter()) {
				// For SpamAssassin on IMAP the notice lists each shortfall against 100 trained
				// messages and 3000 words. For example, 40 spam messages gives "60件不足".
				if(!context.getAccount().isUsePop() && context.isUseSpamAssassinFilter()) {//スパムアサシンフィルタを使う
					DictionaryStatus st =
						SpamAction.getDictionaryStatus(getServlet().getServletContext());
					info = "迷惑メールフィルタが有効ではありません<br>";
					if(st.getBadMessageCount() < 100) {
						info = info + "・迷惑メール学習件数が" + (100 - st.getBadMessageCount()) + "件不足<br>";
					}
					if(st.getGoodMessageCount() < 100) {
						info = info + "・通常メール学習件数が" + (100 - st.getGoodMessageCount()) + "件不足<br>";
					}
					if(st.getBadWordCount() < 3000) {
						info = info + "・迷惑メール単語数が" + (3000 - st.getBadWordCount()) + "個不足<br>";
					}
					if(st.getGoodWordCount() < 3000) {
						info = info + "・通常メール単語数が" + (3000 - st.getGoodWordCount()) + "個不足";
					}
				}
			}
		}
		// RELOAD reselects the mailbox and passes a null UID; otherwise the request's UID decides
		// the display position.
		if ("RELOAD".equals(subcmd)) {
			//メッセージ一覧再取得の場合
			context.reselect();
			new MessageListPage(xgate()).show(req, res, null, info);
			return null;
		} else {
			//通常のメッセージ一覧表示（表示位置はMessageListPage#showメソッド参照）
			new MessageListPage(xgate()).show(req, res, Utils.getUID(req), info);
			return null;
		}
	}
}
