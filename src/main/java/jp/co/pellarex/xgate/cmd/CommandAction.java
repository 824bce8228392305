/*
 * Base class for the servlet's commands. The servlet sets the owning servlet and the command name,
 * then calls execute, which delegates to the subclass's executeImpl. The returned string names the
 * next command to run; subclasses return null once they have written a response. Configuration,
 * the per-request context and resources are all reached through the servlet, which the helpers
 * cast to XGate.
 */
package jp.co.pellarex.xgate.cmd;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.pellarex.xgate.CommandProcessException;
import jp.co.pellarex.xgate.XGate;
import jp.co.pellarex.xgate.XGateConfig;
import jp.co.pellarex.xgate.XGateContext;
import jp.co.pellarex.xgate.XGateResource;
import jp.co.pellarex.xgate.util.Language;
import jp.co.pellarex.xgate.util.MessageNotFoundException;

/**
 * コマンドクラスです
 */
public abstract class CommandAction{
	/**
	 * This must be set through setServlet before any other call, since every accessor below
	 * dereferences it.
	 */
	private HttpServlet servlet;
	private String command;
	/**
	 * コマンド固有の処理を実行します
	 * @return 次に実行するコマンド
	 */
	public String execute(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, CommandProcessException, MessageNotFoundException{
		return executeImpl(req, res);
	}

	protected abstract String executeImpl(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, CommandProcessException, MessageNotFoundException;

	public final HttpServlet getServlet(){ return servlet; }
	public final ServletContext getServletContext(){ return servlet.getServletContext(); }

	/**
	 * Configuration is looked up from the servlet context on each call rather than kept in a
	 * field.
	 */
	protected final XGateConfig conf(){ return XGateConfig.getInstanse(getServlet().getServletContext()); }

	public XGateContext getXGateContext(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException{
		return ((XGate)servlet).getXGateContext(req, res);
	}

	/**
	 * The key is looked up in the system language, whatever language the terminal uses.
	 */
	public String getResourceString(String key){ return getResource().getString(Language.System, key); }

	public final XGateResource getResource(){ return ((XGate)servlet).getResource(); }

	public final void setServlet(HttpServlet servlet){
		this.servlet = servlet;
	}

	public final String getCommand(){ return command; }

	public final void setCommand(String command){ this.command = command; }

}
