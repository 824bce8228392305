/*
 * Switches the session's mailer to the outbox and hands off to the title list.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.net.imap.Mailbox;
import jp.co.pellarex.xgate.MailerContext;
import jp.co.pellarex.xgate.XGateContext;

public class SelectOutboxAction extends AuthenticateStateCommandAction {

  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
	  HttpSession session = req.getSession();
    XGateContext terminal = XGateContext.getInstance(session);
    MailerContext context = terminal.getMailerContext();
    if (context.isSelected())
      context.closeMailboxNoExpunge();
    
    // The folder name comes from the mailer context, while the display name is always the fixed
    // text "Outbox".
    context.select(new Mailbox(context.getOutboxName(),"Outbox"));
    
    return "SHOW_TITLE";
  }
}
