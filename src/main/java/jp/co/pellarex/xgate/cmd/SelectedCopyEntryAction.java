/*
 * Entry point for copying selected messages; it only forwards to the message-selection screen.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectedCopyEntryAction extends AuthenticateStateCommandAction {

  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
  {
    return "SHOW_SELECT_MESSAGE";
  }
}
