/*
 * Buffers timestamped IMAP protocol lines in memory and appends them to one log file shared by
 * every instance. setLogFile must be called first: it fixes the path once and moves any existing
 * file at that path aside under a timestamp suffix. log masks the password in LOGIN lines,
 * prefixes each entry with time and user, and adds it to a static pool. Once the pool holds more
 * than MAX_LINE entries, flush appends every pooled line, converted to JIS, and empties the pool;
 * with no path set, flush discards the pool.
 */
package jp.co.pellarex.net.imap;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

public class ImapLog
{
	/**
	 * The pool is flushed when it grows past this size, so the eleventh pending line triggers a
	 * write.
	 */
	private static final int MAX_LINE= 10;
	private static String _logfile= null;
	/**
	 * Static, so lines logged by every instance share this buffer and any instance's flush writes
	 * all of them.
	 */
	private static Vector _logpool= null;
	private boolean _debug= false;
	public ImapLog(){
		if( _logpool== null )_logpool= new Vector();
	}
	protected void finalize()
	{
		flush();
	}
	public static void setLogFile( String file )
	{
		// The path can be fixed only once; later calls are ignored, even with a different name.
		if( !Text.isEmpty(_logfile) ) return;
		if( !Text.isEmpty(file) ) {
			_logfile= file;
			File log= new File(_logfile);
			if( log.exists() ) {
				// The old file is renamed to the path plus a dot and a two-digit year through
				// seconds, so a fresh file starts at this path.
				SimpleDateFormat sdf= new SimpleDateFormat( ".yyMMddHHmmss" );
				GregorianCalendar now= new GregorianCalendar();
				File newFile= new File(_logfile + sdf.format(now.getTime()));
				// rename the existing log file, retrying once if it fails
				try {
					if( !log.renameTo(newFile) ) {
						Thread.sleep(10L);
						log.renameTo(newFile);
					}
				}
				catch( Exception e ) { Logger.warn(e); }
			}
		}
	}
	public void log( String user, String line )
	{
		if( Text.isEmpty(line) ) return;
		// mask the last quoted argument (the password) of LOGIN lines
		if( line.indexOf("LOGIN")>= 0 && !_debug ) {
			// Worked example: `a1 LOGIN bob "pw"` gives bottom at the closing quote and top at the
			// opening one, so the line becomes `a1 LOGIN bob "*****"`; text after the last quote
			// is dropped, and a line with a single quote collapses to `*****"`.
			int bottom= line.lastIndexOf("\"");
			if( bottom>= 0 ) {
				String str= line.substring(0,bottom);
				int top= str.lastIndexOf("\"");
				line= str.substring(0,top+1) + "*****" + "\"";
			}
		}
		SimpleDateFormat sdf= new SimpleDateFormat( "MM/dd,HH:mm:ss " );
		GregorianCalendar now= new GregorianCalendar();
		_logpool.addElement(sdf.format(now.getTime())+"\t"+user+"\t"+line);
		// Each log call can flush, so writes happen in batches of eleven lines.
		if( _logpool.size()>MAX_LINE ) flush();
	}
	public synchronized void flush()
	{
		if( !Text.isEmpty(_logfile) ) {
			RandomAccessFile out= null;
			try {
				// Opened read-write and positioned at the current end so each flush appends
				// instead of overwriting.
				out= new RandomAccessFile( _logfile.trim(), "rw" );
				out.seek(out.length());
				for( int n= 0; n< _logpool.size(); n++ ) {
					String line= (String)_logpool.elementAt(n);
					out.writeBytes(Code.convFromUnicode(line,"JIS")+"\n");
				}
			}
			catch( Exception e ) {
				Logger.warn(e);
			}
			finally {
				try {
					out.close();
				}
				catch( Exception e ) { }
			}
		}
		// Runs whether or not writing succeeded or a path was set, so pooled lines are dropped in
		// those cases.
		_logpool.removeAllElements();
	}
}
