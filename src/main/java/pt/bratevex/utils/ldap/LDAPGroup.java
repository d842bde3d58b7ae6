package pt.bratevex.utils.ldap;

public class LDAPGroup extends LDAPEntity {

    public static final String DESCRIPTION_NAME   = "description";

    public static final String MEMBER_NAME        = "member";

    /**
     * Prints information about the group, this is used for debugging purposes
     */
    public String toString() {

        StringBuffer ldapGroup = new StringBuffer();

        // The buffer stays empty, so the output equals the LDAPEntity text.
        return super.toString() + ldapGroup.toString();

    }
}
