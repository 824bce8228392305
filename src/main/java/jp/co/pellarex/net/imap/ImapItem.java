/*
 * Base of a table-driven parser over a Vector of ImapToken objects. A subclass registers parse
 * tables, and parse tries them in order. Each row names a child class built by ItemFactory, or a
 * literal, plus a repeat mode. Matched children fill _items in row order, and subclasses read
 * fields back with getItem.
 */
package jp.co.pellarex.net.imap;

import java.util.Vector;

import jp.co.pellarex.mail.MessageItem;

public class ImapItem {
	
	/**
	 * Repeat modes: NO_REPERT matches once, the _SHARP modes repeat with a space token between
	 * items, and the _ASTA modes repeat back to back.
	 */
	public static final String NO_REPERT		= "NO_REPERT";
	public static final String REPERT_1SHARP	= "REPERT_1SHARP";
	public static final String REPERT_1ASTA		= "REPERT_1ASTA";
	public static final String REPERT_SHARP		= "REPERT_SHARP";
	public static final String REPERT_ASTA		= "REPERT_ASTA";
	
	public MessageItem getMessageItem(){
		return null;
	}
	
	private static final String _classNamePrefix =
		"jp.co.pellarex.net.imap.";
	
	protected Vector _items = new Vector();
	private Vector _parseTables;
	
	public final int getChildItemsCount() {
		return _items.size();
	}
	public final ImapItem getItem(int p_nIndex) throws ArrayIndexOutOfBoundsException {
		return (ImapItem)_items.elementAt(p_nIndex);
	}
	protected final void addItem(ImapItem p_item) {
		_items.addElement(p_item);
	}
	
	protected void registParseTable(String TABLE[][]){
		resetParseTable();
		addParseTable(TABLE);
	}
	protected void resetParseTable(){
		_parseTables = null;
	}
	protected void addParseTable(ParseTableInfo[] p_parseTable){
		if(_parseTables == null){
			_parseTables = new Vector();
		}
		_parseTables.addElement(p_parseTable);
	}
	protected void addParseTable(String TABLE[][]){
		if(_parseTables == null){
			_parseTables = new Vector();
		}
		ParseTableInfo[] p = new ParseTableInfo[TABLE.length];
		for(int i = 0; i < TABLE.length; i++){
	 		p[i] = new ParseTableInfo(TABLE[i][0],TABLE[i][1],TABLE[i][2]);
	 	}
		_parseTables.addElement(p);
	}
	/**
	 * The first table that does not return -1 wins. A table that fails midway leaves _items
	 * untouched, because parseOne keeps children in a local vector until it succeeds.
	 */
	public int parse(Vector p_vtKeyword,int p_nCurrentIndex)
	{
		for(int i = 0; i < _parseTables.size(); i++){
			ParseTableInfo[] p_ParseTable = (ParseTableInfo[])_parseTables.elementAt(i);
		 	int nRet = parseOne(p_vtKeyword,p_nCurrentIndex,p_ParseTable);
		 	if(nRet != -1){
		 		return nRet;
		 	}
		}
		return -1;
	}
	/**
	 * Example with tokens (, \Seen, space, \Draft, ) and Flag_list's table: row 0 takes "(", Flag
	 * takes \Seen, the space is skipped, and Flag takes \Draft. ")" is not a space, so row 2 takes
	 * it and four children are committed.
	 */
	private final int parseOne(Vector p_vtKeyword,int p_nCurrentIndex,ParseTableInfo[] p_ParseTable)
	{
		Vector items = new Vector();
		boolean isWaitForSpace = false;
		ImapItem curItem = null;
		int nCurrentParseTableItemIndex = 0;
		ParseTableInfo curParseTableInfo = p_ParseTable[nCurrentParseTableItemIndex];

		while(true)
		{
			ImapToken theWord = (ImapToken)p_vtKeyword.elementAt(p_nCurrentIndex);
			// After a spaced repeat, a space means one more item of the same row; any other token
			// moves on to the next row.
			if(isWaitForSpace == true){
				isWaitForSpace = false;
				// 4: space token
				if(theWord.getType() == 4){
					p_nCurrentIndex++;
					continue;
				}
				else{
					if(nCurrentParseTableItemIndex + 1 == p_ParseTable.length){
						items.addElement(curItem);
						curItem = null;
						_items.addAll(items);
						return p_nCurrentIndex;
					}
					nCurrentParseTableItemIndex++;
					curParseTableInfo = p_ParseTable[nCurrentParseTableItemIndex];
				}
			}
			if(curItem == null){
				curItem = ItemFactory.createItem(_classNamePrefix,curParseTableInfo);
				if(curItem == null){
					return -1;
				}
			}
			int nNewIndex = -1;
			{
				nNewIndex = curItem.parse(p_vtKeyword,p_nCurrentIndex);
			}
			if(nNewIndex != -1){
				items.addElement(curItem);
				curItem = null;
				p_nCurrentIndex = nNewIndex;
				if(curParseTableInfo.repeat_info == NO_REPERT){
					if(nCurrentParseTableItemIndex + 1 == p_ParseTable.length){
						_items.addAll(items);
						return p_nCurrentIndex;
					}
					nCurrentParseTableItemIndex++;
					curParseTableInfo = p_ParseTable[nCurrentParseTableItemIndex];
				}
				else{
					isWaitForSpace = 
						((curParseTableInfo.repeat_info == REPERT_1SHARP) || 
						 (curParseTableInfo.repeat_info == REPERT_SHARP));
				}
			}
			else{
				curItem = null;
				// A required row that fails sinks the table, while a repeated row that fails
				// passes the token on to the next row.
				if(curParseTableInfo.repeat_info == NO_REPERT){
					return -1;
				}
				else{
					if(nCurrentParseTableItemIndex + 1 == p_ParseTable.length){
						_items.addAll(items);
						return p_nCurrentIndex - 1;
					}
					nCurrentParseTableItemIndex++;
					curParseTableInfo = p_ParseTable[nCurrentParseTableItemIndex];
				}
			}
		}
	}
	/**
	 * Children are visited depth first, before the item itself.
	 */
	public void accept(ImapItemVisitor p_visitor) {
		for(int i = 0; i < getChildItemsCount(); i++) {
			ImapItem item = getItem(i);
			if(item != null) {
				item.accept(p_visitor);
			}
		}
		p_visitor.visit(this);
	}
	public byte[] toByteArray(){ return null; }

}
