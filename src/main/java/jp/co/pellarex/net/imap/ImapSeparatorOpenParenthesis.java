/*
 * Single shared token for '(', typed T_SEPARATOR; every '(' the tokenizer emits outside bracket
 * mode is this one instance, so it must carry no per-use state.
 */
package jp.co.pellarex.net.imap;

class ImapSeparatorOpenParenthesis extends ImapToken
{
	static ImapSeparatorOpenParenthesis _singleton = new ImapSeparatorOpenParenthesis();

	public static ImapToken getInstanse()
	{
		return _singleton;
	}
	public String toString(){
		return "(";
	}
	char getchar()
	{
		return '(';
	}
	private ImapSeparatorOpenParenthesis()
	{
		_type = ImapToken.T_SEPARATOR;
	}
}
