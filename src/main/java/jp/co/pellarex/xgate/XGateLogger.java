/*
 * Prefixes each log message with a comma-separated context of application name, session ID, remote
 * host, user ID, group number and an optional message code, then passes it to the static
 * SimpleLogger at the chosen level. The context lives in instance fields: init fills host and
 * session from a request, setAccount or setUserID fills the user, and every info, debug, warn,
 * error and fatal overload reads them through format.
 */
package jp.co.pellarex.xgate;

import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.pellarex.util.NewLogger;
import jp.co.pellarex.util.SimpleLogger;
import jp.co.pellarex.util.Text;
import jp.co.pellarex.xgate.account.GateAccount;

public class XGateLogger extends NewLogger {

	/**
	 * Unset string fields appear as "?" in the log line, and groupno prints as 0 until setAccount
	 * assigns it.
	 */
	private String userid;
	private int groupno = 0;
	private String remoteHost;
	private String sessionID;
	private String appName = "xGate";
	
	

    /**
     * getSession() creates a session when the request has none, so a session ID is recorded either
     * way.
     */
    public void init(HttpServletRequest req) {
    HttpSession session = req.getSession();
    setRemoteHost(req.getRemoteHost());
    setSessionID(session.getId());
    }
	
	private void reset() {
		sessionID = null;
		remoteHost = null;
		userid = null;
		groupno = 0;
	}
	
	private String format() {
		return format("", 0);	
	}
	
  private String format(String msg) {
    return format(msg , 0);
  }

	private String format(String message, int code) {
		StringBuffer sb = new StringBuffer("**,");
		sb.append(new StringBuffer( (Text.isEmpty(appName) ? "[?]" : new StringBuffer("[").append(appName).toString())).append("],").toString());
		sb.append(new StringBuffer( (Text.isEmpty(sessionID) ? "?" : sessionID)).append(",").toString());
		sb.append(new StringBuffer( (Text.isEmpty(remoteHost) ? "?" : remoteHost)).append(",").toString());
		sb.append(new StringBuffer( (Text.isEmpty(userid) ? "?" : userid)).append(",").toString());
    sb.append(new StringBuffer(String.valueOf(groupno)).append(",").toString());
    // A code of zero or below leaves the code field empty, so the line keeps the same number of
    // commas either way.
    if (code > 0) {
      // The pattern pads to at least three digits, so 7 becomes "007" while 1234 stays "1234".
      DecimalFormat	 df = new DecimalFormat("000");
      sb.append(new StringBuffer(String.valueOf(df.format(code))).append(",").toString());
  	}
    else {
      sb.append(",");
  	}
		sb.append( (Text.isEmpty(message) ? "" : message) );
		return sb.toString();
	}
	
	public void info(String msg, Exception e) {
		SimpleLogger.info(format(msg, 0), e);
	}
	
  public void info(Exception e) {
    SimpleLogger.info(format(), e);
  }	

  public void info(String msg, int code) {
    SimpleLogger.info(format(msg, code));
  }
  
	public void info(String msg) {
		SimpleLogger.info(format(msg));
	}
  	
	public void debug(String msg, int code) {
		SimpleLogger.debug(format(msg, code));
	}
	
	public void debug(String msg) {
		SimpleLogger.debug(format(msg));
	}

  public void warn(Exception e) {
    SimpleLogger.warn(format(), e);
  }	
  
  public void warn(String msg, int code) {
    SimpleLogger.warn(format(msg, code));
  }
  
  public void warn(String msg) {
    SimpleLogger.warn(format(msg));
  }

	public void error(String msg, int code) {
		SimpleLogger.error(format(msg, code));
	}
  
  public void error(String msg) {
    SimpleLogger.error(format(msg));
  }

  public void fatal(String msg) {
    SimpleLogger.fatal(format(msg));
  }  
  
  /**
   * Overloads that take a message and an exception but no code log with code 0, which leaves the
   * code field empty.
   */
  public void warn(String msg, Exception e) {
    SimpleLogger.warn(format(msg), e);
  }
  
	public void error(Exception e) {
		SimpleLogger.error(format(), e);
	}  
  
	public void error(String msg, Exception e) {
		SimpleLogger.error(format(msg), e);
	}  

  public void fatal(Exception e) {
    SimpleLogger.fatal(format(), e);
  }
  
	private void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

  /**
   * Both the group number and the user ID come from the account, which must not be null.
   */
  public void setAccount(GateAccount account) {
    groupno = account.getGroupNo();
    userid = account.getSubID();
  }
	
	private void setSessionID(String id) {
		this.sessionID = id;
	}
	
  public void setUserID(String subscriber_id) {
    userid = subscriber_id;
  }

	public void setAppName(String appName) {
		this.appName = appName;
	}
  
}
