/*
 * Plain record for one match found by AnchorFormat: its start index, end index, one of the type
 * constants and the matched text.
 */
package jp.co.pellarex.text;

class LinkItem
{
	protected int _start;
	protected int _end;

	protected int _type;
	protected String _name;
	
	public static int UNKNOWN = 0;
	public static int URL = 1;
	public static int EMAIL = 2;
	public static int PHONE = 3;

	public LinkItem()
	{
		// -1 marks positions not yet set; the search methods fill them in.
		_end = -1;
		_start = -1;
		_type = LinkItem.UNKNOWN;
	}

	public LinkItem(int start, int end, int type)
	{
		_start = start;
		_end = end;
		_type = type;
	}

	public int getType()
	{
		return(_type);
	}

	public String getName()
	{
		return(_name);
	}

	int getStartPos()
	{
		return(_start);
	}

	int getEndPos()
	{
		return(_end);
	}

	boolean isOverlap(LinkItem link)
	{
		return(false);
	}
}
