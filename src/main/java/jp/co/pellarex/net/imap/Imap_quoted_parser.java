/*
 * Parses an IMAP quoted string char by char: an opening quote, then content with backslash
 * escapes, then a closing quote. Content, without the quotes and escape backslashes, is collected
 * in a buffer read via toString. reset clears the buffer and state before each string.
 */
package jp.co.pellarex.net.imap;

class Imap_quoted_parser extends Imap_parser
{
	protected static final int ST_INQUOTE = 0;
	protected static final int ST_STRING  = 1;
	protected static final int ST_ESCAPE  = 2;
	protected static final int ST_END     = 3;
	protected int _state = ST_INQUOTE;
	protected int _nMaxSize;
	private     StringBuffer _strBuffer;

	public Imap_quoted_parser(int nMaxSize)
	{
		_nMaxSize = nMaxSize;
		_strBuffer = new StringBuffer();
	}

	void reset()
	{
		_state = ST_INQUOTE;
		_strBuffer.setLength(0);
	}

	int interpret(char ch)
	{
		switch (_state)
		{
			case ST_INQUOTE:
			{
				// The first char must be the opening quote; it is not stored.
				if (ch == '"')
				{
					_state = ST_STRING;
					return Imap_parser.RESULT_PROCESSING;
		   		}
		   		else
		   		{
		   			return Imap_parser.RESULT_ERROR;
		   		}
			}
			case ST_STRING:
			{
				if (ch == '\\')
				{
					_state = ST_ESCAPE;
					return Imap_parser.RESULT_PROCESSING;
				}
				// Worked example: the input "a\"b" with its quotes ends here with content a"b.
				if (ch == '"') // end of quoted string
				{
					_state = ST_END;
					return Imap_parser.RESULT_FINISHED;
				}
				// CR and LF are kept as content, the same as any other char.
				if (ch == '\r' || ch == '\n')
				{
					_strBuffer.append(ch);
					return Imap_parser.RESULT_PROCESSING;
				}

				_strBuffer.append(ch);
				return Imap_parser.RESULT_PROCESSING;
			}
			case ST_ESCAPE:
			{
				// only accepts \" \/ \\
				if (ch == '"' || ch == '/' || ch == '\\')
				{
					_strBuffer.append(ch);
					_state = ST_STRING;
					return Imap_parser.RESULT_PROCESSING;
				}
				else
				{
					return Imap_parser.RESULT_ERROR;
				}
			}
			case ST_END:
			default:
			{
				return Imap_parser.RESULT_ERROR;
			}
		}
	}

	public String toString()
	{
		return _strBuffer.toString();
	}

}
