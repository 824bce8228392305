/*
 * Stores the subject sent in the sub parameter on the message being composed, then shows the
 * compose form again. The value is checked with Text.containControlCode, stripped of control
 * characters and cut to _maxSendSubjectLength characters.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.page.ComposeMessageFormPage;

/**
 * メール件名設定アクション
 * 
 * 
 */
public class MailSubjectSetAction extends AuthenticateStateCommandAction {

    /** 送信タイトルの最大文字数。これ以上の文字は切り捨てられる */
    static int _maxSendSubjectLength = 100;


    /*
     * (非 Javadoc)
     * 
     * @see jp.co.pellarex.xgate.cmd.CommandAction#executeImpl(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public String executeImpl(HttpServletRequest req, HttpServletResponse res)
        throws CommandProcessException, IOException {
        HttpSession session = req.getSession();
        SimpleMessage mail = getComposingMessage(session);
        String subject = req.getParameter("sub"); //$1$NON-NLS-1$

        // ILLEGAL_CHAR, returning to SMM, is thrown when Text.containControlCode returns false for
        // the raw parameter, before anything is stored.
        if (!Text.containControlCode(subject)) {
            throw new CommandProcessException("ILLEGAL_CHAR", //$1$NON-NLS-1$

                "SMM");  //$1$NON-NLS-1$

        }

        boolean over = false;

        if (subject != null && subject.length() > 0) {
            subject = Text.trimControlChar(subject);
            // The length is measured after control characters are trimmed; a 130-character subject
            // is stored as its first 100 characters.
            if (subject.length() > _maxSendSubjectLength) {
                subject = subject.substring(0, _maxSendSubjectLength);
                over = true;
            }
        } else {
            subject = ""; //$1$NON-NLS-1$
        }
        // The cut subject is stored before SENDSUBJECT_OVERFLOW is thrown, so the message keeps
        // the shortened text when the error is shown; a missing or empty sub sets an empty
        // subject.
        mail.setSubject(subject);
        if (over) {
            throw new CommandProcessException("SENDSUBJECT_OVERFLOW", //$1$NON-NLS-1$

                "SMM");  //$1$NON-NLS-1$

        }

        new ComposeMessageFormPage(xgate()).show(mail, req, res);
        return null;
    }

}
