package jp.co.pellarex.text;

public class SimpleHdmlParserEvent
{
	//
	// SimpleHdmlParserのTagを発見したイベント
	//
	// @param 	tagname タグの名前
	// @param	content タグに含まれる文字列
	//
	public boolean foundTag(String tagname, String content)
	{
		// The default handlers accept everything. Subclasses override only the events they need.
		return(true);
	}

	//
	// SimpleHdmlParserが呼び出される TAG外の文字にあたった時に得られる
	//
	// @param 	ch パースで得られた文字
	//
	public boolean getChar(char ch)
	{
		return(true);
	}

}
