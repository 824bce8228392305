/*
 * Displays one MIME part of a stored message, chosen by the "part" parameter. executeImpl selects
 * a folder if none is selected, checks that the message exists, and then branches on whether the
 * client is a PC. Both display paths pass the part through a MediaVisitor, which may store it as a
 * file that is registered with the mailer context. Images are shown through an image URL. Other
 * stored files are converted to text by AttachFileHelper, and their path is kept in the session as
 * "xgate.attachFilename". The PC path wraps the result in the "msg_part" fragment for
 * MessagePageHelper; the other path prints "msg_part" as the page.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.mail.MediaVisitor;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.mime.ContentType;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.net.imap.ImapParseException;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.util.UrlParser;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.GateWriter;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.helper.AttachFileHelper;
import jp.co.pellarex.xgate.page.helper.MessagePageHelper;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.util.media.Media;

public class ShowAttachmentAction extends AuthenticateStateCommandAction {

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
            throws CommandProcessException,
                MessageNotFoundException, IOException {
        HttpSession session = req.getSession();
        XGateContext xgContext = XGateContext.getInstance(session);
        MailerContext context = xgContext.getMailerContext();

        MessageUid uid = Utils.getUID(req);

        //フォルダが未選択なら選択する
        if (! context.isSelected() )
            context.select();

        // Runs before either display path, so part retrieval only happens after this check has
        // passed.
        checkMessageExistance(uid, xgContext);

        //端末種別に応じた画面を表示する
        if (xgContext.isPC())
        {
            showAttachmentPC(req, res, uid, xgContext);
        }
        else
        {
            showAttachment(req, res, uid, xgContext);
        }

        return null;
    }


    private void showAttachmentPC(HttpServletRequest req, HttpServletResponse res, MessageUid uid, XGateContext xgContext)
            throws CommandProcessException,
            MessageNotFoundException, IOException {
        MailerContext context = xgContext.getMailerContext();
        GateWriter writer = xgContext.getWriter();

        // The whole message is fetched only to test for null; in that case an error page links
        // back to the "ST" message list and nothing else is rendered.
        MimeContent message = context.getMessage(uid);
        // ページ遷移のためメッセージのページ数を取得
        int page = Text.parseInt(req.getParameter("page"), 0);
        if (message == null) {
            //エラー画面を表示
            xgContext.showError(res,
                    getResourceString(xgContext, "GETMESSAGE_ERROR"),
                      writer.getMessageDest("ST", uid), 100);
            return;
        }

        String part = req.getParameter("part");
        String msgText = "";
        SimpleContent content = context.getMessagePart(uid, part);
        MediaVisitor converter = writer.getMediaVisitor(uid, xgContext.getSubID());
        // The temporary file manager must be set before accept, because the visitor may store the
        // part as a file while it visits.
        converter.setTemporaryFileManager(xgContext.getTemporaryFileManager());

        content.accept(converter, 0);
        // A non-null store ID means the visitor saved the part; its path is registered with the
        // mailer context through addFile.
        String filename = converter.getStoreFileID();
        if (filename != null) {
            context.addFile(converter.getStoreFilePath());
            // テキストをファイルに保存していなくても保存IDがあれば画像か捕捉パートの可能性がある
            ContentType ct = content.getContentType();
            if (ct.isType("image")) {
                // For images, the converter builds the display text from an image URL with command
                // "SAF" that ends in "file=".
                msgText = converter.getText(new StringBuffer()
                    .append(writer.getImageDest("SAF", uid, filename))
                    .append(writer.getAmp())
                    .append("file=").toString());
            } else {
                //メッセージで表示用文字列の取得
                AttachFileHelper helper = new AttachFileHelper(xgate());
                // Non-image parts are converted to text from the stored file. The path is saved in
                // the session so that later requests can reach the same file.
                msgText = helper.getConvertedText(
                    converter.getStoreFilePath(), 0, uid, xgContext);
                req.getSession().setAttribute(
                    "xgate.attachFilename", converter.getStoreFilePath());
                filename = "";
            }
        }
        // Empty or whitespace-only text is replaced with the MAIL_NODISP message. Whatever
        // filename held before, it is then overwritten with content.toString() for the template.
        if (msgText.trim().length() == 0) {
            msgText = getResourceString(xgContext, "MAIL_NODISP");
            filename = "";
        }
        //最後にファイル名を表示する
        filename = content.toString();

        // テンプレートに入れる内容を設定
        String[][] attachTags = {
            {"%%file_name%%", filename},
            {"%%show_file%%", msgText},
            {"%%uid%%", uid.toEncodeString()}
        };

        // ファイル名の生成
        String name = req.getParameter("file");
        // Builds the prefix "<encoded subID>_<uid>_". A "file" parameter that lacks it is
        // prefixed: with prefix "s1_42_", "a.pdf" becomes "s1_42_a.pdf", while "s1_42_a.pdf" is
        // left as it is.
        String startString = new StringBuffer()
                .append(UrlParser.encode(xgContext.getSubID()))
                .append("_")
                .append(uid)
                .append("_")
                .toString();
        // A missing or empty name is passed on unchanged.
        if (!Text.isEmpty(name)
            && name.indexOf(startString) < 0)
        {
            name = new StringBuffer()
                    .append(UrlParser.encode(xgContext.getSubID()))
                    .append("_")
                    .append(uid)
                    .append("_")
                    .append(name)
                    .toString();
        }

        // Renders the PC page from the part's own header and the filled msg_part fragment, along
        // with the page number, file name and part.
        MessagePageHelper mHelper = new MessagePageHelper(xgate());
        mHelper.show(req, res, uid, page, content.getHeader(),
        xgContext.replaceStringFromTemplate("msg_part", attachTags),
        name, part);
    }

    /**
     * Non-PC display path. It does not check for a null message, and it treats a part as an image
     * when either its declared type or the type that Media derives from the store ID is image.
     */
    private void showAttachment(
        HttpServletRequest req,
        HttpServletResponse res,
        MessageUid uid,
        XGateContext terminal)
        throws ImapParseException, IOException
    {
        MailerContext context = terminal.getMailerContext();
        GateWriter writer = terminal.getWriter();

        String part = req.getParameter("part");
        String msgText = "";
        SimpleContent content = context.getMessagePart(uid, part);
        MediaVisitor converter = writer.getMediaVisitor(uid, terminal.getSubID());
        converter.setTemporaryFileManager(terminal.getTemporaryFileManager());

        content.accept(converter, 0);
        String filename = converter.getStoreFileID();
        if (filename != null) {
            context.addFile(converter.getStoreFilePath());
            ContentType ct = content.getContentType();
            ContentType ct2 = Media.getContentType(filename);
            // An unknown file type becomes an empty ContentType, so the isType test below always
            // has an object to call.
            if (ct2 == null) {
                ct2 = new ContentType("");
            }
            if (ct.isType("image") || ct2.isType("image")) {
                msgText = converter.getText(new StringBuffer()
                    .append(writer.getImageDest("SAF", uid, filename))
                    .append(writer.getAmp())
                    .append("file=").toString());
            } else {
                //メッセージで表示用文字列の取得
                AttachFileHelper helper =
                    new AttachFileHelper(xgate());
                msgText = helper.getConvertedText(
                    converter.getStoreFilePath(), 0, uid, terminal);
                req.getSession().setAttribute(
                    "xgate.attachFilename",
                    converter.getStoreFilePath());
                filename = "";
            }
        }
        if (msgText.trim().length() == 0) {
            msgText = getResourceString(terminal, "MAIL_NODISP");
            filename = "";
        }

        //最後にファイル名を表示する
        filename = content.toString();

        // %%menu_msg%% links back to the message view for the same uid.
        String[][] tags = {
                {"%%file_name%%", filename},
                {"%%show_file%%", msgText},
                {"%%menu_msg%%", writer.getMessageDest("SHOW_MESSAGE", uid)},
                {"%%uid%%", uid.toEncodeString()},
            };
        terminal.printPage(res, "msg_part", tags);
    }

    /**
     * Follows the same steps as showAttachment, but decides image display only from the part's
     * declared content type.
     */
    private void showAttachment_old(
        HttpServletRequest req,
        HttpServletResponse res,
        MessageUid uid,
        XGateContext terminal)
        throws ImapParseException, IOException
    {
        MailerContext context = terminal.getMailerContext();
        GateWriter writer = terminal.getWriter();

        String part = req.getParameter("part");
        String msgText = "";
        SimpleContent content = context.getMessagePart(uid, part);
        MediaVisitor converter = writer.getMediaVisitor(uid, terminal.getSubID());
        converter.setTemporaryFileManager(terminal.getTemporaryFileManager());

        content.accept(converter, 0);
        String filename = converter.getStoreFileID();
        if (filename != null) {
            context.addFile(converter.getStoreFilePath());
            ContentType ct = content.getContentType();
            if (ct.isType("image")) {
                msgText = converter.getText(new StringBuffer()
                    .append(writer.getImageDest("SAF", uid, filename))
                    .append(writer.getAmp())
                    .append("file=").toString());
            } else {
                //メッセージで表示用文字列の取得
                AttachFileHelper helper =
                    new AttachFileHelper(xgate());
                msgText = helper.getConvertedText(
                    converter.getStoreFilePath(), 0, uid, terminal);
                req.getSession().setAttribute(
                    "xgate.attachFilename",
                    converter.getStoreFilePath());
                filename = "";
            }
        }
        if (msgText.trim().length() == 0) {
            msgText = getResourceString(terminal, "MAIL_NODISP");
            filename = "";
        }
        //最後にファイル名を表示する
        filename = content.toString();

        String[][] tags = {
                {"%%file_name%%", filename},
                {"%%show_file%%", msgText},
                {"%%menu_msg%%", writer.getMessageDest("SHOW_MESSAGE", uid)},
                {"%%uid%%", uid.toEncodeString()},
            };
        terminal.printPage(res, "msg_part", tags);
    }
}
