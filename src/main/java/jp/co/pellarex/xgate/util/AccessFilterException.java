package jp.co.pellarex.xgate.util;

/**
 * Thrown if there is a serious error that makes accessing any of the servlets
 * impossible.
 */
public class AccessFilterException extends Exception
{
	/**
	 * With this constructor getMessage returns null.
	 */
	public AccessFilterException()
	{
	}

	/**
	 * @param message Description of the exception.
	 */
	public AccessFilterException(String message)
	{
		super(message);
	}
}
