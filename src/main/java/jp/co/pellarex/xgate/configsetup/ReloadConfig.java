/*
 * Makes each of four fixed servlets in this web application reload its configuration, by posting
 * "cmd=RELOAD" to each one from its own thread and blocking until all have finished. Before
 * posting, it puts the set of servlet names into a servlet context attribute. needsReload and
 * removeReloadServlet read and shrink that set, holding its monitor. Failures are gathered per URL
 * in the errors table, which doReload returns.
 */
package jp.co.pellarex.xgate.configsetup;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;

public class ReloadConfig
{
	/** ロードエラーのURLと例外の入ったテーブル */
	Hashtable errors = new Hashtable();

	/**
	 * Number of reload threads still running; decThreadCount lowers it under this object's lock.
	 */
	int threadCount = 0;

	HttpServlet servlet = null;

	public ReloadConfig(
		final HttpServlet servlet)
	{
		this.servlet = servlet;
	}

	/** 各々のサーブレットにコンフィグをリロードさせる */
	public synchronized Hashtable doReload(HttpServletRequest req)
	{
		String host = req.getLocalAddr();
		// An address containing ':' is IPv6 and is wrapped in brackets so that the port separator
		// in the URL can be told apart from it.
		if (host.indexOf(':') >= 0)
			host = (new StringBuffer("[")).append(host).append("]").toString();
		int port = req.getLocalPort();
		String ctxPath = req.getContextPath();
		String[] names = {"GateAdmin", "xGate", "ConfigSetup", "Notice"};
		String[] urllist = {
			(new StringBuffer("http://")).append(host).append(":").append(port).append(ctxPath).append("/").append(names[0]).toString(),
			(new StringBuffer("http://")).append(host).append(":").append(port).append(ctxPath).append("/").append(names[1]).toString(),
			(new StringBuffer("http://")).append(host).append(":").append(port).append(ctxPath).append("/").append(names[2]).toString(),
			(new StringBuffer("http://")).append(host).append(":").append(port).append(ctxPath).append("/").append(names[3]).toString()};

		// Publishes every target servlet name as pending, so that needsReload answers true for
		// each until removeReloadServlet takes it out.
		Set table = new HashSet();
		for (int n = 0; n < names.length; n++) {
			table.add(names[n]);
		}
		servlet.getServletContext().setAttribute(ATTR_NAME, table);

		// The count is set before any thread starts, so an early finisher cannot drive it to zero
		// while others are still pending.
		threadCount = urllist.length;
		for( int n = 0; n < urllist.length; n++ ){
			Thread thread = new ReloadThread(this, urllist[n], this);
			thread.start();
		}

		try {
			// doReload is synchronized, so it holds this monitor until wait releases it; a
			// thread's synchronized(parent) block can't notify before then, so the wake-up is not
			// lost.
			wait();
		} catch( InterruptedException e ){
		}

		return errors;
	}

	/**
	 * Returns false when no reload has ever published the set in this context.
	 */
	public static boolean needsReload(
		final String servletName,
		final HttpServlet servlet)
	{
		Object o = servlet.getServletContext().getAttribute(ATTR_NAME);
		if (o == null)
			return false;
		synchronized(o) {
			Set table = (Set)o;
			return table.contains(servletName);
		}
	}

	public static void removeReloadServlet(
		final String servletName,
		final HttpServlet servlet)
	{
		Object o = servlet.getServletContext().getAttribute(ATTR_NAME);
		if (o == null)
			return;
		synchronized(o) {
			Set table = (Set)o;
			table.remove(servletName);
		}
	}

	/**
	 * Returns the count after decrementing, so exactly one thread, the last, sees zero.
	 */
	synchronized int decThreadCount(){
		threadCount--;
		return threadCount;
	}

	static class ReloadThread extends java.lang.Thread
	{
		String url;
		final ReloadConfig config;
		Object parent;

		public ReloadThread( ReloadConfig config, String url, Object parent ){
			this.config = config;
			this.url = url;
			this.parent = parent;
		}

		public void run()
		{
			try {
				URL url = new URL(this.url);
				URLConnection con = url.openConnection();
				con.setDoOutput(true);
				con.setUseCaches(false);
				DataOutputStream put = new DataOutputStream(con.getOutputStream());
				put.writeBytes(Code.convFromUnicode("cmd=RELOAD", "SJIS"));
				put.close();
				int cnt = 0;
				BufferedReader get = null;
			RETRY:
				while ( true ){
					try {
						get = new BufferedReader(new InputStreamReader(con.getInputStream(), "SJIS"));
					} catch (FileNotFoundException e){
						// A FileNotFoundException while opening the response is retried with 10 ms
						// sleeps; the check passes while cnt is 0 to 100, so the 102nd failure
						// throws.
						if( cnt ++ > 100 )
							throw new Exception( "response error" );
						sleep(10);
						continue RETRY;
					}

					while ( get.readLine() != null );
					break;
				}
			} catch (Exception e) {
				Logger.error(e);
				// Inside the catch, url is the String field, because the URL local was scoped to
				// the try block; errors are therefore keyed by URL text.
				synchronized (config.errors) {
					config.errors.put(url, e);
				}
			}
			// Runs whether or not the request failed, so the waiting doReload is always counted
			// down.
			if (config.decThreadCount() <= 0){
				synchronized (parent){
					parent.notify();
				}
			}
		}
	}

	static final String ATTR_NAME = "jp.co.pellarex.xgate.reloadTable";
}
