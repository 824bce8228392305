/*
 * Holds a telephone number string and returns it unchanged from toString.
 */
package jp.co.pellarex.xgate.addressbook;

/**
 * TelephoneNumber
 *
 */
public class TelephoneNumber {

    private String number = "";

    public TelephoneNumber(String s) {
        number = s;
    }

    public String toString() {
        return number.toString();
    }
}
