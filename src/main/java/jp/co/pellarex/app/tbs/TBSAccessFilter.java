/*
 * Lets through only login names listed in a text file whose path comes from the config key
 * "tbs.accessfile". init reads the file into a set, keeping the first comma-separated field of
 * each line that has at least two fields. canAcccess reloads the set whenever the file's
 * modification time differs from the one last seen, then tests membership. init must run first
 * because it sets the servlet and the set. A missing file is only logged, which leaves the set
 * empty.
 */
package jp.co.pellarex.app.tbs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import jp.co.pellarex.util.Logger;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.account.GateAccount;
import jp.co.pellarex.xgate.util.AccessFilter;
import jp.co.pellarex.xgate.util.AccessFilterException;

public class TBSAccessFilter extends AccessFilter {
  
  /**
   * Login names read from the access file, rebuilt from scratch on each init.
   */
  private HashSet users;
  private HttpServlet servlet;
  /**
   * Modification time seen at the last load; File.lastModified gives 0 for a missing file, so a
   * still-missing file does not trigger reloads.
   */
  private long lastModified = 0L;

  public boolean canAcccess(GateAccount person, XGateContext terminal) throws ServletException{
    XGateConfig prop = XGateConfig.getInstanse(servlet.getServletContext());
    String path = prop.getString("tbs.accessfile");
    long last = (new File(path)).lastModified();
    // Any difference, even an older timestamp, causes a reload.
    if(last != lastModified)
    {
      lastModified = last;
      try
      {
        init(servlet);
      }
      catch (AccessFilterException e)
      {
        throw new ServletException(e);
      }
    }
    return users.contains(person.getLoginName());
  }

  /* (非 Javadoc)
   * @see jp.co.pellarex.xgate.util.AccessFilter#init(javax.servlet.http.HttpServlet)
   */
  public void init(HttpServlet servlet) throws AccessFilterException {
    
    users = new HashSet();
    this.servlet = servlet;
    super.init(servlet);
    XGateConfig prop = XGateConfig.getInstanse(servlet.getServletContext());
    
    String path = prop.getString("tbs.accessfile");
    BufferedReader reader = null;
    String line;
    try
    {
      lastModified = (new File(path)).lastModified();
      reader = new BufferedReader(new FileReader(path));
      while((line = reader.readLine()) != null) {
	      if(line.length() == 0) continue;
	      StringTokenizer st = new StringTokenizer(line,",");
	      // A line "alice" with no comma is skipped, while "alice, admin" adds "alice".
	      if(st.countTokens() < 2) continue;
	      String name = st.nextToken().trim();
		    users.add(name);
      }
    }
    catch (FileNotFoundException e)
    {
      Logger.info("Access filter file not found", e);
    }
    catch(IOException e)
    {
      throw new AccessFilterException();
    }
    finally
    {
      if(reader != null) {
        // A failure while closing is ignored, so it cannot hide the outcome of the read.
        try { reader.close(); } catch(IOException e) { }
      }
    }
  }
}
