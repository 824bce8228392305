/*
 * Builds the account settings page "setup_account". It renders one filter fragment and one
 * matching script fragment for each of the conf().getMaxFilter() slots, plus a password section
 * keyed by the session "keycode". It picks which IMAP/POP option is selected and fills a tag table
 * from the account, falling back to the configured default servers. The page is printed with the
 * ENABLE_SPAM_FILTER symbol only when both the configuration and the account enable the spam
 * filter.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.UrlParser;
import jp.co.pellarex.xgate.FilterCondition;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateException;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.Language;

/**
 *	アカウント設定画面のエントリ処理
 */

public class SetupAccountAction extends AuthenticateStateCommandAction {
	/**
	 *	サーブレットのメインエントリポイント
	 */
	public String executeImpl(HttpServletRequest req, HttpServletResponse res)throws IOException {
		HttpSession session = req.getSession();
		XGateContext terminal = XGateContext.getInstance(session);

		showSetupAccountEntry(res, session, terminal, HtmlTool.getSafeParameter(req, "open_mailbox"));
		return null;
	}

	// アカウント設定画面のエントリ
	private void showSetupAccountEntry(HttpServletResponse res,
			 HttpSession session, XGateContext xgContext, String mailboxName)
				throws IOException {
		GateAccount account = xgContext.getAccount();
		GateWriter writer = xgContext.getWriter ();

		// The default mail server is used only below, when the account has no IMAP host (null) or
		// IMAP port (0).
		String mailHost = conf().getDefaultMailServer ().getHostName ();
		int mailPort = conf ().getDefaultMailServer ().getPort ();
		
		FilterCondition[] filters = account.getFilters ();

		// フィルター用エントリ
		StringBuffer filter_area = new StringBuffer ();
		StringBuffer filter_script = new StringBuffer ();

		// The slot count comes from the configuration, not from the stored filters, so extra
		// stored filters are not shown. With a maximum of 5 and 2 stored filters, slots 3 to 5
		// render with value "", type 0 selected and "include" selected.
		for ( int n=0; n<conf ().getMaxFilter (); n++ ) {
			int filterType;
			boolean filterInclude;
			if ( filters != null && n < filters.length ) {
				filterType = filters[n].getType ();
				filterInclude = filters[n].isInclude ();
			} else {
				filterType = 0;
				filterInclude = true;
			}

			// %%num%% is 1-based, so slot n = 0 renders as "1".
			String[][] tags = {
					{"%%num%%", Integer.toString (n+1) },
					{"%%filter_value%%", (filters != null && filters.length > n ? filters[n].getValue () : "") },
					{"%%type_0%%", (filterType == 0) ? "selected" : "" },
					{"%%type_1%%", (filterType == 1) ? "selected" : "" },
					{"%%type_2%%", (filterType == 2) ? "selected" : "" },
					{"%%type_3%%", (filterType == 3) ? "selected" : "" },
					{"%%type_4%%", (filterType == 4) ? "selected" : "" },
					{"%%include%%", filterInclude ? "selected" : "" },
					{"%%noinclude%%", filterInclude ? "" : "selected" }
				};

			filter_area.append (xgContext.replaceStringFromTemplate ("setup_account_filter", tags));
			// The same tag table fills the "account_filter" script include, so each script
			// fragment carries the same number and values as its HTML fragment.
			filter_script.append (xgContext.replaceString(writer.geIincludeString("account_filter", "scr", xgContext.getLocale()), tags));
		}

		// アカウントパスワード情報
		StringBuffer password_area = new StringBuffer ();
		String keyCode = (String)session.getAttribute("keycode");

		// If getPassword throws XGateException, the section is still rendered with an empty
		// password and the same key.
		try {
			String[][] passwordTags = { {"%%password%%", account.getPassword (keyCode)}, {"%%key%%", keyCode} };
			password_area.append (xgContext.replaceStringFromTemplate ("setup_account_password", passwordTags));
		} catch (XGateException e) {
			String[][] passwordTags = { {"%%password%%", ""}, {"%%key%%", keyCode} };
			password_area.append (xgContext.replaceStringFromTemplate ("setup_account_password", passwordTags));
		}

		// IMAPのリスト
		int flag_imap = 0;
		// flag_imap stays 0 for POP accounts, so no IMAP option is selected. Otherwise the
		// account's own IMAP kind wins, then the configured default. For example, an account with
		// none of the three kinds under a Mirapoint configuration gives 3; with neither
		// configuration flag it gives 1.
		if ( !account.isUsePop ()  ) {
			if ( account.isGenericIMAP() ) {
				flag_imap = 1;
			} else if ( account.isCourierIMAP() ) {
				flag_imap = 2;
			} else if ( account.isMiraIMAP() ) {
				flag_imap = 3;
			} else if ( conf().isMirapointImap() ) {
				flag_imap = 3;
			} else if ( conf().isCourierImap() ) {
				flag_imap = 2;
			} else {
				flag_imap = 1;
			}
		}

		// インデックス選択
		boolean bindex = Text.parseInt (conf ().get ("index_type"), 0) > 0;

				// In the table below, a null SMTP host or port 0 falls back to the default SMTP
				// server, and the IMAP host and port fall back to mailHost and mailPort. The index
				// radio follows the configuration's "index_type" (> 0 checks index_1), not the
				// account. Keycode-less mode blanks both the password section and its check
				// script.
				String   trash = account.getTrash ();
				
        // 書き換えテーブル
		String[][] tags = {
						{"%%telno%%", account.getCellularPhoneNumber() },	// 接続モバイル電話番号
						{"%%subid%%", account.getSubID() },		// SUB ID
						{"%%smtphost%%", account.getSmtpServer().getHostName() == null ?
						          conf().getDefaultSmtpServer().getHostName() :
						          account.getSmtpServer().getHostName() },
						{"%%smtpport%%", account.getSmtpServer().getPort() == 0 ?
								  String.valueOf(conf().getDefaultSmtpServer().getPort()) : 
								  String.valueOf(account.getSmtpServer().getPort()) },
						{"%%smtpfqdn%%", account.getFqdn() == null ? "" : account.getFqdn() },
						{"%%mailhost%%", account.getImapHostName() == null ?
						          mailHost :
						          account.getImapHostName() },
						{"%%mailport%%", account.getImapPort() == 0 ? 
						          String.valueOf(mailPort) : 
								  String.valueOf(account.getImapPort()) },
						{"%%trash%%", Text.isEmpty (trash) ? "" : trash },	// ごみ箱フォルダ名

						{"%%login%%", account.getLoginName() },		//  メールアカウントログイン名
						{"%%email%%", account.getMailAddress() },		// メールアドレス(addr-spec)
						{"%%fullname%%", account.getFullName() },			// フルネーム
						{"%%list_new%%", account.isShowMessageListNewer() ? "checked" : "" },		// 最新順でのリスト表示
						{"%%send_bcc%%", account.isSendBcc() ? "checked" : "" },		// BCCアドレス自動入力
						{"%%recent_mail%%", (account.isNotifyNewMessage() ? "yes" : "") },		// 新着メールお知らせ設定
						{"%%reply_mail%%", (account.getReplyAddress())},// Replyアドレス
						{"%%bcc_mail%%", account.getBccAddress() },				// BCCアドレス
						{"%%filter_area%%", filter_area.toString() },
						{"%%allread_yes%%", (account.isUseFilter() ? "" : "checked")},
						{"%%allread_no%%", (account.isUseFilter() ? "checked" : "")},
						//SPAMフィルター
						{"%%is_use_spam_filter%%", (account.isUseSpamFilter() ? "checked" : "")},
						{"%%link_or%%", (account.isAndLink() ? "" : "checked")},
						{"%%link_and%%", (account.isAndLink() ? "checked" : "")},
						{"%%index_0%%", bindex ? "" : " checked" },		// インデックス処理
						{"%%index_1%%", bindex ? " checked" : "" },		// インデックス処理
						{"%%select_imap%%", (flag_imap == 1) ? "selected" : "" },
						{"%%select_courier%%", (flag_imap == 2) ? "selected" : "" },
						{"%%select_mira%%", (flag_imap == 3) ? "selected" : "" },
						{"%%select_pop%%", (account.isUsePop() && !account.isUseApop() ? "selected" : "") },		// POPで登録 
						{"%%select_apop%%", (account.isUsePop() && account.isUseApop() ? "selected" : "") },		// APOPで登録

						{"%%password%%", conf().isKeycodeLessMode () ? "" : password_area.toString ()},	// 認証パスワード
						{"<!-- password check -->", conf().isKeycodeLessMode () ? "" : writer.geIincludeString("setup_account_password", "scr", xgContext.getLocale()) },	// 認証パスワード
						{"%%cellular_address%%", account.getCellularMailAddress() },	// Cellularアドレス
						{"%%open_mailbox%%", Text.isEmpty (mailboxName) ? "" : mailboxName },
						{"%%mailbox_button%%", xgContext.getWriter().getMailboxButton(xgContext, xgate())},
						{"<!-- filter check -->", filter_script.toString()},
						{"%%invalid_value%%", UrlParser.encodeEscapeString("\"\\(),:;<>[]% ") },
						{"%%lang_ja%%", Language.Japanese.equals(account.getLanguage())?"checked":""},
						{"%%lang_en%%", Language.English.equals(account.getLanguage())?"checked":""},
						{"%%lang_system%%", Language.System.equals(account.getLanguage())?"checked":""},
				};
		// 条件を満たすときに　SPAMフィルタ設定部分を表示する
		ArrayList symbols = new ArrayList();
		// The SPAM filter section is shown only when both the configuration and the account enable
		// it.
		if (conf().isUseSpamFilter() && account.isUseSpamFilter()) symbols.add("ENABLE_SPAM_FILTER");

		// The symbols go to printPage as an Object array, so an empty list means no optional
		// section.
		xgContext.printPage (res, "setup_account", tags, symbols.toArray ());
	}
}
