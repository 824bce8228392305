/*
 * Orders WordProperty objects by count, highest first, for sorting the saved table.
 */
package jp.co.pellarex.xgate.spam;

import java.util.Comparator;

class WordPropertyComparator implements Comparator {
	public int compare(Object o1, Object o2) {
	    WordProperty w1 = (WordProperty)o1;
	    WordProperty w2 = (WordProperty)o2;
		return w2.getCount()-w1.getCount();
	}
}
