/*
 * Collects the values found for one name in a phone-number search. Values keep their insertion
 * order, and null values are skipped.
 */
package jp.co.pellarex.xgate.addressbook;

import java.util.Vector;

/**
 * <p>Title: PhoneSearchResult </p>
 * <p>Description: 電話番号検索の結果 </p>
 */

public class PhoneSearchResult {
    private String _name;
    private Vector _valueArray = new Vector();

    public PhoneSearchResult(String name) {
        this._name = name;
    }

    public String getName() {
        return this._name;
    }

    public void addValue(Object item) {
        if (item == null) {
            // A null item is ignored rather than stored.
            return;
        }
        this._valueArray.addElement(item);
    }

    public Object[] getValues() {
        // Returns a new array in insertion order; it is empty when nothing was added.
        return this._valueArray.toArray();
    }
}
