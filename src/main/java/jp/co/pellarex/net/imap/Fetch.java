/*
 * Parses a FETCH command as five alternative tables, tried in the order they are added. The
 * alternatives are a Set followed by the ALL, FULL or FAST literal, a single Fetch_att, or a
 * parenthesised list of Fetch_att items, and ImapItem.parse keeps the first that matches.
 */
package jp.co.pellarex.net.imap;

public class Fetch extends ImapItem {

	private static final String TABLE1[][] =	{ 
		{null,			NO_REPERT		,	"FETCH"},
		{"Space",		NO_REPERT		,	null},
		{"Set",			NO_REPERT		,	null},
		{null,			NO_REPERT		,	"ALL"}
	};
	private static final String TABLE2[][] =	{ 
		{null,			NO_REPERT		,	"FETCH"},
		{"Space",		NO_REPERT		,	null},
		{"Set",			NO_REPERT		,	null},
		{null,			NO_REPERT		,	"FULL"}
	};
	private static final String TABLE3[][] =	{ 
		{null,			NO_REPERT		,	"FETCH"},
		{"Space",		NO_REPERT		,	null},
		{"Set",			NO_REPERT		,	null},
		{null,			NO_REPERT		,	"FAST"}
	};
	private static final String TABLE4[][] =	{ 
		{null,			NO_REPERT		,	"FETCH"},
		{"Space",		NO_REPERT		,	null},
		{"Set",			NO_REPERT		,	null},
		{"Fetch_att",	NO_REPERT		,	null}
	};
	private static final String TABLE5[][] =	{ 
		{null,			NO_REPERT		,	"FETCH"},
		{"Space",		NO_REPERT		,	null},
		{"Set",			NO_REPERT		,	null},
		{null,			NO_REPERT		,	"("},
		{"Fetch_att",	REPERT_1SHARP	,	null},
		{null,			NO_REPERT		,	")"}
	};
	public Fetch()
	{
		addParseTable(TABLE1);
		addParseTable(TABLE2);
		addParseTable(TABLE3);
		addParseTable(TABLE4);
		addParseTable(TABLE5);
	}
}
