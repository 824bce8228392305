/*
 * Collects the text of the first text part that yields any lines, up to a line limit, optionally
 * prefixing each line with a quote mark. Once text has been collected, every later part is
 * ignored.
 */
package jp.co.pellarex.xgate.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import jp.co.pellarex.mail.MessageVisitor;
import jp.co.pellarex.mail.SimpleContent;
import jp.co.pellarex.util.Logger;
import jp.co.pellarex.util.Text;

/**
 * メッセージ本文を取得するためのクラス
 */
public class MessageBodyVisitor extends MessageVisitor
{
	public static final String DEFAULT_INDENT = "> "; 
	
	/**
	 * Set only after some text has been appended, so an empty text part leaves later parts
	 * eligible.
	 */
	private boolean _isRead = false;
	private StringBuffer _body = new StringBuffer();
	private int _lineMax;
	private String _indent;
	
	/**
	 * @param indent 行頭に付加する引用符
	 * @param max 最大読み込み行数
	 */
	public MessageBodyVisitor(String indent, int max)
	{
		// A non-empty indent is trimmed and given one trailing space, so " >> " becomes ">> ". An
		// empty indent stays empty and adds no prefix; null gives "> ".
		if(indent != null){
			if(!Text.isEmpty(indent)) { indent = indent.trim() + " "; }
			_indent = indent;
		}else{
			_indent = DEFAULT_INDENT;
		}
		_lineMax = max;
	}
	
	public MessageBodyVisitor(int max)
	{
		// A null indent means lines are copied without any prefix.
		_indent = null;
		_lineMax = max;
	}

	public void visit(SimpleContent message, int level)
	{
		if(!message.isTextPart() || _isRead)
		{
			return;
		}
		
		try
		{
			String text = message.getText();
			if (text==null) text = "";
			BufferedReader reader = new BufferedReader(new StringReader(text));

			int cnt = 0;
			String line;
			
			// Stops after _lineMax lines, so a max of zero or less appends nothing. appendText
			// ends every line with "\n".
			while((( line = reader.readLine()) != null) && (cnt < _lineMax)){
				if(!Text.isEmpty(_indent)) {
					appendText(new StringBuffer(_indent).append(line).toString());
				}else {
					appendText(line);
				}
				cnt++;
			}
			//読み込むbodyデータがあれば本文読み込み完了
			if (_body.length()!=0) _isRead = true;
		}
		catch (IOException e)
		{
			Logger.error(e);
		}
	}
	
	private void appendText(String text)
	{
		_body.append(new StringBuffer(text).append("\n").toString());
	}
	
	public String getText()
	{
		return _body.toString();
	}
	
	public boolean isRead()
	{
		return _isRead;
	}
}
