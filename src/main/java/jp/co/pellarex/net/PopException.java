/*
 * Carries a POP error reply line, readable through getErrorMessage.
 */
package jp.co.pellarex.net;

import java.io.IOException;

public class PopException extends IOException
{
	String errorMessage;

	public PopException()
	{}
	public PopException(String errmsg)
	{
		this.errorMessage = errmsg;
	}
	public String getErrorMessage()	{
		return this.errorMessage;
	}
}
