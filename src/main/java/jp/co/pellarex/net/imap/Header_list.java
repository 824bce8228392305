/*
 * Parses a parenthesised, space-separated list of header field names and can copy them out as
 * strings.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

public class Header_list extends ImapItem {

	private static final String TABLE[][] =	{ 
		{null,				NO_REPERT		,	"("},
		{"Header_fld_name",	REPERT_1SHARP	,	null},
		{null,				NO_REPERT		,	")"}
	};
	
	public Header_list()
	{
		addParseTable(TABLE);
	}
	
	void getHeaderList(Vector p_flags)
	{
		// Children 1 to count-2 are the names between the brackets. They are appended to the
		// caller's vector, which is not cleared first.
		if(getChildItemsCount() > 2) {
			for(int i = 1; i < getChildItemsCount() - 1; i++){
				p_flags.addElement(getItem(i).toString());
			}
		}	
	}
}
