/*
 * An IOException subtype for LDAP failures, so callers already handling IOException also catch it;
 * the cause-taking constructors attach the cause with initCause.
 */
package jp.co.pellarex.xgate;

import java.io.IOException;

/**
 * xGate内部で使用するLDAP操作関連の例外。
 *
 */
public class LdapException extends IOException {
    public LdapException() {
        super();
    }

    public LdapException(String message) {
        super(message);
    }

    public LdapException(Throwable throwable) {
        super();
        this.initCause(throwable);
    }

    public LdapException(String message, Throwable cause) {
        super(message);
        this.initCause(cause);
    }
}
