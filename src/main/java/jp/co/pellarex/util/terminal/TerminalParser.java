/*
 * Builds a terminal profile from a table of string settings and uses it to classify HTTP requests.
 * The constructor turns the settings into a numeric type, two charsets, a list of header/pattern
 * conditions and a list of named header tests, each test carrying an authentication flag. parse
 * needs every condition to hold and returns null on the first failure. It then builds a
 * BaseTerminal from the type and charsets, flagged by the first named test the request passes.
 */
package jp.co.pellarex.util.terminal;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jp.co.pellarex.mime.Charset;
import jp.co.pellarex.util.Text;

import org.apache.oro.text.perl.Perl5Util;

/***
 * ターミナルを特定しタイプを設定する
 */
public class TerminalParser
{
	private int _number=0;
	private String _name;
	private int _type=0;
	private int _mailtype=0;
	private Charset _inputCharset;
	private Charset _outputCharset;
	private Vector _patterns = new Vector();
	private Vector _terminal = new Vector();

	/**
	 * Keys come in Hashtable order, which is unspecified, and are compared ignoring case. Only
	 * terminal_name reads other keys, and it looks them up directly by exact name, so its result
	 * does not depend on that order.
	 */
	public TerminalParser(Hashtable items)
	{
		if(items==null || items.size()==0) return;
		Enumeration keys = items.keys();
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			String value = (String)items.get(key);
			if(key.equalsIgnoreCase("number"))
			{
				_number = Text.parseInt(value, 0);
			}else{
				if(key.equalsIgnoreCase("name"))
				{
					_name = value;
				}else{
					if(key.equalsIgnoreCase("type"))
					{
						// Any type value not listed below still gets a positive code (8), so a
						// profile with an unknown type can still pass isValid.
						if(value.equalsIgnoreCase("hdml"))
						{
							_type = 1;
						}else{
							if(value.equalsIgnoreCase("wml"))
							{
								_type = 2;
							}else{
								if(value.equalsIgnoreCase("wml_nokia"))
								{
									_type = 3;
								}else{
									if(value.equalsIgnoreCase("imode"))
									{
										_type = 4;
									}else{
										if(value.equalsIgnoreCase("jphone") ||
											value.equalsIgnoreCase("jsky"))
										{
											_type = 5;
										}else{
											if(value.equalsIgnoreCase("astel"))
											{
												_type = 6;
											}else{
												if(value.equalsIgnoreCase("palm"))
												{
													_type = 7;
												}else{
													if(value.equalsIgnoreCase("willcom"))
													{
														_type = 10;
													}else{
														_type = 8;
													}
												}
											}
										}
									}
								}
							}
						}
					}else{
						if(key.equalsIgnoreCase("mail_type"))
						{
							_mailtype = Text.parseInt(value, 0);
						}else{
							if(key.equalsIgnoreCase("charset_input"))
							{
								_inputCharset = Charset.valueOf(value);
							}else{
								if(key.equalsIgnoreCase("charset_output"))
								{
									_outputCharset = Charset.valueOf(value);
								}else{
									if(key.equalsIgnoreCase("match_data"))
									{
										// "ヘッダ名/パターン/ヘッダ名/パターン..." の形式を読み込む
										StringTokenizer tokens = new StringTokenizer(value,"/");
										try
										{
											while(true)
											{
												String cond = tokens.nextToken();
												String data = tokens.nextToken();
												if(!Text.isEmpty(cond) && !Text.isEmpty(data))	
												{
													_patterns.add(new MatchPattern(cond,data));
												}
											}
										}catch(Exception e){}
									}else{
										if(key.equalsIgnoreCase("terminal_name"))
										{
											// Comma and space are both delimiters, so "pc, phone"
											// gives pc and phone. Each name reads name_match as
											// header/regex, and an auth value of yes, in any case,
											// sets the flag.
											StringTokenizer tokens = new StringTokenizer(value,", ");
											while(tokens.hasMoreTokens())
											{
												String name = tokens.nextToken().trim();
												String target = (String)items.get(new StringBuffer(name).append("_match").toString());
												String auth = (String)items.get(new StringBuffer(name).append("_auth").toString());
												TermData data = new TermData(name,target,"yes".equalsIgnoreCase(auth));
												if(data.isValid())
												{
													_terminal.add(data);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public boolean isValid()
	{
		// _type becomes positive only once a type key is seen, so a valid profile needs a type, a
		// name and at least one match_data condition.
		if(_type>0 && !Text.isEmpty(_name) && _patterns.size()>0) return true;
		return false;
	}

	public int getNumber()
	{
		return _number;
	}

	public String getName()
	{
		return Text.isEmpty(_name)? "" : _name;
	}

	public int getType()
	{
		return _type;
	}

	public int getMailType()
	{
		return _mailtype;
	}

	public Charset getInputCharset()
	{
		return _inputCharset;
	}

	public Charset getOutputCharset()
	{
		return _outputCharset;
	}

	public BaseTerminal parse(HttpServletRequest req)
	{
		// Conditions are ANDed, and the first failure returns null to mean the request does not
		// fit this profile.
		for(int n=0;n<_patterns.size();n++)
		{
			MatchPattern pattern = (MatchPattern)_patterns.elementAt(n);
			if(pattern.isMatch(req)==false)
			{
				return null;
			}
		}
		BaseTerminal term = new BaseTerminal(getType(),getInputCharset(),getOutputCharset());
		// Only the first matching named test sets the flag; later matches are skipped.
		for(int n=0;n<_terminal.size();n++)
		{
			TermData data = (TermData)_terminal.elementAt(n);
			if(data.judge(req))
			{
				term.setAuthTerminal(data.isAuth());
				break;
			}
		}
		return term;
	}

	public String toString()
	{
		return new StringBuffer("number:").append(Integer.toString(_number)).toString();
	}

	public String toStringAll()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("number:").append(Integer.toString(_number)).append("\n").toString());
		sb.append(new StringBuffer("name:").append(_name).append("\n").toString());
		sb.append(new StringBuffer("type:").append(BaseTerminal.getTypeString(_type)).append("\n").toString());
		sb.append(new StringBuffer("mailtype:").append(Integer.toString(_mailtype)).append("\n").toString());
		sb.append(new StringBuffer("charset_input:").append(_inputCharset.toString()).append("\n").toString());
		sb.append(new StringBuffer("charset_output:").append(_outputCharset.toString()).append("\n").toString());
		// Each condition is written as name/pattern/, the slash-separated shape that match_data is
		// parsed from.
		sb.append("match_data:");
		for(int n=0;n<_patterns.size();n++)
		{
			MatchPattern pattern = (MatchPattern)_patterns.elementAt(n);
			sb.append(new StringBuffer(pattern.getName()).append("/").append(pattern.getPattern()).append("/").toString());
		}
		sb.append("\n");
 		return sb.toString();
	}

	class MatchPattern
	{
		private String _name;
		private String _pattern;

		public MatchPattern(String name, String value)
		{
			_name = name;
			_pattern = value;
		}

		public String getName()
		{
			return _name;
		}

		public String getPattern()
		{
			return _pattern;
		}

		boolean isMatch(HttpServletRequest req)
		{
			String key = getName();
			String pattern = getPattern();
			// An empty name or pattern imposes no condition.
			if(Text.isEmpty(key) || Text.isEmpty(pattern)) return true;
			String value = req.getHeader(key);
			if(Text.isEmpty(value)) return false;
			// "*" accepts any non-empty header value. Other patterns go through Pattern.matches,
			// which must match the whole value, not a substring.
			if(pattern.equals("*")) return true;
			boolean result = Pattern.matches(pattern, value);
			return result;
		}
	}

	class TermData
	{
		private String _name;
		private String _target;
		private String _value;
		private boolean _auth=false;

		public TermData(String name, String target, boolean auth)
		{
			_name = name;
			// The first slash-separated token names the header and the second is the pattern, and
			// any further tokens are ignored. With fewer than two tokens the exception is
			// swallowed and isValid rejects the entry.
			StringTokenizer tokens = new StringTokenizer(target,"/");
			try
			{
				_target = tokens.nextToken();
				_value = tokens.nextToken();
			}catch(Exception e){}
			_auth = auth;
		}

		public boolean isValid()
		{
			if(Text.isEmpty(_name)||Text.isEmpty(_target)||Text.isEmpty(_value))
			{
				return false;
			}
			return true;
		}

		public String getTaret()
		{
			return _target;
		}

		public String getValue()
		{
			return _value;
		}

		public boolean isAuth()
		{
			return _auth;
		}

		public boolean judge(HttpServletRequest req)
		{
			String value = req.getHeader(_target);
			if(value==null) return false;
			Perl5Util reg = new Perl5Util();
			// Wrapping the pattern in slashes gives Perl match syntax, which succeeds on a match
			// anywhere in the header value, unlike the whole-value match in MatchPattern.
			if((reg.match(new StringBuffer("/").append(_value).append("/").toString(),value)))
			{
				return true;
			}
			return false;
		}
	}
}
