/*
 * Maps the per-carrier device-ID authentication switches and the arrowAccessNoDeviceID flag
 * between a Struts dynamic form and XGateConfig. Loading turns each stored value into "yes" or
 * "no". Saving writes the form text back and saves the config to disk, and validate performs no
 * checks.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.xgate.XGateConfig;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.DynaActionForm;

public class AuthXgateValues extends XgateValues {
  /**
   * Defaults for insertXgateValues: device-ID authentication is on for authAu only, and
   * arrowAccessNoDeviceID is not set there.
   */
  private static final String AUTH_IMODE = "no";
  private static final String AUTH_JSKY = "no";
  private static final String AUTH_AU = "yes";
    
  public void insertXgateValues(ActionForm actionForm) {
    DynaActionForm myForm = (DynaActionForm)actionForm;
    myForm.set("authAu", AUTH_AU);
    myForm.set("authJsky", AUTH_JSKY);
    myForm.set("authImode", AUTH_IMODE);
  }
    
  public void loadXgateValues(ActionForm actionForm, HttpServlet servlet) {
    XGateConfig conf = XGateConfig.getInstanse(servlet.getServletContext());
    DynaActionForm myForm = (DynaActionForm)actionForm;
    // Only HDML, JSKY and IMODE are read, with false passed as the third argument; WML is not read
    // because save fills it from the same authAu field as HDML.
    String subno_hdml  = conf.get("auth_by_deviceid", XGateConfig.HDML, false);
    String subno_jsky  = conf.get("auth_by_deviceid", XGateConfig.JSKY, false);
    String subno_imode = conf.get("auth_by_deviceid", XGateConfig.IMODE, false);

    boolean isArrowAccessNoDeviceID = conf.isArrowAccessNoDeviceID();

    // Only a case-insensitive "yes" maps to "yes": a stored "YES" gives "yes", while "true" or a
    // null value gives "no".
    myForm.set("authJsky", "yes".equalsIgnoreCase(subno_jsky) ? "yes" : "no");
    myForm.set("authAu",   "yes".equalsIgnoreCase(subno_hdml)  ? "yes" : "no");
    myForm.set("authImode","yes".equalsIgnoreCase(subno_imode) ? "yes" : "no");

    myForm.set("arrowAccessNoDeviceID", (isArrowAccessNoDeviceID ? "yes" : "no"));
  }
  
  public void saveXgateValues(ActionForm actionForm, HttpServlet servlet) {
    XGateConfig conf = XGateConfig.getInstanse(servlet);
    DynaActionForm myForm = (DynaActionForm)actionForm;
    // authAu is written to both the HDML and WML keys, so one form switch controls both.
    conf.put("auth_by_deviceid", XGateConfig.HDML,
             (String)myForm.get("authAu"));
    conf.put("auth_by_deviceid", XGateConfig.WML,
             (String)myForm.get("authAu"));
    conf.put("auth_by_deviceid", XGateConfig.IMODE,
             (String)myForm.get("authImode"));
    conf.put("auth_by_deviceid", XGateConfig.JSKY,
             (String)myForm.get("authJsky"));
    // The match is case-sensitive: "yes" sets the flag, while "Yes" or "no" clears it.
    conf.setArrowAccessNoDeviceID("yes".equals((String)myForm.get("arrowAccessNoDeviceID")));

    try {
      // A save failure is printed and rethrown as a RuntimeException.
      conf.save(servlet.getServletContext());
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new RuntimeException(ioe);
    }
  } 
  
  public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
    // nothing to test
    return null;
  }
}
