/*
 * An SMTP error reply, carried as an IOException whose message is the trimmed reply text.
 */
package jp.co.pellarex.net;

import java.io.IOException;

/**
 * SMTP のエラー応答
 */
public class SmtpException extends IOException
{
	public SmtpException()
	{}
	public SmtpException(String errmsg)
	{
		super(errmsg);
	}
}
