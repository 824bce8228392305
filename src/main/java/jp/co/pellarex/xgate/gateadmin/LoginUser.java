/*
 * Read-only record of a logged-in user: id, mobile number, mail address, and login and last-access
 * times. The fields are package-private, so only code in this package can set them.
 */
package jp.co.pellarex.xgate.gateadmin;

import java.util.Date;

public class LoginUser {
    public String getId(){
        return id;
    }
    public String getCellularPhoneNumber(){
        return cellularPhoneNumber;
    }
    public Date getLastAccessDate(){
        return lastAccessDate;
    }
    public Date getLoginDate(){
        return loginDate;
    }
    public String getMailAddress(){
        return mailAddress;
    }

    String id;
    String cellularPhoneNumber;
    String mailAddress;
    Date loginDate;
    Date lastAccessDate;
}
