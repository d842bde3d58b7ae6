/*
 * Signals a write attempted while the LDAP properties are in read-only mode; its message is fixed.
 */
package pt.bratevex.utils.ldap.exception;

public class LDAPOperationReadOnlyException extends LDAPOperationException {

    private static final long serialVersionUID = 8859338150567358056L;

    public LDAPOperationReadOnlyException() {
        super("Operation not allowed. Ldap properties in read only mode.");
    }
}
