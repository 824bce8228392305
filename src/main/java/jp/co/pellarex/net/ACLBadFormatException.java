package jp.co.pellarex.net;

/**
 * ACL BadFormat Exception class.
 */
public class ACLBadFormatException
  extends Exception
{
  /**
   * constructer.
   */
  public ACLBadFormatException() {
    super();
  }

  /**
   * constructer.
   * @param msg exception message
   */
  public ACLBadFormatException( String msg ) {
    // The message names the ACL text that failed, e.g. "ACL bad format=10.0.0".
    super( msg );
  }
}
