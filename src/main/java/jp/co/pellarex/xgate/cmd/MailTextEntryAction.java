/*
 * Shows the body editing page for the message being composed in the session by passing its current
 * body text to the mail_text JSP as the body attribute.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.SimpleMessage;
import jp.co.pellarex.xgate.page.helper.JspDispatcher;

/**
 * メール本文編集アクション
 * 
 * 
 */
public class MailTextEntryAction
    extends AuthenticateStateCommandAction {
    static int _maxSendSubjectLength = 100;

    /** @see jp.co.pellarex.xgate.cmd.CommandAction#executeImpl(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) */
    public String executeImpl(
        HttpServletRequest req,
        HttpServletResponse res)
        throws ServletException, CommandProcessException, IOException {
        HttpSession session = req.getSession();
        SimpleMessage mail = getComposingMessage(session);
        
        // Each row pairs an attribute name with its value for JspDispatcher; the body is passed as
        // getBodyText returns it, with no escaping in this class.
        Object[][] attrs = {
        	{"body", mail.getBodyText()}, //$1$NON-NLS-1$
        };
    
    	new JspDispatcher(xgate()).dispatch(req, res, "mail_text", attrs);
    
    	return null;
    }
    }
