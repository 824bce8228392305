/*
 * Single shared token for ')', typed T_SEPARATOR; every ')' the tokenizer emits outside bracket
 * mode is this one instance, so it must carry no per-use state.
 */
package jp.co.pellarex.net.imap;

class  ImapSeparatorCloseParenthesis extends ImapToken
{
	static ImapSeparatorCloseParenthesis _singleton = new ImapSeparatorCloseParenthesis();
	static ImapToken getInstanse()
	{
		return _singleton;
	}
	private ImapSeparatorCloseParenthesis()
	{
		_type = ImapToken.T_SEPARATOR;
	}
	public String toString(){
		return ")";
	}
	char getchar()
	{
		return ')';
	}
}
