/*
 * Checked exception that a mail context's appendMessage declares to report an unsupported
 * operation, with or without a detail message.
 */
package jp.co.pellarex.xgate;

/**
 * The Class MailerContextNotSupportedException.
 */
public class MailerContextNotSupportedException extends Exception {
    
    /**
     * Constructor
     */ 
    public MailerContextNotSupportedException() {}

    /**
     * Constructor
     */ 
    public MailerContextNotSupportedException(String msg) {
        super(msg);
    }
}
