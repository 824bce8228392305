/*
 * Parses a parenthesised, space-separated list of Flag items and returns their text as an array.
 */
package jp.co.pellarex.net.imap;

public class Flag_list extends ImapItem {

	private static final String TABLE[][] =	{ 
		{null,					NO_REPERT		,	"("},
		{"Flag",				REPERT_SHARP	,	null},
		{null,					NO_REPERT		,	")"}
	};
	
	public Flag_list()
	{
		registParseTable(TABLE);
	}
	
	String[] getFlagList()
	{
		int nItemCount = getChildItemsCount();
		
		// The first and last children are the brackets, so four children give two flags. Fewer
		// than two children, as before any parse, yield null.
		int nCnt = nItemCount - 2;
		if (nCnt < 0) {
			return null;
		}
		String strRet[] = new String[nCnt];	
		for(int i =0; i < nCnt; i++) {
			strRet[i] = getItem(i + 1).toString();
		}

		return strRet;
	}
}
