/*
 * Collects sender, recipient, subject and body filters and turns them into an IMAP SEARCH criteria
 * string, which getCommand returns as bytes. Each filter may hold several comma-separated terms,
 * and those terms are OR-ed together. The filters that are present are joined with spaces, which
 * IMAP reads as AND. Setters store empty input as null and getters return "" for null, so callers
 * never get null back.
 */
package jp.co.pellarex.xgate;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import jp.co.pellarex.util.Code;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

public class SearchCondition
{
	private String	_from;
	private String	_to;
	private String	_subject;
	private String	_body;
	/**
	 * Chooses the "HEADER FROM x" form or the plain "FROM x" key for sender, recipient and subject
	 * terms; body terms ignore it.
	 */
	private boolean	_isHeader = true;
	private boolean	_unread = false;

	public SearchCondition()
	{
		_body = null;
		_subject = null;
		_to = null;
		_from = null;
	}

	public void setFrom(String from)
	{
		_from = Text.isEmpty(from) ? null : from;
	}

	public void setTo(String to)
	{
		_to = Text.isEmpty(to) ? null : to;
	}

	public void setSubject(String subject)
	{
		_subject = Text.isEmpty(subject) ? null : subject;
	}

	public void setBody(String body)
	{
		_body = Text.isEmpty(body) ? null : body;
	}

	public void setUnread(boolean unread)
	{
		_unread = unread;
	}

	public String getFrom()
	{
		return _from != null ? _from : "";
	}

	public String getTo()
	{
		return _to != null ? _to : "";
	}

	public String getSubject()
	{
		return _subject != null ? _subject : "";
	}

	public String getBody()
	{
		return _body != null ? _body : "";
	}

	public boolean getUnread()
	{
		return _unread;
	}
	
	/**
	 * Quotes one term through FilterCondition with the charset name "JIS", then turns the
	 * resulting bytes back into a String with Code.toRawString.
	 */
	private String getQuotedValue(String condition)
	{
		return Code.toRawString(FilterCondition.getQuotedValueBytes(condition, "JIS"));
	}

	public byte[] getCommand()
	{
		StringBuffer result = new StringBuffer();

		if (!Text.isEmpty(_from))
		{
			String param = "";
			StringTokenizer token = new StringTokenizer(_from, ",");
			while (token.hasMoreTokens())
			{
				// From the second term on, the terms so far become the first operand of an OR,
				// because IMAP OR takes exactly two keys. Example with terms a, b, c: "HEADER FROM
				// a", then "OR HEADER FROM a HEADER FROM b", then "OR OR HEADER FROM a HEADER FROM
				// b HEADER FROM c".
				if (param.length() > 0)
					param = new StringBuffer("OR ").append(param).append(" ").toString();

				String from = getQuotedValue(token.nextToken());
				if (_isHeader)
					param = (new StringBuffer(String.valueOf(param))).append("HEADER FROM ").append(from).toString();
				else
					param = (new StringBuffer(String.valueOf(param))).append("FROM ").append(from).toString();
			}
			result.append(param);
		}

		if (!Text.isEmpty(_to))
		{
			String param = "";
			StringTokenizer token = new StringTokenizer(_to, ",");
			while (token.hasMoreTokens())
			{
				if (param.length() > 0)
					param = new StringBuffer("OR ").append(param).append(" ").toString();

				String to = getQuotedValue(token.nextToken());
				// Each recipient term matches either the To or the Cc header, so one term yields
				// "OR HEADER TO x HEADER CC x".
				if (_isHeader)
					param = (new StringBuffer(String.valueOf(param))).append("OR HEADER TO ").append(to)
							.append(" HEADER CC ").append(to).toString();
				else
					param = (new StringBuffer(String.valueOf(param))).append("OR TO ").append(to).append(" CC ")
							.append(to).toString();
			}

			// The separator is added only when an earlier group was written, so the command never
			// starts with a space.
			if (result.length() > 0)
				result.append(" ");
			result.append(param);
		}

		if (!Text.isEmpty(_subject))
		{
			String param = "";
			StringTokenizer token = new StringTokenizer(_subject, ",");
			while (token.hasMoreTokens())
			{
				if (param.length() > 0)
					param = new StringBuffer("OR ").append(param).append(" ").toString();

				String subject = getQuotedValue(token.nextToken());
				if (_isHeader)
					param = (new StringBuffer(String.valueOf(param))).append("HEADER SUBJECT ").append(subject)
							.toString();
				else
					param = (new StringBuffer(String.valueOf(param))).append("SUBJECT ").append(subject).toString();
			}

			if (result.length() > 0)
				result.append(" ");
			result.append(param);
		}

		if (!Text.isEmpty(_body))
		{
			String param = "";
			StringTokenizer token = new StringTokenizer(_body, ",");
			while (token.hasMoreTokens())
			{
				if (param.length() > 0)
					param = new StringBuffer("OR ").append(param).append(" ").toString();

				String text = getQuotedValue(token.nextToken());
				param = (new StringBuffer(String.valueOf(param))).append("BODY ").append(text).toString();
			}

			if (result.length() > 0)
				result.append(" ");
			result.append(param);
		}

		Logger.trace(result.toString());

		try
		{
			// ISO-8859-1 maps each char below 256 to the byte of the same value, so a string
			// holding one char per byte comes back as exactly those bytes. Java platforms must
			// support this charset.
			return result.toString().getBytes("8859_1");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public void setHeader(boolean isHeader)
	{
		_isHeader = isHeader;
	}
}
