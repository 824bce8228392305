/*
 * Opens an existing message in the compose form so it can be edited and sent again. executeImpl
 * checks that the message exists and has usable flags, then creates a draft from the request.
 * setEditMessageEntry copies the subject, To addresses, Message-ID reference and body text from
 * the stored message into that draft. PC terminals get the PC compose page and all others the
 * generic one.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.mail.Envelope;
import jp.co.pellarex.mail.MailAddress;
import jp.co.pellarex.mail.MimeContent;
import jp.co.pellarex.mail.MimeHeader;
import jp.co.pellarex.net.MessageUid;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;
import jp.co.pellarex.xgate.page.PCComposeMessageFormPage;
import jp.co.pellarex.xgate.util.ComposeMessage;
import jp.co.pellarex.xgate.util.MessageNotFoundException;
import jp.co.pellarex.xgate.util.Utils;
import jp.co.pellarex.xgate.web.MessageBodyVisitor;

public class EditMessageEntryAction extends AuthenticateStateCommandAction
{
	public EditMessageEntryAction()
	{
		super();
	}

    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws CommandProcessException, MessageNotFoundException, IOException {

        XGateContext xgContext = XGateContext.getInstance(req);
        MailerContext context =  xgContext.getMailerContext(); 

        MessageUid uid = Utils.getUID(req);
		checkMessageExistance(uid, xgContext);

        //メッセージフラグチェック
        Integer flags = context.getMessageFlags(uid);
        // Missing flags, or flags with the lowest bit set, stop the edit with MAIL_NOBODY.
        if (flags == null || (flags.intValue() & 1) > 0) {
            throw new CommandProcessException("MAIL_NOBODY", getToppageCommandID());
        }

        SimpleMessage mail = ComposeMessage.createMailItem(xgate(), req);
        // setEditMessageEntry either returns true or throws, so the form is shown whenever no
        // exception occurs.
        if (setEditMessageEntry(mail, res, uid, xgContext)) {
            if (xgContext.isPC()) new PCComposeMessageFormPage(xgate()).show(mail, req, res, true); else
            new ComposeMessageFormPage(xgate()).show(mail, req, res);
        }
        return null;
    }

    /**
     * 編集するメールの内容をセットする。
     * 
     * @param mail
     * @param res
     * @param uid
     * @param terminal
     * @return
     * @throws CommandProcessException
     * @throws MessageNotFoundException
     * @throws IOException
     */
    protected boolean setEditMessageEntry(SimpleMessage mail, HttpServletResponse res,
            MessageUid uid, XGateContext terminal) throws CommandProcessException,
            MessageNotFoundException, IOException {
        MailerContext context =  terminal.getMailerContext();
        
        Envelope envelope = context.getEnvelope(uid);
        // The setting is multiplied by 1024. With the default of 500 the limit is 512000, so an
        // envelope of size 600000 is rejected as MAIL_TOOLARGE before anything is copied.
        int maxForwardSize = conf().getInteger("forward_mailsize", 500) * 1024;
        if (envelope.getSize() > maxForwardSize) {
            throw new CommandProcessException("MAIL_TOOLARGE", getToppageCommandID());
        }
        
        mail.setSubject(envelope.getSubject());
        
        MailAddress[] to = MimeHeader.splitMailAddresses(envelope.getTo());
        // The null check means an envelope with no parsable To addresses leaves the draft's
        // recipients as they were created.
        for (int n = 0; to != null && n < to.length; n++) {
            mail.addTo(to[n].getAddress());
        }
        
        
        // The stored message's Message-ID becomes the draft's reference.
        mail.setReferrence(envelope.getMessageID());
        
        boolean isAttachForwardMessage = false;
        // 元メールは添付せず本文に展開する
        
        if (isAttachForwardMessage) {
            byte[] fwd_message = context.getEntireMessage(uid);
            mail.setAttachMessage(fwd_message);
        } else {
            MimeContent msg = context.getMessage(uid, true);
            MessageBodyVisitor visitor = new MessageBodyVisitor("", 100);
            msg.accept(visitor, 0);
            // The visitor collects the text during accept, so its text is read only after the
            // walk.
            mail.setMessage(visitor.getText());
        }
        return true;
    }
}
