/*
 * Checked exception that TBSUser's full constructor throws when the inner mail address yields no
 * token.
 */
package jp.co.pellarex.app.tbs;

public class CreateUserException extends Exception{

    /**
     * Constructor for CreateUserException.
     */
    public CreateUserException() {
        super();
    }
    
    public CreateUserException(String mesg) {
        super(mesg);
    }
    


}
