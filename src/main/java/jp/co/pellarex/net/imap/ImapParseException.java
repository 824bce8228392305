/*
 * Carries a numeric cause and the offending byte for IMAP response parse failures; getMessage
 * builds its text from the cause code alone, giving a byte-value message for illegal_char and an
 * empty string for every other code.
 */
package jp.co.pellarex.net.imap;

public class ImapParseException extends ImapException
{
	public static final int none            = 0;
	public static final int illegal_char    = 1;
	public static final int not_implemented = 2;
	public static final int general         = 3;
	private int causeCode;
	private byte error_byte;

	public ImapParseException( int cause, byte ch )
	{
		causeCode = cause;
		error_byte = ch;
	}
	public ImapParseException( int cause, byte ch, String msg )
	{
		super(msg);
		causeCode = cause;
		error_byte = ch;
	}
	public int getCauseCode()
	{
		return causeCode;
	}
	public String getMessage()
	{
		switch ( causeCode )
		{
			case illegal_char:
			{
				// The byte is printed as a signed decimal number, e.g. '(' shows as 40 and bytes
				// above 127 show as negatives.
				return "Response parse error, illegal_char=" + String.valueOf(error_byte);
			}
			case none:
			{
				return "";
			}
		}
		return "";
	}
}
