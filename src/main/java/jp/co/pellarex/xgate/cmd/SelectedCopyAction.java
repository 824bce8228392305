/*
 * Marks the request as a copy and forwards to SELECTED_COPY_IMPL, which reads "xgate.command" to
 * choose between copy and move.
 */
package jp.co.pellarex.xgate.cmd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectedCopyAction extends AuthenticateStateCommandAction {

  public String executeImpl(HttpServletRequest req, HttpServletResponse res)
  {
    req.setAttribute("xgate.command", "SELECTED_COPY");
    return "SELECTED_COPY_IMPL";
  }
}
