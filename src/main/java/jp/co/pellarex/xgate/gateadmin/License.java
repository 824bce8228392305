/*
 * Read-only pair of a product key and a count, filled in by code in this package.
 */
package jp.co.pellarex.xgate.gateadmin;

import jp.co.pellarex.xgate.ProductKey;

public class License {
    public int getCount(){
        return count;
    }
    public ProductKey getKey(){
        return key;
    }

    ProductKey key;
    int count;
}
