/*
 * Joins tokens into one string, putting the separator (a single space by default) between them.
 */
package jp.co.pellarex.text;

public class TokenLinker
{
	private StringBuffer _buffer;
	private String _separator;

	public TokenLinker()
	{
		reset();
		_separator = " ";
	}

	public TokenLinker(String separator)
	{
		reset();
		_separator = separator;
	}

	//
	// バッファをクリアします。
	//
	public void reset()
	{
		_buffer = new StringBuffer();
	}

	//
	// 区切り文字を指定します
	//
	public void setSeparator(String separator)
	{
		_separator = separator;
	}

	//
	// トークンを追加します。
	//
	public void addToken(String token)
	{
		// The separator is added only once the buffer holds text, so addToken("a") then
		// addToken("b") gives "a b", while a leading empty token adds no separator before the next
		// one.
		if(_buffer.length() > 0){
			_buffer.append(_separator);
		}
		_buffer.append(token);
	}

	//
	// 区切り文字で連結したトークンを出力します。
	//
	public String toString()
	{
		return(_buffer.toString());
	}

}
