/*
 * Wraps an SSL certificate failure, kept as the cause, in an LDAP operation error with a fixed
 * message.
 */
package pt.bratevex.utils.ldap.exception;

public class LDAPOperationSSLException extends LDAPOperationException {

    private static final long serialVersionUID = -5820277034703090899L;

    public LDAPOperationSSLException(Throwable cause) {
        super("SSL Certificate error occurred.", cause);
    }
}
