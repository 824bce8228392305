/*
 * Renders the mailbox message list, with one layout for PC terminals and another for mobile and
 * PDA terminals, chosen from the session's terminal type. The PC path works out a page size from
 * config, the account and a value stored in the session. It then finds the page holding the
 * requested UID, or the newest message, builds menu, sort-link and page-size fragments from
 * templates, and prints "msg_list" with a tag table and symbol flags. The mobile path uses a fixed
 * or account-set row count and starts from the request UID or the last rows. Both paths read
 * counts, UIDs and quota from the session's mailer context.
 */
package jp.co.pellarex.xgate.page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.ImapMailerContext;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.page.helper.MessageListPageHelper;
import jp.co.pellarex.xgate.page.helper.MessageListPageNavigator;
import jp.co.pellarex.xgate.page.helper.WebMessageListPageHelper;
import jp.co.pellarex.xgate.util.MailboxHelper;
import jp.co.pellarex.xgate.util.Utils;

/**
 * Keeps only the XGate reference as a field; every other value is looked up from the session or
 * request on each call.
 */
public class MessageListPage
{
    /** WEB版とPDA版の処理を保持します. */
    private XGate xgate = null;

    /**
     * コンストラクタ.
     * @param xgate WEB版とPDA版の処理を保持します.
     */
    public MessageListPage(XGate xgate) {
        this.xgate = xgate;
    }

    /**
     * メッセージの一覧を表示します.
     * @throws IOException ネットワーク障害が発生した場合.
     */
    public void show(
            HttpServletRequest req, HttpServletResponse res, MessageUid uid, String info)
    throws IOException
    {
        // Non-PC terminals are handed entirely to the mobile method, which takes only the request
        // and response, so the uid and info arguments are not used on that path.
        XGateContext xgContext = XGateContext.getInstance(req.getSession());
        if (!xgContext.isPC()) {
            /* PCでない場合の処理 */
            showMessageListMobilePDA(req, res);
            return;
        }

        MailerContext context = xgContext.getMailerContext();
        GateAccount account = xgContext.getAccount();

        // UIDに該当するメッセージが無い場合にはUIDはnullにします
        if (uid != null && context.getMessageNumberFromUid(uid) == null) {
            uid = null;
        }

        // The default is 20 when "title_size" is not configured; it is the fallback whenever a
        // later value does not parse or is zero or less.
        int defaultPageSize =
            xgate.conf().getInteger("title_size", 20);

        // The account's PC page size is parsed with defaultPageSize as its fallback, and a page
        // size stored in the session can still override it below.
        int pageSize = Text.parseInt(account.getMessageListPageSizePC(), defaultPageSize);

        // セッションに表示行数が保存されている場合には、セッションのデータを優先します
        HttpSession session = req.getSession();
        String webLines = req.getParameter("web_lines");
        // Only the "SET_WEB_LINES" command with a non-empty web_lines value writes the session
        // attribute, and the raw string is stored as sent.
        if ("SET_WEB_LINES".equals(req.getParameter("acmd")) &&
                webLines != null && webLines.length() > 0)
        {
            session.setAttribute("web_lines", webLines);
        }
        // Reading back from the session applies both a value just set and one stored by an earlier
        // request; e.g. account 30 with session "50" gives 50, and session "0" gives 0, which the
        // next check resets to the default.
        webLines = (String)session.getAttribute("web_lines");
        if (webLines != null && webLines.length() > 0) {
            pageSize = Text.parseInt(webLines, defaultPageSize);
        }
        // ０以下の場合はデフォルトの表示行数を設定します
        if (pageSize <= 0) {
            pageSize = defaultPageSize;
        }

        // 先頭・終端のメッセージのUIDを取得します
        MessageUid top_uid =
            context.getUidFromMessageNumber(
                    account.isShowMessageListNewer() ? Math.max(context.getTotalCount(), 0) : 0);
        // For newest-first lists the lookup uses message number getTotalCount(), otherwise 0; a
        // null result becomes UID 0, so toEncodeString in the tag table never runs on null.
        if( top_uid == null ) top_uid = new MessageUid(0L);
        MessageUid bottom_uid =
            context.getUidFromMessageNumber(
                    account.isShowMessageListNewer() ? 0 : Math.max(context.getTotalCount(), 0));
        if( bottom_uid == null ) bottom_uid = new MessageUid(0L);

        // クォータ情報を取得します
        long quota = context.getQuota();

        // このメソッドで使用するページングのナビゲーター
        MessageListPageNavigator pageNavi =
            new MessageListPageNavigator(
                    context.getTotalCount(), account.isShowMessageListNewer(), pageSize);
        // page 0 and top number 1 stay in effect when neither a UID nor a numeric page parameter
        // resolves.
        int page=0, pageTopNumber = 1;

        // Without a UID the list is anchored on message number getTotalCount() - 1, clamped at 0;
        // with 120 messages that is number 119.
        if (uid == null) {
            // UIDの指定が無い場合は最後のメッセージを基準にします
            uid =
                context.getUidFromMessageNumber(Math.max(context.getTotalCount() - 1, 0));
        }

        if (uid != null) {
            // UIDの指定がある（スクロールの結果、UIDが渡された場合など）
            Long lindex = context.getMessageNumberFromUid( uid );
            if( lindex == null ){
                pageTopNumber = 1;
            } else {
                // The navigator turns the message number into a page index and then into that
                // page's top message number.
                page = pageNavi.getPage(lindex.intValue());
                pageTopNumber = pageNavi.getPageTopNumber(page);
            }

            // 新しい順の場合には、選択したUIDの「前」のメッセージから page サイズ分を取得します
            if (account.isShowMessageListNewer()) {
                // In newest-first order the start UID moves back to pageTopNumber - pageSize + 1,
                // clamped at 0; with top 99 and size 20 that is number 80, so the helper reads the
                // page's lower end.
                uid =
                    context.getUidFromMessageNumber(Math.max(pageTopNumber - pageSize + 1, 0));
            }
        } else {
            // This branch runs only when the UID is still null after the fallback lookup; a
            // missing or non-numeric page makes Integer.parseInt throw NumberFormatException,
            // leaving page 0 and top number 1.
            String s = req.getParameter( "page" );
            try {
                page = Integer.parseInt( s );
                pageTopNumber = pageNavi.getPageTopNumber(page);

                if (account.isShowMessageListNewer()) {
                    uid =
                        context.getUidFromMessageNumber(Math.max(pageTopNumber - pageSize + 1, 0));
                }
            } catch (NumberFormatException e) {
                page = 0;
            }
        }

        String topMenu = "";
        String bottomMenu = "";
        // POP sessions get no submenu, so both menu tags stay empty strings.
        if (!xgContext.isUsePop()) {
            String searchMenu =
                (context.isSearchMode())
                ? xgContext.getIncludeTemplateString("msg_list_search_cancel")
                : xgContext.getIncludeTemplateString("msg_list_search");

            String menu;
            {
                String[][] tags = {{"%%search%%", searchMenu},{"%%inbox%%", xgate.conf().getInboxDisplayName()}};
                // The submenu is filled once with the search toggle and inbox name, then copied
                // with %%pos%% set to "top" and to "btm" to give the two menu placements.
                menu = xgContext.replaceStringFromTemplate("msg_list_submenu", tags);
            }

            {
                String[][] tags = {{"%%pos%%", "top"}};
                topMenu = xgContext.replaceString(menu, tags);
            }
            {
                String[][] tags = {{"%%pos%%", "btm"}};
                bottomMenu = xgContext.replaceString(menu, tags);
            }
        }

        String sorts = "";
        // Sort links are built only when isCustomerTBS is on and the session is not POP; otherwise
        // %%sorts%% is empty.
        if(xgate.conf().isCustomerTBS() && !xgContext.isUsePop()) {
            // TBS 用にソートテーブルを作成します
            final String[][][] tags = {
                    { { "%%acmd%%", "DATE" }, { "%%sort%%", (xgContext.getLocale() == Locale.JAPANESE) ? "日付順" : "date order" },{ "%%uid%%", "" } },
                    { { "%%acmd%%", "SIZE" }, { "%%sort%%", (xgContext.getLocale() == Locale.JAPANESE) ? "容量順" : "order of size" },{ "%%uid%%", "" } },
                    { { "%%acmd%%", "UID" }, { "%%sort%%", (xgContext.getLocale() == Locale.JAPANESE) ? "フォルダ到着順" : "order of uid" },{ "%%uid%%", "" } } };
            // The session's "imapsort" value, compared ignoring case, decides which of the DATE,
            // SIZE and UID links is highlighted; that one gets an arrow and the reverse or bold
            // template, and the others get the plain link template.
            final String acmd = (String)session.getAttribute("imapsort");
            if(!Text.isEmpty(acmd) && "DATE".compareToIgnoreCase(acmd) == 0) {
                // 日付順の表示に並び順の記号を付けます
                ImapMailerContext imap = (ImapMailerContext)xgContext.getMailerContext();
                if( imap.isReverse() ) {
                    // tags[0][1][1] is the %%sort%% label of the DATE row, so only the visible
                    // label gains the arrow.
                    tags[0][1][1] = tags[0][1][1] + "▲";
                } else {
                    tags[0][1][1] = tags[0][1][1] + "▼";
                }
                sorts = xgContext.replaceStringFromTemplate(imap.isReverse() ? "msglist_sort_link_reverse" : "msglist_sort_link_bold" , tags[0]);
                sorts += xgContext.replaceStringFromTemplate("msglist_sort_link", tags[1]);
                sorts += xgContext.replaceStringFromTemplate("msglist_sort_link", tags[2]);
            } else if( !Text.isEmpty(acmd) && "SIZE".compareToIgnoreCase(acmd) == 0 ) {
                sorts = xgContext.replaceStringFromTemplate("msglist_sort_link", tags[0]);
                ImapMailerContext imap = (ImapMailerContext)xgContext.getMailerContext();
                if( imap.isReverse() ) {
                    tags[1][1][1] = tags[1][1][1] + "▲";
                } else {
                    tags[1][1][1] = tags[1][1][1] + "▼";
                }
                sorts += xgContext.replaceStringFromTemplate(imap.isReverse() ? "msglist_sort_link_reverse" : "msglist_sort_link_bold", tags[1]);
                sorts += xgContext.replaceStringFromTemplate("msglist_sort_link", tags[2]);
            } else {
                // With no or any other "imapsort" value, UID order is highlighted, and its arrow
                // comes from the account's newest-first flag rather than from isReverse.
                sorts = xgContext.replaceStringFromTemplate("msglist_sort_link", tags[0]);
                sorts += xgContext.replaceStringFromTemplate("msglist_sort_link", tags[1]);
                if(account.isShowMessageListNewer()) {
                    tags[2][1][1] = tags[2][1][1] + "▲";
                } else {
                    tags[2][1][1] = tags[2][1][1] + "▼";
                }
                sorts += xgContext.replaceStringFromTemplate( account.isShowMessageListNewer() ? "msglist_sort_link_reverse" : "msglist_sort_link_bold", tags[2]);
            }
        }

        String pagesize = "";
        // The page-size widget shows the page size actually in effect and carries the current UID
        // in %%uid%%.
        final String web_line_tags[][][] = {{
                { "%%web_lines%%", Integer.toString(pageSize) },
                { "%%lines%%", (xgContext.getLocale() == Locale.JAPANESE) ? "１ページ表示件数" : "Page size" },
                { "%%set_web_lines%%", (xgContext.getLocale() == Locale.JAPANESE) ? "変更" : "Disp" },
                { "%%uid%%", uid == null ? "" : uid.toEncodeString() },
        }};
        pagesize = xgContext.replaceStringFromTemplate("msglist_web_lines", web_line_tags[0]);

        String mailboxName = context.getMailbox().getName();
        // topUid is looked up at pageTopNumber for %%page_top%%, and can differ from uid, which
        // may have been moved to the lower end of the page.
        MessageUid topUid = context.getUidFromMessageNumber(pageTopNumber);
        // The list body is rendered here by WebMessageListPageHelper, starting at uid for pageSize
        // rows; a negative quota leaves %%quota%% empty.
        final String tags[][] = {
                { "%%pages%%", pageNavi.createNavigationPage(xgate, xgContext, page), "no" },
                { "%%sorts%%", sorts },
                { "%%pagesize%%", pagesize },
                { "%%show_msglist%%", new WebMessageListPageHelper(xgate).show(
                        xgContext, uid, getResourceString(xgContext, "MAIL_DATE_WEB"), pageSize), "no" },
                { "%%uid%%", uid == null ? "" : uid.toEncodeString() },
                { "%%top_uid%%", top_uid.toEncodeString() },
                { "%%bottom_uid%%", bottom_uid.toEncodeString() },
                { "%%page_top%%", topUid == null ? "" : topUid.toEncodeString() },
                { "%%open_mailbox%%", Text.isEmpty(mailboxName) ? "" : mailboxName },
                { "%%mailbox_button%%", xgContext.getWriter().getMailboxButton(xgContext, xgate) },
                { "%%top_menu%%", topMenu, "no" },
                { "%%infomation%%", info != null ? info : "", "no" },
                { "%%bottom_menu%%", bottomMenu, "no" },
                { "%%searching%%", context.isSearchMode() ? getResourceString(xgContext, "SEARCHING") : "" },
                { "%%mailbox_name%%", MailboxHelper.create(context.getMailbox().getName(), context, xgate.conf()).getDisplayName()},
                { "%%quota%%", (quota >= 0) ? "(" + Long.toString(quota) + "%)" : "" },
                { "%%num_unseen%%", Integer.toString(context.getUnseenCount()) },
                { "%%num_total%%", Integer.toString(context.getTotalCount()) } };

        // These symbols go to printPage as flags; ENABLE_SPAM_FILTER is added only when both the
        // global setting and the account enable the spam filter.
        ArrayList<String> symbols = new ArrayList<String>();
        if (xgContext.isUsePop()) symbols.add("POP");
        if (account.hasAdminRight()) symbols.add("ADMIN");
        if (xgate.conf().isUseSpamFilter() && account.isUseSpamFilter()) {
            symbols.add("ENABLE_SPAM_FILTER");
        }

        xgContext.printPage(res, "msg_list", tags, symbols.toArray());
    }

    /**
     * PDA、携帯からのメッセージの一覧を表示します.
     */
    private void showMessageListMobilePDA(HttpServletRequest req, HttpServletResponse res)
    throws IOException
    {
        // セッションコンテキスト
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);

        // 表示行数を取得します
        int pageSize = 7;
        // PDA terminals get 20 rows and other mobile terminals 7, unless the account sets a mobile
        // size, which Integer.parseInt reads and so must be numeric.
        if (xgContext.isPDA()) {
            pageSize = 20;
        } else {
            GateAccount account = xgContext.getAccount();
            String lines = account.getMessageListPageSizeMobile();
            if (!Text.isEmpty(lines)) {
                pageSize = Integer.parseInt(lines);
            }
        }

        // 現在選択されているメールボックスの情報を取得
        MailerContext context = xgContext.getMailerContext();

        MessageUid uid = Utils.getUID(req);
        Logger.debug("[showMessageList] old uid = " + uid);
        // Without a request UID the list starts at getTotalCount() - pageSize, clamped at 0; with
        // 50 messages and 7 rows that is number 43, the last seven messages.
        if (uid == null) {
            uid =
                context.getUidFromMessageNumber(Math.max(context.getTotalCount() - pageSize, 0));
        }
        Logger.debug("[showMessageList] new uid = " + uid);

        String search = "";
        if (context.isSearchMode()) {
            search = getResourceString(xgContext, "SEARCHING");
        }

        // 先頭・終端のメッセージのUIDを取得します
        MessageUid top_uid = context.getUidFromMessageNumber(
                xgContext.getAccount().isShowMessageListNewer() ? Math.max(context.getTotalCount(), 0) : 0);
        if( top_uid == null ) top_uid = new MessageUid(0L);
        MessageUid bottom_uid = context.getUidFromMessageNumber(
                xgContext.getAccount().isShowMessageListNewer() ? 0 : Math.max(context.getTotalCount(), 0));
        if( bottom_uid == null ) bottom_uid = new MessageUid(0L);

        // クォータ情報を取得します
        long quota = context.getQuota();

        int total = context.getTotalCount();
        int unseen = xgContext.getMailerContext().getUnseenCount();
        AddressBook addressBook = xgate.getAddressBook(req.getSession());
        // The outbox is detected by comparing the mailbox's string form with the context's outbox
        // name, and the result is passed to the list helper.
        boolean isOutbox = context.getMailbox().toString().equals(context.getOutboxName());
        boolean sel = "yes".equals(req.getParameter("sel"));
        final String[][] tags = {
                {"%%image%%", ""},
                {"%%searching%%", search},
                { "%%mailbox%%", context.getMailbox().getDisplayName() },
                { "%%num_unseen%%", Integer.toString(unseen) },
                { "%%num_total%%", Integer.toString(total) },
                { "%%quota%%", (quota >= 0) ? "(" + Long.toString(quota) + "%)" : "" },
                { "%%show_msglist%%", new MessageListPageHelper(
                        xgate, pageSize).show(xgContext, uid, false, isOutbox, addressBook, sel), "no" },
                { "%%uid%%", uid == null ? "" : uid.toEncodeString() },
                { "%%top_uid%%", top_uid.toEncodeString() },
                { "%%bottom_uid%%", bottom_uid.toEncodeString() }
        };
        // Template names are resolved through GateWriter with the POP flag; sel=yes or the
        // multi-change state switches to "msg_list_del", and either condition alone is enough.
        String template = GateWriter.getTemplateName("msg_list", xgContext.isUsePop());
        if (sel) {
            template = GateWriter.getTemplateName("msg_list_del", xgContext.isUsePop());
        }
        if (isMultiChangeState(context)) {
            template = GateWriter.getTemplateName("msg_list_del", xgContext.isUsePop());
        }
        xgContext.printPage(res, template, tags);
    }

    /**
     * Returns the context's customer flag unchanged as the multi-change state.
     */
    private boolean isMultiChangeState(MailerContext context) {
        return context.isCustomerTokyoGas();
    }

    /**
     * Resources are looked up in the language of the given terminal context.
     */
    protected String getResourceString(XGateContext terminal, String key) {
        return xgate.getResourceString(terminal.getLanguage(), key);
    }
}
