/*
 * Checked exception that the LDAP utilities raise when a directory operation fails, built from a
 * message, a cause, or both.
 */
package pt.bratevex.utils.ldap.exception;

public class LDAPOperationException extends Exception {

    private static final long serialVersionUID = -3223976845607101414L;

    public LDAPOperationException(String message) {
        super(message);
    }

    public LDAPOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LDAPOperationException(Throwable cause) {
        super(cause);
    }
}
