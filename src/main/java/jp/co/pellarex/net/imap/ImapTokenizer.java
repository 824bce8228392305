/*
 * Turns an IMAP server response, fed one char at a time, into tokens appended to a caller-supplied
 * Vector. tokenize is a state machine: TOKEN_START dispatches on the first char of each token,
 * PATOM collects atoms, QUOTED and LITERAL pass chars to their sub-parsers, BRACKET gathers
 * bracketed text, and WAIT_LF ends a line with a CRLF token and reports whether the line was
 * untagged. In bracket mode some buffered text is replayed through tokenize with bracket false so
 * it gets split normally. State persists between calls, so one instance must see one response
 * stream in order.
 */
package jp.co.pellarex.net.imap;

import java.io.FileReader;
import java.util.Vector;

import jp.co.pellarex.util.Logger;

public class ImapTokenizer
{
	/**
	 * Results of tokenize: keep feeding, stop on error, or a line ended that was tagged or
	 * untagged.
	 */
	public static final int RET_CONTINUE   =  0;
	public static final int RET_ERROR      = -1;
	public static final int RET_END_TAG    =  1;
	public static final int RET_END_NO_TAG =  2;

	/**
	 * Internal states; _stat holds one of these between calls.
	 */
	private static final int TOKEN_START = 0;
	private static final int LITERAL     = 1;
	private static final int QUOTED      = 2;
	private static final int WAIT_LF     = 3;
	private static final int PATOM       = 4;
	private static final int BRACKET     = 5;	// stat of bracket

	public ImapTokenizer(Vector tokens)
	{
		// The caller keeps this Vector and reads tokens from it as lines complete; it replaces the
		// Vector made by the field initializer.
		_tokens = tokens;
		_stat = TOKEN_START;
		_nLastResponsePos = 0;
		_strAtomBuffer = new StringBuffer();
	}

	/**
	 * <p>１文字毎に渡して、適切なトークンlistを作る</p>
	 * bracket まで一つのトークンで扱う。
	 * @param ch next character of the response
	 * @param bracket true to keep bracketed text and parenthesized atoms as one token
	 * @return RET_CONTINUE, RET_ERROR, RET_END_TAG or RET_END_NO_TAG
	 */
	public int tokenize(char ch, boolean bracket )
	{
		switch ( _stat )
		{
			case TOKEN_START:
			{
				switch ( ch )
				{
					case '"':
					{
						_stat = QUOTED;
						_quoted_parser.reset();
						_quoted_parser.interpret(ch);
                        break;
					}
					case '{':
					{
						_stat = LITERAL;
						_literal_parser.reset();
						_literal_parser.interpret(ch);
                        break;
					}
					case ' ':
					{
						// Runs of spaces collapse into one space token; a space right after
						// another space token adds nothing.
						if (_tokens.size() > 0)
						{
							ImapToken prevToken = (ImapToken)_tokens.elementAt(_tokens.size() - 1);
							if (prevToken.getType() != ImapToken.T_SPACE)
							{
								_tokens.add(ImapSpace.getInstanse());
							}
						}
						else
						{
							_tokens.add(ImapSpace.getInstanse());
						}
						break;
					}
					case '\r':
					{
						// CR only changes state; the CRLF token is added once the LF arrives.
						_stat = WAIT_LF;
						break;
					}
					case '(':
					{
						// In bracket mode '(' and ')' start an atom instead of a separator, so
						// text like "(\Seen)" is held together until a space or CR.
						if( bracket ) {
							Logger.debug( "[ImapTokenizer]" + _strAtomBuffer + ch );
							_strAtomBuffer.setLength(0);
							_strAtomBuffer.append(ch);
							_stat = PATOM;
						}
						else
							_tokens.add(ImapSeparatorOpenParenthesis.getInstanse());
						break;
					}
					case ')':
					{
						if( bracket ) {
							_strAtomBuffer.setLength(0);
							_strAtomBuffer.append(ch);
							_stat = PATOM;
						}
						else
							_tokens.add(ImapSeparatorCloseParenthesis.getInstanse());
						break;
					}
					case '[':
					{
						// Without bracket mode '[' falls through to the default case and starts an
						// ordinary atom.
						if( bracket ) {
							_bracketBuffer.setLength(0);
							_bracketBuffer.append( ch );
							_stat = BRACKET;
							break;
						}
						// otherwise treated as an atom
					}
					default:
					{
						_strAtomBuffer.setLength(0);
						_strAtomBuffer.append(ch);
						_stat = PATOM;
					}
				}
				break;
			}
			case PATOM:
			{
				// Bracket mode keeps parentheses inside the atom; a space ends it, and a CR stores
				// it whole.
				if( bracket ) {
					switch( ch ) {
					case ' ':
						Logger.debug( "[ImapTokenizer]" + _strAtomBuffer );
						_stat = TOKEN_START;
						{
							// Worked example: buffer "(\Seen)" replayed with bracket false yields
							// an open-paren separator, atom "\Seen", and a close-paren separator;
							// the space itself is then replayed to add a space token. The buffer
							// is copied first because the replay clears it.
							String _patomBuffer = _strAtomBuffer.toString();
							for( int i=0; i< _patomBuffer.length(); i++ ) {
								int ret = tokenize( _patomBuffer.charAt(i), false );
								if( ret != RET_CONTINUE ) return ret;
							}
							// The result of replaying the space is not checked, since a space at
							// TOKEN_START only adds a token.
							tokenize(ch, false);
						}
						break;
					case '\r':
						Logger.debug( "[ImapTokenizer]" + _strAtomBuffer );
						_stat = WAIT_LF;
						// At end of line the bracket-mode atom is stored whole as a string token,
						// parentheses included, without being split.
						_tokens.add(new ImapStringToken(_strAtomBuffer.toString()));
						_strAtomBuffer.setLength(0);
						break;
					default:
						_strAtomBuffer.append(ch);
						break;
					}
					break;
				}
				switch ( ch )
				{
					// Outside bracket mode a parenthesis ends the atom: the atom token goes first,
					// then the separator.
					case ')':
					case '(':
					{
						Logger.debug( "[ImapTokenizer]" + _strAtomBuffer + ch );
						_stat = TOKEN_START;
						_tokens.add(new ImapBasicToken(_strAtomBuffer.toString()));
						if( ch== '(' ) _tokens.add(ImapSeparatorOpenParenthesis.getInstanse());
						else           _tokens.add(ImapSeparatorCloseParenthesis.getInstanse());
						_strAtomBuffer.setLength(0);
						break;
					}
					case ' ':
					{
						_stat = TOKEN_START;
						_tokens.add(new ImapBasicToken(_strAtomBuffer.toString()));
						_tokens.add(ImapSpace.getInstanse());
						_strAtomBuffer.setLength(0);
 						break;
					}
					case '\r':
					{
						_stat = WAIT_LF;
						_tokens.add(new ImapBasicToken(_strAtomBuffer.toString()));
						_strAtomBuffer.setLength(0);
 						break;
					}
					default:
					{
						_strAtomBuffer.append(ch);
 						break;
					}
				}
				break;
			}
			case BRACKET:
			{
				switch ( ch )
				{
					case ' ':
					{
						Logger.debug( "[ImapTokenizer]" + _bracketBuffer );
						_stat = TOKEN_START;
						// Worked example: "[READ-WRITE]" is stored as "READ-WRITE" with both
						// brackets removed, while "[UIDNEXT" lacks a closing ']' and is stored as
						// "[UIDNEXT" unchanged.
						if( _bracketBuffer.length()> 1 && _bracketBuffer.charAt(_bracketBuffer.length()-1)== ']' )
							_tokens.add(new ImapBracketToken(_bracketBuffer.substring(1,_bracketBuffer.length()-1)));
						else
							_tokens.add(new ImapBracketToken(_bracketBuffer.toString()));
						break;
					}
					case '\r':
					{
						Logger.debug( "[ImapTokenizer]" + _bracketBuffer );
						_stat = TOKEN_START;
						// At a CR the bracketed text is not made a bracket token; replaying it
						// with bracket false turns "[ALERT]" into an ordinary atom, and the
						// replayed CR then stores that atom and moves to WAIT_LF.
						for( int i=0; i< _bracketBuffer.length(); i++ ) {
							int ret = tokenize( _bracketBuffer.charAt(i), false );
							if( ret != RET_CONTINUE ) return ret;
						}
						tokenize( ch, false );
						break;
					}
					default:
					{
						_bracketBuffer.append( ch );
						break;
					}
				}
				break;
			}
			case LITERAL:
			{
				// The literal parser already consumed '{'; every char up to the end of the
				// literal, embedded CRLFs included, goes to it, and only completion adds a token.
				switch ( _literal_parser.interpret(ch) )
				{
					case Imap_parser.RESULT_PROCESSING:
					{
						break;
					}
					case Imap_parser.RESULT_FINISHED:
					{
						_stat = TOKEN_START;
						_tokens.add(new ImapStringToken(_literal_parser.toString()));
						break;
					}
					default: // error
					{
						return RET_ERROR;
					}
				}
				break;
			}
			case QUOTED:
			{
				// The quoted parser already consumed the opening quote; a token is added only when
				// the closing quote arrives.
				switch ( _quoted_parser.interpret(ch) )
				{
					case Imap_parser.RESULT_PROCESSING:
					{
						break;
					}
					case Imap_parser.RESULT_FINISHED:
					{
						_stat = TOKEN_START;
						_tokens.add(new ImapStringToken(_quoted_parser.toString()));
						break;
					}
					default: // error
					{
						return RET_ERROR;
					}
				}
				break;
			}
			case WAIT_LF:
			{
				// Any char other than LF after a CR is an error.
				if (ch == '\n')
				{
					_tokens.add(ImapCrlf.getInstanse());
					_stat = TOKEN_START;
					_strAtomBuffer.setLength(0);
					// The first token of the line decides the result: a "*" line returns
					// RET_END_NO_TAG. _nLastResponsePos then moves past the new CRLF to where the
					// next line's tokens start; the index is valid because CRLF has just been
					// added.
					if (_tokens.elementAt(_nLastResponsePos).toString().equals("*"))
					{
						_nLastResponsePos = _tokens.size();
						return RET_END_NO_TAG;
					}
					_nLastResponsePos = _tokens.size();
					return RET_END_TAG;
				}
				else
				{
					return RET_ERROR;
				}
			}
		}
		return RET_CONTINUE;
	}

    /**
     * Replaced by the constructor's argument.
     */
    private Vector _tokens = new Vector();
	private int _stat;
	/**
	 * Index in _tokens of the first token of the line being read.
	 */
	private int _nLastResponsePos;
	/**
	 * -1 turns off the literal length limit in the literal parser.
	 */
	private Imap_literal_parser _literal_parser = new Imap_literal_parser(-1);
	private Imap_quoted_parser _quoted_parser = new Imap_quoted_parser(-1);
	private StringBuffer _strAtomBuffer = new StringBuffer();
	private StringBuffer _bracketBuffer = new StringBuffer();

	/**
	 * Test driver: reads a file as chars, tokenizes without bracket mode, and after each tagged
	 * line prints the tokens, parses them with Response and records the result. Untagged lines
	 * keep accumulating into the same list until a tagged line ends it.
	 */
	public static void main( String args[] ) {
		try {
			if( args.length< 1 ) {
				return;
			}
			StringBuffer out= new StringBuffer();
			FileReader reader= new FileReader(args[0]);
			outer:
			while(true) {
				System.out.println("--------------------------");
				Vector tokens= new Vector();
				ImapTokenizer tokenizer= new ImapTokenizer(tokens);
				while(true) {
					int ch= reader.read();
					if( ch== -1 ) {
						System.out.println("----------");
						System.out.println("--result--");
						System.out.println(out.toString());
						return;
					}
					int ret= tokenizer.tokenize((char)ch,false);
					switch( ret ) {
					case ImapTokenizer.RET_ERROR:
						System.out.println("ImapTokenizer Error");
						return;
					case ImapTokenizer.RET_END_TAG:
						System.out.println("ImapTokenizer OK");
						for( int n= 0; n< tokens.size(); n++ ) {
							System.out.print( "{" + n + ":" + tokens.elementAt(n).getClass().getName() + "}" );
							System.out.println( "[" + tokens.elementAt(n).toString() + "]" );
						}
						Response response= new Response();
						int result= response.parse( tokens, 0 );
						System.out.println("result="+result);
						out.append("result="+result+"\r\n");
						// Jumps back to make a new token list and tokenizer for the next response.
						continue outer;
					default:
						break;
					}
				}
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
