/*
 * Holds version constants; getDisplayString and toString return a fixed literal instead of
 * building it from XGATE_VERSION and XGATE_BUILD.
 */
package jp.co.pellarex.xgate;

public class XGateVersion {
    public final static String XGATE_VERSION = "3.7";
    public final static String XGATE_BUILD = "PL6";
    public final static String DATE = "$Date: 10/07/15 16:27 $";
  public final static String XGATE_SEED = "wapGate";

  public final String getDisplayString() {
    return "Version 3.7 PL6";
  }

  public final String toString() {
    return "Version 3.7 PL6";
  }
}
