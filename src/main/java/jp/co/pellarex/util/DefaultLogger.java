/*
 * NewLogger implementation that forwards every call, unchanged, to the SimpleLogger static method
 * of the same name and arguments, adding no filtering or formatting of its own. Being
 * package-private and final, it can only be created from this package and cannot be subclassed.
 */
package jp.co.pellarex.util;

/**
 * デフォルトロガー
 */
final class DefaultLogger extends NewLogger {

	public void debug( String msg ) {
		SimpleLogger.debug( msg );
	}
	public void info( String msg ) {
		SimpleLogger.info( msg );
	}
	public void info( String msg, Exception ex ) {
		SimpleLogger.info( msg, ex );
	}
	public void info( Exception ex ) {
		SimpleLogger.info( ex );
	}
	public void warn( String msg ) {
		SimpleLogger.warn( msg );
	}
	public void warn( Exception ex ) {
		SimpleLogger.warn( ex );
	}
    public void warn( String msg , Exception ex ) {
        SimpleLogger.warn( msg , ex );
    }
	public void error( String msg ) {
		SimpleLogger.error( msg );
	}
	public void error( Exception ex ) {
		SimpleLogger.error( ex );
	}
    public void error( String msg, Exception ex ) {
        SimpleLogger.error( msg, ex );
    }
	public void fatal( String msg ) {
		SimpleLogger.fatal( msg );
	}
	public void fatal( Exception ex ) {
		SimpleLogger.fatal( ex );
	}
}
