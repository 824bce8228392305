/*
 * Maps server and logging settings between a Struts dynamic form and two stores. XGateConfig holds
 * the host names, server type, receive and SMTP servers, notification mail settings and the debug
 * flag. A LogConfig file, found through XGateResourceManager, holds the text log and console log
 * switches and the log file path. insertXgateValues fills the form with defaults, and
 * loadXgateValues reads both stores into form strings. validate checks the three ports and the
 * notification sender address. saveXgateValues writes the form back, saving the log file first and
 * the main config second. Ports are text in the form and ints in the stores.
 */
package jp.co.pellarex.xgate.configsetup.resource;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import jp.co.pellarex.net.InetHost;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.LogConfig;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateResourceManager;

import org.apache.commons.validator.GenericValidator;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorForm;

/**
 *  このクラスはHttpServletに接続されたアクセス状態(Application
 * スコープ)において,XGate設定に関するPersistent なデータの管理を支援する.<br>
 *  このクラスは以下の機能を提供する.<br>
 * <ul>
 *   <li> ディスクからロードしたデータを元にしたApplicationScope の設定
 *   <li> 上記スコープからディスクへのデータ保存
 *   <li> 設定された値の検査(Validator)
 * </ul>
 * @see XgateValues
 */
public final class BasicXgateValues extends XgateValues {
  // for mail servers
  private static final String VIRTUAL_HOST      = "";
  /**
   * Defaults for insertXgateValues; ports are text, for example "143" for the receive server and
   * "25" for both SMTP servers.
   */
  private static final String HOST              = "";
  private static final String IMAP_SERV_TYPE    = "imap";
  private static final String IMAP_HOST         = "";
  private static final String IMAP_PORT         = "143";
  private static final String SMTP_HOST         = "";
  private static final String SMTP_PORT         = "25";
  private static final String SMTP_FQDN         = "";
  private static final String URL_SMTP_HOST     = "";
  private static final String URL_SMTP_PORT     = "25";
  private static final String URL_SMTP_FQDN     = "";
  private static final String NOTICE_MAIL_ADDR  = "";
  private static final String NOTICE_MAIL_TITLE = "";

  // for log files
  private static final String LOG_NAME    = "";
  /**
   * Logging defaults: text log and console output on, detailed recording off.
   */
  private static final String USE_LOG     = "yes";
  private static final String RECORD_DETAIL = "no";
  private static final String OUTPUT_CONSOLE = "yes";

  public final void insertXgateValues(ActionForm actionForm) {
    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    myForm.set("virtualHost", VIRTUAL_HOST);
    myForm.set("realHost", HOST);
    myForm.set("serverType", IMAP_SERV_TYPE);
    myForm.set("recvHost", IMAP_HOST);
    myForm.set("recvHostPort", IMAP_PORT);
    myForm.set("smtpHost", SMTP_HOST);
    myForm.set("smtpPort", SMTP_PORT);
    myForm.set("fqdn", SMTP_FQDN);
    myForm.set("urlNotificationSmtpServer", URL_SMTP_HOST);
    myForm.set("urlNotificationSmtpServerPort", URL_SMTP_PORT);
    myForm.set("urlNotificationSmtpServerFqdn", URL_SMTP_FQDN);
    myForm.set("urlNotificationFrom", NOTICE_MAIL_ADDR);
    myForm.set("urlNotificationMessageSubject", NOTICE_MAIL_TITLE);
    myForm.set("useLog", USE_LOG);
    myForm.set("debugLog", RECORD_DETAIL);
    myForm.set("useConsoleLog", OUTPUT_CONSOLE);
    myForm.set("logfilePath", LOG_NAME);
  }


  public void loadXgateValues(ActionForm actionForm, HttpServlet servlet)
  {
    XGateConfig conf = XGateConfig.getInstanse(servlet);
    XGateResourceManager mgr = XGateResourceManager.getInstance(servlet);
    // Log settings live in a separate file, which is read anew on each load.
    LogConfig logconf = new LogConfig(mgr.getLogConfFilePath());
    try {
      // A failed load is only printed; the method goes on and fills the log fields from whatever
      // logconf holds.
      logconf.load();
    } catch (IOException e) {
      e.printStackTrace();
    }

    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    myForm.set("virtualHost", conf.getVirtualHost());
    myForm.set("realHost", conf.getRealHost());
    myForm.set("serverType", conf.getDefaultServerType());
    // Host and port come from the same InetHost, and the port int becomes text, so 143 becomes
    // "143".
    myForm.set("recvHost", conf.getDefaultMailServer().getHostName());
    myForm.set("recvHostPort", Integer.toString(conf.getDefaultMailServer().getPort()));
    myForm.set("smtpHost", conf.getDefaultSmtpServer().getHostName());
    myForm.set("smtpPort", Integer.toString(conf.getDefaultSmtpServer().getPort()));
    myForm.set("fqdn", conf.getFqdn());
    myForm.set("urlNotificationSmtpServer", conf.getSignonSmtp());
    myForm.set("urlNotificationSmtpServerPort", Integer.toString(conf.getSignonSmtpPort()));
    myForm.set("urlNotificationSmtpServerFqdn", conf.getSignonFqdn());
    myForm.set("urlNotificationFrom", conf.getSignonFrom());
    myForm.set("urlNotificationMessageSubject", conf.getSignonSubject());

    // These console lines echo the values about to be placed in the form; debugLog comes from
    // XGateConfig, the other three from LogConfig.
    System.out.println("loadXgateValues を開始します。");
    System.out.println("useLog is " + logconf.isUseTextLog());
    System.out.println("debugLog is " + conf.isDebug());
    System.out.println("useConsleLog is " + logconf.isUseConsoleLog());
    System.out.println("logfilePath is " + logconf.getTextLogfilePath());

    myForm.set("useLog", logconf.isUseTextLog() ? "yes" : "no");
    myForm.set("debugLog", conf.isDebug() ? "yes" : "no");
    myForm.set("useConsoleLog", logconf.isUseConsoleLog() ? "yes" : "no");
    myForm.set("logfilePath", logconf.getTextLogfilePath());

  }

  public void saveXgateValues(ActionForm actionForm, HttpServlet servlet)
  {
    System.out.println("saveXgateValues - BasicXgateValues が開始します。");
    XGateConfig conf = XGateConfig.getInstanse(servlet);
    XGateResourceManager mgr = XGateResourceManager.getInstance(servlet);
    DynaValidatorForm myForm = (DynaValidatorForm)actionForm;
    conf.setVirtualHost (((String)myForm.get("virtualHost" )));
    conf.setRealHost ((String)myForm.get("realHost"));

    conf.setDefaultServerType((String)myForm.get("serverType"));
    // new Integer throws NumberFormatException on non-numeric port text, so the form is expected
    // to have passed validate first. The receive and SMTP servers are each replaced as a whole
    // InetHost.
    conf.setDefaultMailServer(new InetHost((String)myForm.get("recvHost"),
                                           (new Integer((String)myForm.get("recvHostPort"))).intValue()));
    conf.setDefaultSmtpServer(new InetHost((String)myForm.get("smtpHost"),
                                           (new Integer((String)myForm.get("smtpPort"))).intValue()));
    conf.setFqdn((String)myForm.get("fqdn"));

    conf.setSignonSmtpServer(((String)myForm.get("urlNotificationSmtpServer")));
    // Unlike the other two ports, this one goes through Text.parseInt with 25 as the second
    // argument.
    conf.setSignonSmtpPort(Text.parseInt((String)myForm.get("urlNotificationSmtpServerPort"), 25));
    conf.setSignonFqdn((String)myForm.get("urlNotificationSmtpServerFqdn"));
    conf.setSignonFrom((String)myForm.get("urlNotificationFrom"));
    conf.setSignonSubject((String)myForm.get("urlNotificationMessageSubject"));
    // The debug flag is set here, before the log file is written, because logconf.save below
    // receives conf.isDebug().
    conf.setIsDebug(((String)myForm.get("debugLog")).equals("yes") );
   
    // update log conf file
    try {
      // The log file is loaded before the setters run, so the three form values are applied over
      // its current contents before it is saved.
      LogConfig logconf = new LogConfig(mgr.getLogConfFilePath());
      logconf.load();
      System.out.println("logconf.load()を完了しました。");

      System.out.println("useLog is " + myForm.get("useLog"));
      System.out.println("useLog is " + myForm.get("logfilePath"));
      System.out.println("useLog is " + myForm.get("useConsoleLog"));

      // Only an exact "yes" turns a switch on; "Yes" or "no" turns it off.
      logconf.setIsUseTextLog(((String)myForm.get("useLog")).equals("yes"));
      logconf.setTextLogfilePath((String)myForm.get("logfilePath"));
      logconf.setIsUseConsoleLog(((String)myForm.get("useConsoleLog")).equals("yes"));
      System.out.println("logconf.save()を開始します。" + conf.isDebug());
      logconf.save(conf.isDebug());
    } catch (IOException e) { Logger.error(e); }

    // A log file failure above is only passed to Logger.error, so the main config is still saved.
    // A failure of this save is instead printed and rethrown as a RuntimeException.
    try {
      conf.save(servlet.getServletContext());
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new RuntimeException(ioe);
    }
    System.out.println("saveXgateValues - BasicXgateValues が終了します。");
  }


  /**
   * Basic key test
   */
  public ActionErrors validate(ActionForm actionFrom, HttpServlet servlet) {
    ActionErrors errors = new ActionErrors();
    DynaValidatorForm myForm = (DynaValidatorForm)actionFrom;

    // Each of the three ports goes to the inherited isGreaterThan with bound 0; recvHostPort and
    // smtpPort are later parsed with new Integer in saveXgateValues.
    if (!isGreaterThan((String)myForm.get("recvHostPort"), 0)) {
      errors.add("recvHostPort",
                 new ActionMessage("errors.bad_field.number", "ポート番号"));
    }

    if (!isGreaterThan((String)myForm.get("smtpPort"), 0)) {
      errors.add("smtpPort",
                 new ActionMessage("errors.bad_field.number", "ポート番号"));
    }

    if (!isGreaterThan((String)myForm.get("urlNotificationSmtpServerPort"), 0)) {
      errors.add("urlNotificationSmtpServerPort",
                 new ActionMessage("errors.bad_field.number", "ポート番号"));
    }

    String email = (String)myForm.get("urlNotificationFrom");
    // The sender address must pass the Commons Validator email syntax check.
    if (!GenericValidator.isEmail(email)) {
      errors.add("urlNotificationFrom",
                 new ActionMessage("errors.mask.email", "メールアドレス"));
    }

    // null tells Struts that all checks passed.
    if (errors.isEmpty()) return null;

    return errors;
  }
}
