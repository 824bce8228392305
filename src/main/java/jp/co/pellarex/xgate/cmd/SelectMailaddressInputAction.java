/*
 * Shows the address-choice page for the entry slot given by "id", with an empty address field.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.XGateContext;

public class SelectMailaddressInputAction extends AuthenticateStateCommandAction {

  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
    throws IOException
  {
    XGateContext xgContext = XGateContext.getInstance(req);
    int id = Text.parseInt(req.getParameter("id"), 0);

    // The LDAP search fragment is filled in only when LDAP is in use; otherwise that placeholder
    // becomes empty. A missing id is passed to Text.parseInt with 0 as its default.
    String[][] tags ={
          {"%%ldap%%",xgate().isUseLdap() ? xgContext.getIncludeTemplateString("mail_addresschoice_ldap") 
                : ""},
          {"%%id%%", Integer.toString(id)}, {"%%adr%%", ""}};
    xgContext.printPage(res, "mail_addresschoice", tags);
    return null;
  }
}
