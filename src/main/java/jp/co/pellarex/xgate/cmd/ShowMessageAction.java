/*
 * Shows one mail message, laid out for the kind of terminal the session uses. executeImpl makes
 * sure a mailbox is selected, checks that the message exists, and hands off to showMessage.
 * showMessage passes PC and PDA sessions to their own methods and renders every other terminal
 * itself. Each path fetches the MimeContent from MailerContext and runs a GateWriter visitor over
 * it for the requested page. It wraps that text with previous-page and next-page links and fills
 * template tags for printPage; the PC path uses MessagePageHelper instead. The default path also
 * builds a list of addresses with no duplicates and stores it in the session under "addresslist".
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.MyURLEncoder;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.page.helper.MessagePageHelper;
import jp.co.pellarex.xgate.util.HtmlTool;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;

public class ShowMessageAction extends AuthenticateStateCommandAction {
    /**
     * The page number comes from the "page" parameter, with 0 as the default given to
     * Text.parseInt, so page 0 is the first page. The method returns null once rendering and the
     * flag update are done.
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
            throws CommandProcessException, MessageNotFoundException, IOException {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);
        MessageUid uid = Utils.getUID(req);
        MailerContext context = xgContext.getMailerContext();
        int page = Text.parseInt(req.getParameter("page"), 0);

        // The mailbox is selected first so that the existence check and the message fetches below
        // run against it.
        if (!context.isSelected()) {
            context.select();
        }

        checkMessageExistance(uid, xgContext);


        showMessage(req, res, uid, page); // 例外MessageNotFoundExceptionが投げられる
        // The flag update runs only if showMessage returns without throwing. The PDA and PC paths
        // write their own error page and return normally, so they reach this call even when the
        // fetch failed.
        context.modifyFlags(uid, true, 2);
        return null;
    }

    /**
     * Renders the PDA layout. It builds a next-message link, the paged body, comma-joined To and
     * Cc addresses and a shortened subject, then prints the "message" template, or its POP variant
     * for POP sessions. If the message cannot be fetched, it writes an error page through
     * showErrorID and returns without throwing.
     */
    protected void showMessagePDA(HttpServletRequest req, HttpServletResponse res,  MessageUid uid, int page) 
        throws MessageNotFoundException, IOException
    {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);
        MailerContext context = xgContext.getMailerContext();
        GateAccount account = xgContext.getAccount();

        String mailbox = context.getMailbox().getDisplayName();
        if(mailbox == null) {
            mailbox = "";
        }
        GateWriter writer = xgContext.getWriter();

            MessageUid next_uid = null;
        // When the account lists newer messages first, the next message on screen is the one the
        // context reports as previous, so the lookup direction is reversed.
        if(account.isShowMessageListNewer()) {
            next_uid = context.getPrevUid(uid);
        } else {
            next_uid = context.getNextUid(uid);
        }
            StringBuffer msgText = new StringBuffer();
            MimeContent message = null;
            try {
                message = context.getMessage(uid);
            } catch (ImapParseException e) {
                Logger.error(e);
            }
            // message is null here either because getMessage returned null or because an
            // ImapParseException was logged and swallowed above; both cases produce the same error
            // page.
            if (message == null) {
                xgContext.showErrorID(
                    res,
                    "GETMESSAGE_ERROR",
                    uid,
                    "ST");
                return;
            }
            
            
            // A link back to page - 1 appears only from the second page on. For example, page 2
            // links to page 1 with the "SM" command.
            if (page > 0) {
                msgText.append(writer.getAnchor(
                        getResourceString(xgContext, "BUTTON_PREVPAGE"),
                        "GO",
                        writer.getMessageDest("SM", uid, page - 1),
                        1,
                        getResourceString(xgContext, "LABEL_PREVPAGE"))
                    + writer.getBR() );
            }
            MessageVisitor converter = null;
            if (context.getVirtualText() == null) { // 通常の状態
                // 表示しているメールにアクセス
                converter = writer.getVisitor(message, uid, page, xgContext);
                // Visitorのテキストを取得
                message.accept(converter,0);
                
            } else {
                /**
                 * テキスト編集中の場合、同じメールであればそのテキストをそのまま利用するが
                 * 違うメールの場合、状態はそのままになっているので再度すべて表示する。
                 */
                if (context.getVirtualText().getUid() == null
                     || uid.toString().equals(context.getVirtualText().getUid().toString())) {
                    // Visitorのテキストを取得
                    converter = writer.getVisitor(message, uid, page, xgContext);
                    message.accept(converter,0);
                } else {
                    // Each pass builds a new visitor and walks the whole message, and only the
                    // last converter is kept. For example, page 2 runs three passes (cp = 0, 1, 2)
                    // and displays the text from the cp = 2 pass.
                    for (int cp = 0; cp <= page; cp++) {
                        converter = writer.getVisitor(message, uid, cp, xgContext);
                        message.accept(converter,0);
                    }
                }
                // setEnd is called after rendering in both virtual-text branches, whether or not
                // the stored uid matched.
                context.getVirtualText().setEnd();
            }
            // converter is the visitor from the last pass, so its text and its next-page flag
            // describe the requested page.
            msgText.append(converter.getText());
            // The next-page link is added only when the visitor reports content beyond this page;
            // it points to page + 1.
            if (converter.isExistNextPage()) {
                msgText.append(String.valueOf(writer.getBR())
                    + writer.getAnchor(
                        getResourceString(xgContext, "BUTTON_NEXTPAGE"),
                        "GO",
                        writer.getMessageDest("SM", uid, page + 1),
                        9,
                        getResourceString(xgContext, "LABEL_NEXTPAGE")));
            }

            Envelope envelope = context.getEnvelope(uid);
            // The To addresses are escaped one by one and joined with a bare comma. For example, a
            // and b give "a,b", and an empty To header leaves the line empty.
            MailAddress to[] =
                MimeHeader.splitMailAddresses(envelope.getTo());
            String to_line = ""; 
            for (int n = 0; n < to.length; n++) {
                if (to_line.length() > 0) { 
                    to_line += ",";
                }
                to_line += writer.escapeText(to[n].getAddress());
            }
            MailAddress cc[] =
                MimeHeader.splitMailAddresses(envelope.getCc());

            String cc_line = ""; 
            for (int n = 0; n < cc.length; n++) {
                if (cc_line.length() > 0) {
                    cc_line += ",";
                }
                cc_line += writer.escapeText(cc[n].getAddress());
            }

            // Control characters are removed first and the subject is then cut to its first 200
            // characters. Escaping comes after the cut, so an escape sequence is never split, but
            // the escaped text can be longer than 200.
            final int MAX_SHOWSUBJECT = 200;
            String subject = Text.trimControlChar(envelope.getSubject());

            if (!Text.isEmpty(subject) && subject.length() > MAX_SHOWSUBJECT) {
                subject = subject.substring(0, MAX_SHOWSUBJECT);
            }
            subject = writer.escapeText(subject);
            
            // menu_next is blank when there is no next message. menu_delete is blank when the
            // current mailbox's display name equals the trash display name, ignoring case.
            // next_uid falls back to the current uid, so the tag always has a value.
            String[][] tags = {
                    { "%%show_message%%", msgText.toString() },
                    { "%%menu_next%%", next_uid == null
                        ? "" 
                        : xgContext.getIncludeTemplateString("menu_next") },
                    { "%%menu_delete%%", mailbox.equalsIgnoreCase(conf().getTrashDisplayName()) 
                        ? "" 
                        : xgContext.getIncludeTemplateString("menu_delete") },
                    { "%%next_uid%%",
                        next_uid == null ? uid.toEncodeString() : next_uid.toEncodeString() },
                    { "%%subject%%", subject },
                    { "%%from%%", writer.escapeText(envelope.getFrom()) },
                    { "%%to%%", to_line },
                    { "%%cc%%", cc_line },
                    { "%%attachment%%", getResourceString(xgContext, "LABEL_ATTACHMENT") },
                    { "%%error_mail_text%%", getResourceString(xgContext, "ERROR_MAIL_TEXT") },
                    { "%%error_mail_subject%%", getResourceString(xgContext, "ERROR_MAIL_SUBJECT") },
                    { "%%error_mail_from%%", getResourceString(xgContext, "ERROR_MAIL_FROM") },
                    { "%%uid%%", uid.toEncodeString() },
                    { "%%amp%%", writer.getAmp() } };

                String template =
                    xgContext.isUsePop() ? GateWriter.getPopTemplatename("message") : "message";

            xgContext.printPage(res, template, tags);
    }
    
    /**
     * Sends PC and PDA sessions to their own methods and renders all other terminals here. Unlike
     * those two paths, a failed fetch here throws CommandProcessException with the top-page
     * command id, so no page is written by this method.
     */
    protected void showMessage(HttpServletRequest req, HttpServletResponse res,  MessageUid uid, int page) 
        throws CommandProcessException, MessageNotFoundException, IOException
    {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);

        if(xgContext.isPC()){
            showMessagePC(req, res, uid, page);
            return;
        } else if (xgContext.isPDA()) {
            showMessagePDA(req, res, uid, page);
            return;
        }

        MailerContext context = xgContext.getMailerContext();
        GateAccount account = xgContext.getAccount();

        GateWriter writer = xgContext.getWriter();

        MessageUid next_uid = null;
        MessageUid prev_uid = null;
        // Both neighbours are swapped when newer messages are listed first, so next and previous
        // always follow the order shown on screen.
        if(account.isShowMessageListNewer()) {
            next_uid = context.getPrevUid(uid);
            prev_uid = context.getNextUid(uid);
        } else {
            next_uid = context.getNextUid(uid);
            prev_uid = context.getPrevUid(uid);
        }
        StringBuffer msgText = new StringBuffer();

        // Whether this is the sent mailbox decides which header supplies the address to register
        // below.
        boolean isOutbox = 
            context.getMailbox().equals(context.getOutboxName());
        Envelope envelope = context.getEnvelope(uid);
        LinkedList listMailAddress = new LinkedList();
        String registAddress = "";
        // 送信済みメールの場合は、To:のアドレスを登録アドレスに。
        // 通常のメールの場合は、From:のアドレスを登録アドレスに。
        if (isOutbox) {
            MailAddress tostr[] =
                MimeHeader.splitMailAddresses(envelope.getTo());
            if(tostr.length > 0){
                registAddress = tostr[0].getAddress();
                add(listMailAddress, tostr[0]);
            }
        } else {
            // For ordinary mail the whole From header is parsed as a single MailAddress, and that
            // address seeds the session address list.
            MailAddress mailAddress = new MailAddress(envelope.getFrom());
            registAddress = mailAddress.getAddress();
            add(listMailAddress, mailAddress);
        }
        MimeContent message = null;
        try {
            message = context.getMessage(uid);
        } catch (ImapParseException e) {
            Logger.error(e);
        }
        // A null message means either a null return or a swallowed ImapParseException.
        if (message == null) {
            // IMAPに問い合わせたが、存在しないときは
            // 例外を投げてリスト表示に戻る
            throw new CommandProcessException(
                            "GETMESSAGE_ERROR",
                            getToppageCommandID());
        }
        


        if (page > 0) {
            msgText.append(writer.getAnchor(
                    getResourceString(xgContext, "BUTTON_PREVPAGE"),
                    "GO",
                    writer.getMessageDest("SM", uid, page - 1),
                    "*",
                    getResourceString(xgContext, "LABEL_PREVPAGE"))
                + writer.getBR() + "\n");
        }
        MessageVisitor converter = null;
        // The header-display flag is set on the context before any visitor is created or run for
        // this request.
        xgContext.setIsShowHeaderInMessageView(true);
        if (context.getVirtualText() == null) { // 通常の状態
            // 表示しているメールにアクセス
            converter = writer.getVisitor(message, uid, page, xgContext);
            // Visitorのテキストを取得

            message.accept(converter, 0);
        } else {
            /**
             * テキスト編集中の場合、同じメールであればそのテキストをそのまま利用するが
             * 違うメールの場合、状態はそのままになっているので再度すべて表示する。
             */
            if (context.getVirtualText().getUid() == null 
                     || uid.toString().equals(context.getVirtualText().getUid().toString())) {
                // Visitorのテキストを取得
                converter = writer.getVisitor(message, uid, page, xgContext);
                message.accept(converter, 0);
            } else {
                // Re-renders pages 0 through page when the virtual text belongs to another
                // message; only the last pass's converter is used.
                for (int cp = 0; cp <= page; cp++) {
                    converter = writer.getVisitor(message, uid, cp, xgContext);
                    message.accept(converter, 0);
                }
            }
            context.getVirtualText().setEnd();
        }
        msgText.append(converter.getText());
        if (converter.isExistNextPage()) {
            msgText.append(String.valueOf(writer.getBR()) 
                + writer.getAnchor(
                    getResourceString(xgContext, "BUTTON_NEXTPAGE"),
                    "GO",
                    writer.getMessageDest("SM", uid, page + 1),
                    "#",
                    getResourceString(xgContext, "LABEL_NEXTPAGE")));
        }

        String mailbox = context.getMailbox().getDisplayName();
        if(mailbox == null) {
            mailbox = "";
        }

        // show menu
        Vector v = new Vector();
        if(next_uid != null) {
            v.addElement("EXIST_NEXT_MSG");
        }
        if(prev_uid != null) {
            v.addElement("EXIST_PREV_MSG");
        }
            v.addElement("SHOW_DELETE_MENU");

        // toArray copies the vector's current contents, so the array must be taken again after any
        // later addElement, as is done inside the configuration branch below.
        Object[] symbols = v.toArray();

        // Under this configuration flag, and only for non-HDML terminals, the page gains the
        // address-book menu symbol. The body also gets To, Cc and Bcc lines after an "<hr>", with
        // each address rendered through the "message_adr_anchor" template.
        if (conf().isCustomerTokyoGas()) {
            if (!xgContext.isHDML()) {
                
                v.addElement("SHOW_ADDRESSBOOK_MENU");
                symbols = v.toArray();
                // The Envelope is rebuilt from the fetched message's own header text, and the To,
                // Cc and Bcc values below are read from it.
                Envelope header = 
                    new Envelope(message.getHeader().toString());

                HtmlTool tool = new HtmlTool();
                MailAddress to[] =
                    MimeHeader.splitMailAddresses(header.getTo());
                String to_line = ""; 
                // Separators are ", " passed through escapeText. Every address also goes into
                // listMailAddress, where add skips any address already present.
                for (int n = 0; n < to.length; n++) {
                    if (to_line.length() > 0) { 
                        to_line += writer.escapeText(", ");
                    }
                    MailAddress address = to[n];
                    String comment = getMailAddressComment(tool, address);
                    String line = createCreateAddressbookAnchor(comment, address, xgContext);
                    to_line += line;
                    add(listMailAddress, address);
                }
                MailAddress cc[] =
                    MimeHeader.splitMailAddresses(header.getCc());
                String cc_line = ""; 
                for (int n = 0; cc != null && n < cc.length; n++) {
                    if (cc_line.length() > 0) { 
                        cc_line += writer.escapeText(", ");
                    }
                    MailAddress address = cc[n];
                    String comment = getMailAddressComment(tool, address);
                    String line = createCreateAddressbookAnchor(comment, address, xgContext);
                    cc_line += line;
                    add(listMailAddress, address);
                }
                MailAddress bcc[] =
                    MimeHeader.splitMailAddresses(header.getBcc());
                String bcc_line = ""; 
                for (int n = 0; bcc != null && n < bcc.length; n++) {
                    if (bcc_line.length() > 0) { 
                        bcc_line += writer.escapeText(", ");
                    }
                    MailAddress address = bcc[n];
                    String comment = getMailAddressComment(tool, address);
                    String line = createCreateAddressbookAnchor(comment, address, xgContext);
                    bcc_line +=  line;
                    add(listMailAddress, address);
                }
                msgText.append("<hr>");
                // These labels always come from the English resources, whatever the session's
                // language is.
                if(to_line.length() > 0){
                    msgText.append(
                        xgate().getResourceString(Language.English,"LABEL_TO") + ":"
                        + to_line + writer.getBR());
                }
                if(cc_line.length() > 0){
                    msgText.append(
                        xgate().getResourceString(Language.English,"LABEL_CC") + ":"
                                                  + cc_line + writer.getBR());
                }
                if(bcc_line.length() > 0){
                    msgText.append(
                        xgate().getResourceString(Language.English,"LABEL_BCC") + ":"
                        + bcc_line + writer.getBR());
                }
            }
        }

        // The accept action goes to the next message with "SM", or back to the list command when
        // there is no next message. Both uid tags fall back to the current uid when there is no
        // neighbour. fromAddress carries the address chosen from the sent-mail check above.
        String[][] tags = {
                { "%%show_message%%", msgText.toString() },
                { "%%next_mail%%", xgContext.isHDML() && next_uid != null 
                    ? xgContext.getIncludeTemplateString("msg_next") 
                    : "" },
                { "%%lavel_menu%%", getResourceString(xgContext, "LABEL_MENU") },
                { "%%lavel_accept%%",
                        next_uid == null ? getResourceString(xgContext, "LABEL_BACKLIST"): getResourceString(xgContext, "LABEL_NEXTMAIL") },
                { "%%cmd_accept%%", next_uid == null ? getToppageCommandID(): "SM" },
                { "%%accept_uid%%", next_uid == null ? uid.toEncodeString() : next_uid.toEncodeString() },
                { "%%accept_2_uid%%", prev_uid == null ? uid.toEncodeString() : prev_uid.toEncodeString() },
                { "%%subject%%", getResourceString(xgContext, "LABEL_SUBJECT") },
                { "%%from%%", getResourceString(xgContext, "LABEL_FROM") },
                { "%%to%%", getResourceString(xgContext, "LABEL_TO") },
                { "%%attachment%%", getResourceString(xgContext, "LABEL_ATTACHMENT") },
                { "%%button_attachment%%", getResourceString(xgContext, "BUTTON_ATTACHMENT") },
                { "%%error_mail_text%%", getResourceString(xgContext, "ERROR_MAIL_TEXT") },
                { "%%error_mail_subject%%", getResourceString(xgContext, "ERROR_MAIL_SUBJECT") },
                { "%%error_mail_from%%", getResourceString(xgContext, "ERROR_MAIL_FROM") },
                { "%%uid%%", uid.toEncodeString() },
                { "%%amp%%", writer.getAmp() },
                { "%%fromAddress%%", registAddress } };
                // The session list is replaced on every view of this path. It holds the From or
                // first To address, plus the header addresses when the configuration branch ran.
                session.setAttribute("addresslist", listMailAddress);
                String templateName = "message";

                String template = 
			        GateWriter.getTemplateName(templateName,  xgContext.isUsePop());
        xgContext.printPage(res, template, tags, symbols);
    }
    /**
     * Appends mailAddress only if no MailAddress already in the list has an equal getAddress()
     * value, and returns true only when it appended. Entries of other types are skipped during the
     * scan. For example, adding a second entry for x@y with a different nickname returns false,
     * and the first entry stays.
     */
    private boolean add(LinkedList listMailAddress, MailAddress mailAddress) {
        if (listMailAddress == null) { return false; }
        if (mailAddress == null) { return false; }
        boolean contain = false;
        Iterator it = listMailAddress.iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            if (!(obj instanceof MailAddress)) { continue; }
            MailAddress addr = (MailAddress)obj;
            if (addr.getAddress() != null
                && addr.getAddress().equals(mailAddress.getAddress())) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            return listMailAddress.add(mailAddress);
        }
        return false;
        
    }
    /**
     * Joins the list with commas. MailAddress entries are URL-encoded through urlencode and other
     * objects are added as their toString. A null list gives "".
     */
    private String toString(LinkedList listMailAddress, XGateContext xgContext) {
        if (listMailAddress == null) { return ""; }
        StringBuffer sb = new StringBuffer();
        Iterator it = listMailAddress.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (sb.length() != 0) {
                sb.append(",");
            }
            if (obj instanceof MailAddress) {
                MailAddress addr = (MailAddress)obj;
                sb.append(urlencode(addr.toString(), xgContext));
            } else {
                sb.append(obj.toString());
            }
        }
        return sb.toString();
    }

    /**
     * The %%mail%% tag holds the URL-encoded full address text, despite the variable name.
     * %%comment%% holds the display text as given.
     */
    private String createCreateAddressbookAnchor(String comment, MailAddress address, XGateContext xgContext) {
        String encodedcomment = urlencode(address.toString(), xgContext);
        String[][] tags = {
            {"%%mail%%", encodedcomment}, {"%%comment%%", comment}
        };
        StringBuffer sb = new StringBuffer();
        sb.append(xgContext.replaceStringFromTemplate("message_adr_anchor", tags));
        return sb.toString();
    }

    /**
     * Encodes in the session's output charset, falling back to Shift_JIS when none is set.
     */
    private String urlencode(String string, XGateContext xgContext) {
        Charset charset = Charset.SHIFT_JIS;
        if (xgContext.getOutputCharset() != null) {
            charset = xgContext.getOutputCharset();
        }
        String encodedcomment = MyURLEncoder.encode(string, charset.getJavaEncoding());
        return encodedcomment;
    }

    /**
     * Uses the nickname when it is non-empty and the bare address otherwise. Both are passed
     * through HtmlTool.format, and getNickname must not return null here.
     */
    private String getMailAddressComment(HtmlTool tool, MailAddress address) {
        String comment;
        if (address.getNickname().length() > 0) {
            comment = tool.format(address.getNickname());
        } else {
            comment = tool.format(address.getAddress());
        }
        return comment;
    }
    
    /**
     * Renders the PC layout. If the fetch fails it shows an error page linking to "ST" for this
     * uid and returns. Otherwise it builds the paged body with links from the "message_prev" and
     * "message_next" templates, and leaves the final page to MessagePageHelper with the message
     * header.
     */
    protected void showMessagePC(HttpServletRequest req, HttpServletResponse res,  MessageUid uid, int page) 
        throws CommandProcessException, MessageNotFoundException, IOException
    {
                
        Logger.debug("[showMessage]");
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);
        MailerContext context = xgContext.getMailerContext();
        GateWriter writer = xgContext.getWriter();

        MimeContent message = null;
        try {
            message = context.getMessage(uid);
        } catch (ImapParseException e) {
            Logger.error(e);
        }
        if (message == null) {
            xgContext.showError(
                res,
                getResourceString(xgContext, "GETMESSAGE_ERROR"),
                writer.getMessageDest("ST", uid),
                100);
            return;
        }
        
        
        StringBuffer msgText = new StringBuffer();
        
        // The previous-page link is filled with page - 1 and the encoded uid; for example, page 1
        // produces a link to page 0.
        if (page > 0) {
            String[][] prevTags = {
                { "%%page%%", String.valueOf(page - 1) },
                { "%%uid%%", uid.toEncodeString() }
            };
            msgText.append(xgContext.replaceStringFromTemplate("message_prev", prevTags));
            msgText.append(writer.getBR());
        }
        MessageVisitor converter = null;
        if (context.getVirtualText() == null) { // 通常の状態
            // 表示しているメールにアクセス
            converter = writer.getVisitor(message, uid, page, xgContext);
            // Visitorのテキストを取得
            message.accept(converter,0);
            
        } else {
            /**
             * テキスト編集中の場合、同じメールであればそのテキストをそのまま利用するが
             * 違うメールの場合、状態はそのままになっているので再度すべて表示する。
             */
            if (context.getVirtualText().getUid() == null
                 || uid.toString().equals(context.getVirtualText().getUid().toString())) {
                // Visitorのテキストを取得
                converter = writer.getVisitor(message, uid, page, xgContext);
                message.accept(converter,0);
            } else {
                // This is the same catch-up loop as in the other paths: pages 0 through page are
                // rendered and only the last pass is shown.
                for (int cp = 0; cp <= page; cp++) {
                    converter = writer.getVisitor(message, uid, cp, xgContext);
                    message.accept(converter,0);
                }
            }
            context.getVirtualText().setEnd();
        }
        msgText.append(converter.getText());
        if (converter.isExistNextPage()) {
            msgText.append(writer.getBR());
            String[][] nextTags = {
                { "%%page%%", String.valueOf(page + 1) },
                { "%%uid%%", uid.toEncodeString() }
            };
            msgText.append(xgContext.replaceStringFromTemplate("message_next", nextTags));
        }
        
        MessagePageHelper helper = new MessagePageHelper(xgate());
        // The header goes to the helper separately from the body text, and the last two arguments
        // are passed as empty strings.
        helper.show(req, res, uid, page, message.getHeader(), msgText.toString(), "", "");
    }
}
