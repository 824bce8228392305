/*
 * Declares the logging operations every logger must supply. debug takes a message; info, warn and
 * error each take a message, an exception or both; fatal takes a message or an exception. No state
 * is held.
 */
package jp.co.pellarex.util;

/**
 * ロガーの基底クラス（DefaultLogger, XGateLogger）
 */
public abstract class NewLogger {

	public abstract void debug(String msg);
	public abstract void info(String msg);
	public abstract void info(String msg, Exception ex);
	public abstract void info(Exception ex);
	public abstract void warn(String msg);
	public abstract void warn(Exception ex);
	public abstract void warn(String msg, Exception ex);
	public abstract void error(String msg);
	public abstract void error(Exception ex);
	public abstract void error(String msg, Exception ex);
	public abstract void fatal(String msg);
	public abstract void fatal(Exception ex);
}
