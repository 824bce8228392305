/*
 * Parses an IMAP literal, "{n}" then CRLF then exactly n chars, one char per interpret call. It
 * returns RESULT_PROCESSING until the last content char, which returns RESULT_FINISHED, and it
 * errors on any malformed char. reset must be called before each literal.
 */
package jp.co.pellarex.net.imap;

class Imap_literal_parser extends Imap_parser
{
	private static final int ST_INBRACE= 0;
	private static final int ST_NUMBER = 1;
	private static final int ST_CR     = 3;
	private static final int ST_LF     = 4;
	private static final int ST_STRING = 5;
	private static final int ST_END    = 6;
	private int _state= ST_INBRACE;
	/**
	 * Holds the declared length while digits are read, then counts the chars still to come.
	 */
	private int _nStringCount= 0;
	private StringBuffer _buffer;
	/**
	 * Negative means no length limit.
	 */
	private int _nMaxSize;
	Imap_literal_parser(int nMaxSize) {
		_nMaxSize= nMaxSize;
		_buffer= null;
	}
	public void reset() {
		_buffer= null;
		_state= ST_INBRACE;
		_nStringCount= 0;
	}
	public String toString() {
		if( _buffer== null ) return "";
		return _buffer.toString();
	}
	int interpret( char ch ) {
		switch( _state ) {
		case ST_INBRACE:
			if( ch!= '{' ) return Imap_parser.RESULT_ERROR;
			_state= ST_NUMBER;
			break;
		case ST_NUMBER:
			// "{}" is accepted as a length of zero.
			if( ch== '}' ){
				_state= ST_CR;
				// The buffer exists only once the brace closes, so toString returns "" before
				// that.
				_buffer= new StringBuffer();
			} else if( '0'<= ch && ch<= '9' ) {
				int digit= ch-'0';
				// Rejects a digit that would push the count past Integer.MAX_VALUE: with 214748364
				// read, digit 8 fails because (2147483647 - 8) / 10 = 214748363 is smaller.
				if( _nStringCount> (Integer.MAX_VALUE-digit)/10 ) return Imap_parser.RESULT_ERROR;
				_nStringCount= (_nStringCount*10)+digit;
				if( _nMaxSize>= 0 && _nStringCount> _nMaxSize ) return Imap_parser.RESULT_ERROR;
			} else {
				return Imap_parser.RESULT_ERROR;
			}
			break;
		case ST_CR:
			if( ch!= '\r' ) return Imap_parser.RESULT_ERROR;
			_state= ST_LF;
			break;
		case ST_LF:
			if( ch!= '\n' ) return Imap_parser.RESULT_ERROR;
			// "{0}" then CRLF finishes on the LF with an empty buffer.
			if( _nStringCount== 0 ) {
				_state= ST_END;
				return Imap_parser.RESULT_FINISHED;
			}
			_state= ST_STRING;
			break;
		case ST_STRING:
			_buffer.append( ch );
        	_nStringCount--;
			if( _nStringCount<= 0 ) {
				_state= ST_END;
				return Imap_parser.RESULT_FINISHED;
			}
			break;
		// Once finished, every further char is an error until reset.
		case ST_END:
			return Imap_parser.RESULT_ERROR;
		}
		return Imap_parser.RESULT_PROCESSING;
	}
}
