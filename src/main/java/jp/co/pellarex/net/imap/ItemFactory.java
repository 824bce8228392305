/*
 * Builds parse items from table entries: a null type yields a ConstToken for the entry's token;
 * otherwise the class named prefix plus type is loaded by reflection, cached, and created with its
 * no-argument constructor. Any failure, including a class that is not an ImapItem, returns null.
 */
package jp.co.pellarex.net.imap;

import java.util.Hashtable;

class ItemFactory
{
	/**
	 * Caches loaded classes keyed by the hashCode of the full class name, so each name is looked
	 * up by Class.forName only once.
	 */
	static Hashtable _classTable = new Hashtable();

	public static ImapItem createItem(String prefix, ParseTableInfo table)
	{
		try {
			if (table.type == null)
			{
				return new ConstToken(table.token);
			}
			String classFullName = prefix + table.type;
			Class c = (Class)_classTable.get(new Integer(classFullName.hashCode()));
			if (c == null)
			{
				c = Class.forName(classFullName);
				if (c != null) _classTable.put(new Integer(classFullName.hashCode()),c);
			}
			// Requires an accessible no-argument constructor; otherwise the exception is caught
			// and null is returned.
			ImapItem item = (ImapItem)c.newInstance();
			return item;
		} catch( Exception e ){
			return null;
		}
	}
}
