/*
 * Builds the paged mailbox-selection list as HTML from templates, and maps a selected value back
 * to a mailbox. Page 0 lists inbox, trash and outbox, then the user's aliases. Later pages start
 * with a previous-page link and continue the aliases. Each page numbers its entries with keys 1 to
 * 8 and adds a next-page link when more aliases remain. getMailboxFromAlias accepts the values
 * written into the list: a fixed folder name or an alias index.
 */
package jp.co.pellarex.xgate;

import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.account.GateAccount;

/**
 * メールボックス一覧の画面表示(HTML)を行います。
 *
 */
public class MailboxAliasList {
    private XGate xgate;

    /**
     * コンストラクタ
     *
     * @param xgate XGateの処理本体
     */
    public MailboxAliasList(XGate xgate) {
        this.xgate = xgate;
    }

    private String getResourceString(XGateContext terminal, String key) {
        return xgate.getResourceString(terminal.getLanguage(), key);
    }

    /**
     * メールボックスに関するHTMLを表示します。
     *
     * @param xgContext xGateコンテキスト情報
     * @param uid 表示するデータのUID
     * @param page 表示するページ
     * @return 表示するHTML
     */
    public String getDisplayPage(XGateContext xgContext, MessageUid uid, int page) {
        final XGateConfig conf = xgate.conf();
        GateWriter  writer = xgContext.getWriter();

        String baseText = xgContext.getIncludeTemplateString("alias_item");
        String pageText = xgContext.getIncludeTemplateString("alias_page");

        String trash    = xgContext.getMailerContext().getTrashName();
        String outbox   = xgContext.getMailerContext().getOutboxName();

        StringBuffer result = new StringBuffer();

        int cnt = 1;
        int pos = 0;

        // When this configuration check is true, the trash entry is dropped from the list, and the
        // offset calculation below also skips its slot.
        if (conf.isCustomerTokyoGas()) {
            trash = null;
        }

        boolean isShowInbox = true;

        // Each list entry is numbered by cnt, starting at 1, and cnt is used both as the entry key
        // and for its key character.
        if (page == 0) {
            if (isShowInbox) {
                // inbox を追加.
                String tags[][] = {
                    {"%%value%%",   "inbox"},
                    {"%%text%%",    conf.getInboxDisplayName()},
                    {"%%key%%",     "1"},
                    {"%%keychar%%", writer.getKeyCharacter(1)}
                };
                result.append(xgContext.replaceString(baseText, tags));
                cnt += 1;
            }

            // The trash and outbox names have spaces encoded as "%20" in the value, while the
            // visible text comes from the configured display name.
            if (isShowInbox && trash != null) {
                // ゴミ箱を追加.
                String tags[][] = {
                    {"%%value%%",   trash.replaceAll(" ", "%20")},
                    {"%%text%%",    conf.getTrashDisplayName()},
                    {"%%key%%",     Integer.toString(cnt) },
                    {"%%keychar%%", writer.getKeyCharacter(cnt)}
                };
                result.append(xgContext.replaceString(baseText, tags));
                cnt += 1;
            }

            if (isShowInbox && outbox != null) {
                // 送信箱を追加.
                String tags[][] = {
                    {"%%value%%",   outbox.replaceAll(" ", "%20")},
                    {"%%text%%",    conf.getOutboxDisplayName()},
                    {"%%key%%",     Integer.toString(cnt) },
                    {"%%keychar%%", writer.getKeyCharacter(cnt)}
                };
                result.append(xgContext.replaceString(baseText, tags));
                cnt += 1;
            }
        } else {
            // 前のページへのリンク
            String tags[][] = {
                {"%%key%%",     "*"},
                {"%%keychar%%", "[*]"},
                {"%%page%%",    Integer.toString(page - 1)},
                {"%%label%%",   getResourceString(xgContext, "BUTTON_PREVPAGE")},
                {"%%text%%",    getResourceString(xgContext, "LABEL_PREVPAGE")}
            };
            result.append(xgContext.replaceString(pageText, tags));

            // The previous-page link uses key "*" but still takes one of the eight slots, so later
            // pages hold 7 aliases.
            cnt += 1;
            // The alias index where this page starts is 8 for each page-0 slot, then 7 per page,
            // minus the fixed folders shown on page 0. For example, with trash and outbox shown,
            // page 1 starts at 8 - 3 = 5, because page 0 held 3 folders and aliases 0-4, and page
            // 2 starts at 12.
            pos = 8 + (page - 1) * 7;
            if (isShowInbox) pos -= 1;
            if (isShowInbox && trash != null) pos -= 1;
            if (isShowInbox && outbox != null) pos -= 1;
        }

        int size = xgContext.getAccount().getAliasSize();

        boolean nextpage = false;

        String key;

        for (int n = pos; n < size; n++) {
            key = xgContext.getAccount().getAliasName(n);
            // A null alias name is skipped and uses no key, so later entries keep consecutive
            // numbers.
            if (key != null) {
                String tags[][] = {
                    {"%%value%%",   Integer.toString(n)},
                    {"%%text%%",    key},
                    {"%%key%%",     Integer.toString(cnt)},
                    {"%%keychar%%",    writer.getKeyCharacter(cnt)}
                };
                result.append(xgContext.replaceString(baseText, tags));

                cnt += 1;
            }
            // 1ページに8項目まで.
            if (cnt == 9 && n < size - 1) {
                // The loop stops once key 8 has been used, and a next-page link is added only if
                // at least one alias index remains after n. A page that ends exactly on the last
                // alias gets no "#" link.
                nextpage = true;
                break;
            }
        }
        // Link to the next page.
        if (nextpage) {
            String tags[][] = {
                {"%%key%%",     "#"},
                {"%%keychar%%", "[#]"},
                {"%%page%%",    Integer.toString(page + 1)},
                {"%%label%%",   getResourceString(xgContext, "BUTTON_NEXTPAGE")},
                {"%%text%%",    getResourceString(xgContext, "LABEL_NEXTPAGE")}
            };

            result.append(xgContext.replaceString(pageText, tags));
        }

        // メールボックス項目のラベル.
        String tags[][] = {
            {"%%text%%",     getResourceString(xgContext, "LABEL_MAILBOX")},
        };

        // The mailbox label template is appended after the entries, except when the same
        // configuration check as above is true.
        if (!conf.isCustomerTokyoGas()) {
            result.append(xgContext.replaceStringFromTemplate("alias_mailbox", tags));
        }

        return result.toString();
    }

    /**
     * エイリアスからメールボックス名を取得します。
     *
     * @param alias エイリアス名
     * @param context メーラーコンテキスト情報
     * @return 対応するエイリアスと同じメールボックス名が取得できなかった場合はnull
     */
    public Mailbox getMailboxFromAlias(String alias, MailerContext context) {
        GateAccount account = context.getAccount();
        String trash  = context.getTrashName();
        String outbox = context.getOutboxName();
        XGateConfig conf = xgate.conf();

        // Only "inbox" is matched ignoring case; trash and outbox must equal the context's names
        // exactly.
        if (alias.equalsIgnoreCase("inbox")) {
            return new Mailbox("inbox", conf.getInboxDisplayName());
        } else if (alias.equals(trash)) {
            return new Mailbox(trash, conf.getTrashDisplayName());
        } else if (alias.equals(outbox)) {
            return new Mailbox(outbox, conf.getOutboxDisplayName());
        } else {
            // ユーザが指定した別名.
            int index = Text.parseInt(alias, 0);

            // Any other value is treated as an alias index, matching the %%value%% written by
            // getDisplayPage. The second argument passed to parseInt is 0.
            alias = account.getAliasName(index);

            Logger.trace("alias="+alias);

            if (alias == null) {
                return null;
            }

            // The folder comes from the account's alias-to-mailbox mapping, and the alias name
            // becomes the mailbox's display text.
            String folder = account.getMailboxFromAlias(index);
            return new Mailbox(folder, alias);
        }
    }
}
