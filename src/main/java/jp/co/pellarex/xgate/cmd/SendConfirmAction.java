/*
 * Checks a composed message and renders the page where the user confirms it before sending.
 * executeImpl gets the message through ComposeMessage and stops on a missing message, an oversized
 * body, an invalid reply-to address or a long subject, then passes it to showMessageConfirm. That
 * method counts To and Cc recipients outside the configured internal domain, which can block the
 * page or add a warning. It builds the To, Cc and Bcc tables with getSendAddressList, which
 * matches each recipient against the personal address book and, when LDAP is used, the public
 * directory. Output goes through XGateContext templates, and failed checks throw
 * CommandProcessException with an error ID and a return command.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.TerminalType;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.account.GroupManager;
import jp.co.pellarex.xgate.addressbook.AddressBook;
import jp.co.pellarex.xgate.addressbook.AddressBookEntry;
import jp.co.pellarex.xgate.addressbook.Person;
import jp.co.pellarex.xgate.addressbook.PublicAddressbookHelper;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.XGateMultipartRequest;
import jp.co.pellarex.xgate.web.WebInputChecker;

/**
 * メッセージ送信確認アクションクラス
 *
 */
public class SendConfirmAction extends AuthenticateStateCommandAction
{
    // 制限：件名最大文字数
    private static final int MAX_SUBJECT = 100;

    /**
     * メインルーチン
     *
     * @param req HttpServletRequestインスタンス
     * @param res HttpServletResponseインスタンス
     *
     * @throws ServletException 例外発生時
     * @throws CommandProcessException 例外発生時
     * @throws IOException 例外発生時
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, CommandProcessException, IOException
    {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);

        // セッションからエントリを取得
        SimpleMessage mail = ComposeMessage.getMailItem(xgate(), req);
        // A missing message is reported by printing the INVALID_ITEM error page and returning
        // normally rather than by throwing.
        if (mail == null)
        {
            // セッションオブジェクトが取得できず
            xgContext.showErrorID(res, "INVALID_ITEM");
            return null;
        }
        // The form may be multipart, so replyto and acmd are read through this wrapper and not
        // through req directly.
        XGateMultipartRequest mreq = new XGateMultipartRequest(xgate(), req);

        // メール本文サイズ制限チェック
        int size = mail.getBodyText().getBytes().length;
        // The limit applies to bytes in the platform default charset, not to characters, so
        // multi-byte text reaches it sooner: ten Japanese characters encoded as UTF-8 count as 30.
        // The PC terminal limit is used for every request.
        if (size > conf().getMaxSendMessageSize(TerminalType.PC))
        {
            // 容量オーバー
            throw new CommandProcessException(
                "SEND_MESSAGE_TOOLARGE", "SEND_MESSAGE_ENTRY", 409);
        }

        // 返信先チェック
        String replyTo = mreq.getParameter("replyto");
        if (WebInputChecker.isInvalidMailAddress(replyTo, getServlet()))
        {
            // When the entry screen was in DETAIL mode, the return command keeps acmd=DETAIL so
            // the user goes back to the same view.
            if ("DETAIL".equals(mreq.getParameter("acmd")))
            {
                throw new CommandProcessException(
                    "SEND_INVALID_REPLYTO",
                    "SEND_MESSAGE_ENTRY&acmd=DETAIL", 404);
            }
            throw new CommandProcessException(
                "SEND_INVALID_REPLYTO", "SEND_MESSAGE_ENTRY", 404);
        }

        // 件名チェック
        String subject = mail.getSubject();
        // The test uses >=, so a subject of exactly 100 characters is rejected and 99 is the
        // longest accepted.
        if(subject.length() >= MAX_SUBJECT) {
            throw new CommandProcessException(
                "SENDSUBJECT_OVERFLOW", "SEND_MESSAGE_ENTRY", 408);
        }

        // 送信確認画面表示
        showMessageConfirm(req, res, mail);

        // The page has already been written to res, so null is returned.
        return null;
    }

    /**
     * メール送信確認画面を表示します
     *
     * @param req HttpServletRequestインスタンス
     * @param res HttpServletResponseインスタンス
     * @param mail SimpleMessageインスタンス
     *
     * @throws ServletException 例外発生時
     * @throws IOException 内部エラー発生時
     */
    private void showMessageConfirm(HttpServletRequest req,
        HttpServletResponse res, SimpleMessage mail)
        throws IOException, ServletException
    {
        HttpSession session = req.getSession();

        XGateContext xgContext = XGateContext.getInstance(session);
        GateWriter writer = xgContext.getWriter();
        GateAccount account = xgContext.getAccount();
        AddressBook addressBook = xgate().getAddressBook(session);
        GroupManager groupManager = xgate().getGroupManager();

        String cclist;
        String bcclist;
        StringBuffer tolistNickName = new StringBuffer();
        StringBuffer cclistNickName = new StringBuffer();
        StringBuffer bcclistNickName = new StringBuffer();

        /* 宛先の展開と表示形式の生成 */
        tolistNickName.append(getSendAddressList(req, res, mail.getTo(),
            addressBook, groupManager,
            getResourceString(xgContext, "LABEL_TO"), "adr_to"));
        // Only To and Cc are built here because the domain check below counts just those two. Bcc
        // is built after the check and never counts toward the limits.
        cclistNickName.append(getSendAddressList(req, res, mail.getCc(),
            addressBook, groupManager,
            getResourceString(xgContext, "LABEL_CC"), "adr_cc"));

        /* ドメイン制限チェック */
        String domain = conf().getString("internal_domain_name");
        String information = "";
        // An empty internal_domain_name turns the outside-domain counting off, and information
        // stays empty.
        if (domain.length() > 0)
        {
            int outside = 0;
            MailAddress[] rcpt =
                MimeHeader.splitMailAddresses(mail.getToString());
            for(int i = 0; i < rcpt.length; i++)
            {
                String name = rcpt[i].getDomain();
                // This is a suffix test: the domain counts as inside only when its last occurrence
                // ends the host name. With domain example.jp, mail.example.jp (length 15) has
                // lastIndexOf 5 = 15 - 10, so it is inside. mail.other.com (length 14) gives -1
                // against 4, so it is outside.
                if (name.lastIndexOf(domain) != name.length() - domain.length())
                {
                    outside++;
                }
            }
            // Cc addresses are counted into the same total as To, so the thresholds apply to the
            // combined number.
            MailAddress[] cc = MimeHeader.splitMailAddresses(mail.getCcString());
            for(int i = 0; i < cc.length; i++)
            {
                String name = cc[i].getDomain();
                if (name.lastIndexOf(domain) != name.length() - domain.length())
                {
                    outside++;
                }
            }

            // Refusal is checked first, so once both thresholds are reached only the refusal
            // applies. The defaults are 60 and 30, and a value of zero or less turns off that
            // threshold. On refusal an error page is shown and the confirm page is not printed.
            if ((conf().getInteger("refusal_domain_limit", 60) > 0)
                && (outside >= conf().getInteger("refusal_domain_limit", 60)))
            {
                xgContext.showErrorID(res,
                    "REFUSAL_DOMAIN_LIMIT", "SME");
                return;
            }
            else if ((conf().getInteger("warning_domain_limit", 30) > 0)
                && (outside >= conf().getInteger("warning_domain_limit", 30)))
            {
                String information_tmpl[][] = {
                    new String[] { "%%information%%",
                    getResourceString("WARNING_DOMAIN_LIMIT")}
                };
                // The warning resource text is wrapped in the warning_domain_limit template and
                // later fills %%information%% on the page.
                information = xgContext.
                    replaceStringFromTemplate("warning_domain_limit",
                    information_tmpl);
            }
        }

        /* CC確認 */
        String cclistCheckString = cclistNickName.toString();
        // A non-empty Cc table is wrapped with the caution_cc include. An empty one goes through
        // as an empty string, so no caution appears.
        if (cclistNickName.length() > 0)
        {
            String caution_cc_tmpl[][] = {
                new String[] { "%%cclist%%", cclistNickName.toString() },
                new String[] { "%%caution_cc%%",
                    xgContext.getIncludeTemplateString("caution_cc") }
            };
            cclistCheckString = xgContext.
                replaceStringFromTemplate("sendconfirm_item_caution_cc",
                caution_cc_tmpl);
        }
        cclist = cclistCheckString;

        /* Bcc確認 */
        bcclistNickName.append(getSendAddressList(req, res, mail.getBcc(),
                addressBook, groupManager,
                getResourceString(xgContext, "LABEL_BCC"), "adr_bcc"));
        String bcclistCheckString = bcclistNickName.toString();
        // Bcc gets the same caution wrapping as Cc, using its own templates.
        if (bcclistNickName.length() > 0)
        {
            String caution_bcc_tmpl[][] = {
                new String[] { "%%bcclist%%", bcclistNickName.toString() },
                new String[] { "%%caution_bcc%%",
                    xgContext.getIncludeTemplateString("caution_bcc") }
            };
            bcclistCheckString = xgContext.
                replaceStringFromTemplate("sendconfirm_item_caution_bcc",
                caution_bcc_tmpl);
        }
        bcclist = bcclistCheckString;

        // アクション
        String acmd = HtmlTool.getSafeParameter(req, "acmd");

        // 返信時の元メッセージのメールボックス
        String mailboxName = req.getParameter("open_mailbox");
        // open_mailbox names the mailbox of the original message when replying. It is HTML-escaped
        // before it goes into the page, and absent or empty becomes "".
        String template[][] = {
            { "%%tolist%%", tolistNickName.toString() },
            { "%%cclist%%", cclist },
            { "%%bcclist%%", bcclist },
            { "%%open_mailbox%%", Text.isEmpty(mailboxName) ? "" : Text.escapeHtmlText(mailboxName)},
            { "%%acmd%%", acmd },
            { "%%mailbox_button%%", writer.getMailboxButton(xgContext, xgate()) },
            { "%%store_outbox_checked%%",
                account.isStoreOutbox() ? "checked" : "" },
            { "%%outbox_displayname%%", conf().getOutboxDisplayName() },
            { "%%information%%", information }
        };
        // These symbols are passed to printPage with the template. POP is added only when the
        // context uses POP.
        ArrayList symbols = new ArrayList();
        if (xgContext.isUsePop())
        {
            symbols.add("POP");
        }

        xgContext.printPage(res, "sendconfirm", template, symbols.toArray());

        return;
    }

    /**
     * メールリストから送信確認テーブルを作成します。
     *
     * @param req HttpServletRequestインスタンス
     * @param res HttpServletResponseインスタンス
     * @param mailList メールアドレスのVector
     * @param addressBook AddressBookインスタンス
     * @param groupManager GroupManagerインスタンス
     * @param info 宛先種別
     * @param sendValue 送信パラメータ名
     *
     * @return 送信確認テーブル
     *
     * @throws IOException アドレス展開中にIO例外が発生した場合
     * @throws ServletException アドレス展開中に内部エラーが発生した場合
     */
    private String getSendAddressList(HttpServletRequest req,
        HttpServletResponse res, Vector mailList, AddressBook addressBook,
        GroupManager groupManager, String info, String sendValue)
        throws IOException, ServletException
    {
        HttpSession session = req.getSession();
        XGateContext terminal = XGateContext.getInstance(session);

        StringBuffer list = new StringBuffer();

        // An empty recipient list gives "" with no title row, and showMessageConfirm relies on
        // that empty length to skip the caution wrappers.
        if (mailList.size() > 0)
        {
            String value_tmpl[][] = {
                new String[] { "%%value%%", info }
            };
            list.append(terminal.replaceStringFromTemplate("sendconfirm_title", value_tmpl));

            for (int i = 0; i < mailList.size(); i++)
            {
                // Each element is cast to String, so the list must hold only strings or a
                // ClassCastException follows.
                String name = (String) mailList.elementAt(i);

                boolean bAdd = false;

                // 個人アドレスブック検索
                AddressBookEntry entry = addressBook.getEntryFromNickName(name);
                // A nickname match in the personal address book adds a pre-checked row with the
                // entry's address. The lookups below still run, so one recipient can produce
                // several rows.
                if (entry != null)
                {
                    bAdd = true;
                    String manual_target_tmpl[][] = {
                        new String[] { "%%name%%", entry.getNickName() },
                        new String[] { "%%mail%%", entry.getMailAddress() },
                        new String[] { "%%send%%", sendValue },
                        new String[] { "%%checked%%", "checked" },
                        new String[] { "%%value%%", entry.getMailAddress() }
                    };
                    list.append(terminal.replaceStringFromTemplate("sendconfirm_item", manual_target_tmpl));
                }

                // Surrounding double quotes are stripped only for the directory search, so
                // "\"sales\"" is searched as sales. The raw name is still used for nickname lookup
                // and the fallback row.
                String value = name.substring(0);
                if (name.startsWith("\"") && name.endsWith("\""))
                {
                    value = name.substring(1, name.length() - 1);
                }

                // 公開アドレスブック検索
                PublicAddressbookHelper helper
                    = new PublicAddressbookHelper(xgate());
                // helper.search runs whenever LDAP is used, before isCustomerTBS is checked,
                // because && evaluates left to right. Rows are added only when the customer flag
                // is false.
                if (xgate().isUseLdap()
                    && helper.search(req, value, true) && !conf().isCustomerTBS())
                {
                    Person[] persons
                        = (Person[]) session.getAttribute("xgate.publicAddressBook.searchResult");
                    // Results come back through a session attribute, which is removed at once so
                    // the next recipient's lookup cannot pick up this one's hits.
                    session.removeAttribute("xgate.publicAddressBook.searchResult");

                    if (persons != null)
                    {
                        Person person;
                        for (int j = 0; j < persons.length; j++)
                        {
                            person = persons[j];
                            String public_target_tmpl[][] = {
                                new String[] { "%%name%%", person.getFullname() },
                                new String[] { "%%mail%%", person.getEmail() },
                                new String[] { "%%send%%", sendValue },
                                new String[] { "%%checked%%", ((!bAdd && persons.length == 1) ? "checked" : "") },
                                new String[] { "%%value%%", person.getEmail() }
                            };
                            list.append(terminal.replaceStringFromTemplate("sendconfirm_item", public_target_tmpl));
                            bAdd = true;
                        }
                    }
                }

                // The raw recipient string is parsed only for the fallback display below.
                MailAddress item = new MailAddress(name);

                // A recipient matched nowhere is shown with its parsed nickname and address, or a
                // single space when either is empty. It is checked by default, and its submitted
                // value is the original string.
                if (!bAdd)
                {
                    String manual_target_tmpl[][] = {
                        new String[] { "%%name%%", Text.isEmpty(item.getNickname()) ? " "
                            : item.getNickname()},
                        new String[] { "%%mail%%", Text.isEmpty(item.getAddress()) ? " "
                            : item.getAddress()},
                        new String[] { "%%send%%", sendValue },
                        new String[] { "%%checked%%", "checked" },
                        new String[] { "%%value%%", name }
                    };
                    list.append(terminal.replaceStringFromTemplate("sendconfirm_item", manual_target_tmpl));
                }
            }

            return list.toString();
        }
        else
        {
            return "";
        }
    }

}
