/*
 * Runs the shared tests and the Active Directory-only ones once against the "ad" flavor. Each test
 * works through LDAPUtilsActiveDirectoryImpl and then reads the stored entry directly, to check
 * the attributes this implementation writes on add and how updateUser moves and renames an entry.
 * Unmapped parameters are expected packed into carLicense as "key=value;".
 */
package pt.bratevex.utils.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.SearchResultEntry;

/**
 * The jobs where LDAPUtilsActiveDirectoryImpl differs from the OpenLDAP one, against the ad stand-in;
 * the password jobs are in AbstractLDAPUtilsTest.
 */
public class ActiveDirectoryJobsTest extends AbstractLDAPUtilsTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer("ad");
    }

    @Test
    public void addUserAddsAccountControlAndPrincipalName() throws Exception {
        LDAPUser user = addUser("ana");

        assertEquals("cn=ana," + SUFFIX, user.getDistinguishedName());
        SearchResultEntry entry = entry(user.getDistinguishedName());
        assertEquals("user", entry.getAttributeValue("objectClass"));
        assertEquals("ana", entry.getAttributeValue("sAMAccountName"));
        assertEquals("66081", entry.getAttributeValue("userAccountControl"));
        // The principal name joins the login with the domain parts of SUFFIX: "ana" becomes
        // "ana@ldap-server.com".
        assertEquals("ana@ldap-server.com", entry.getAttributeValue("userPrincipalName"));
        // With no parent given, the default parent CN=Users is recorded in manager while the entry
        // sits beside it under SUFFIX.
        assertEquals("CN=Users," + SUFFIX, entry.getAttributeValue("manager"));
    }

    @Test
    public void updateUserWritesFieldsAndParametersAndMovesToANewParent() throws Exception {
        mappings("Mappings", "PHONE=telephoneNumber");
        // The move to a new parent is only expected with this setting on.
        settings("allowDistinguishedNameModifications=true");
        // The container ou=People is created straight in the server because the user is expected
        // beside its new parent cn=Staff, i.e. under ou=People.
        server.getServer().add("dn: ou=People," + SUFFIX, "objectClass: organizationalUnit", "ou: People");
        addUser("ana");

        LDAPUser user = ldap.findUserByLogin("ana");
        user.setDisplayName("Ana Maria");
        user.setEmail("anamaria@example.com");
        user.setParameter("PHONE", "555");
        user.setParameter("color", "blue");
        user.setLoginName("anamaria");
        user.setParentGroupDN("cn=Staff,ou=People," + SUFFIX);
        // The second argument is the old login, used to find the entry, since the user object
        // already carries the new one.
        ldap.updateUser(user, "ana");

        assertNull(entry("cn=ana," + SUFFIX));
        SearchResultEntry entry = entry("cn=anamaria,ou=People," + SUFFIX);
        assertEquals("anamaria", entry.getAttributeValue("sAMAccountName"));
        assertEquals("Ana Maria", entry.getAttributeValue("displayName"));
        assertEquals("anamaria@example.com", entry.getAttributeValue("mail"));
        assertEquals("555", entry.getAttributeValue("telephoneNumber"));
        // "color" has no mapping, so it is packed into carLicense with a trailing ';'.
        assertEquals("color=blue;", entry.getAttributeValue("carLicense"));
        assertEquals("cn=Staff,ou=People," + SUFFIX, entry.getAttributeValue("manager"));
        // The password must survive the rename and the move.
        assertTrue(ldap.isIdentityValid("anamaria", "pw-ana"));

        // Setting a packed parameter again replaces its pair rather than adding a second one.
        ldap.setUserAttribute("anamaria", "color", "bleu");
        assertEquals("color=bleu;", entry("cn=anamaria,ou=People," + SUFFIX).getAttributeValue("carLicense"));
    }
}
