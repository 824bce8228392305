/*
 * Holds one attribute name, a flag saying whether it is a telephone attribute, and a value. The
 * one-argument constructor sets the flag and strips the marker when the name starts with "t:", in
 * any case.
 */
package jp.co.pellarex.xgate.addressbook;

public class PhoneAttribute {
    private boolean _isTel = false;

    private String _attribute;
    private String _value;

    public PhoneAttribute() {
    }

    // "t:"で始まる場合は電話番号の属性
    public PhoneAttribute(String data) {
        // The prefix check ignores case, so "T:phone" also sets the flag and leaves the name
        // "phone".
        if (data.toLowerCase().startsWith("t:")) {
            this._isTel = true;
            this._attribute = data.substring(2);
        }
        else {
            // Without the prefix, the whole string is the name and the flag stays false.
            this._attribute = data;
        }
    }


    /**
     * setTelephone
     *
     * @param b boolean
     */
    public void setTelephone(boolean b) {
        this._isTel = b;
    }

    public boolean isTelephone() {
        return this._isTel;
    }

    /**
     *
     * @return String
     */
    public String getName() {
        return this._attribute;
    }

    /**
     * setValue
     *
     * @param value String
     */
    public void setValue(String value) {
        this._value = value;
    }

    /**
     *
     * @return String
     */
    public String getValue() {
        return this._value;
    }
}
