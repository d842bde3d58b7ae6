/*
 * Runs the shared tests and every job of LDAPUtilsOpenLDAPImpl once against the "openldap" flavor.
 * Each test builds users and groups through the inherited helpers, then checks the results both
 * through the library and by reading entries straight from the server. Later tests cover read-only
 * mode, forced LDAPS, loggers, exclusion characters, paging past the server page limit, packed
 * parameters and attribute and group mappings. Settings and mappings a test writes are undone by
 * the base class before the next test.
 */
package pt.bratevex.utils.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import pt.bratevex.log.ILogWrapper;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import pt.bratevex.utils.ldap.exception.LDAPOperationReadOnlyException;
import pt.bratevex.utils.ldap.impl.ad.LDAPUtilsActiveDirectoryImpl;

/**
 * The library's jobs through LDAPUtilsOpenLDAPImpl, against the openldap stand-in, then the rules and
 * error paths that they rest on.
 */
public class OpenLDAPJobsTest extends AbstractLDAPUtilsTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer("openldap");
    }

    @Test
    public void addUserCreatesTheEntryBesideTheDefaultParentWithItsPassword() throws Exception {
        LDAPUser user = addUser("ana");

        // The entry is placed under SUFFIX, beside the default parent CN=Users, which is recorded
        // in manager.
        assertEquals("cn=ana," + SUFFIX, user.getDistinguishedName());
        SearchResultEntry entry = entry(user.getDistinguishedName());
        assertEquals("CN=Users," + SUFFIX, entry.getAttributeValue("manager"));
        // In this flavor the given name is expected in sn.
        assertEquals("Given ana", entry.getAttributeValue("sn"));
        assertEquals("ana@example.com", entry.getAttributeValue("mail"));
        assertTrue(ldap.isIdentityValid("ana", "pw-ana"));
    }

    @Test
    public void usersAreFoundByLoginDistinguishedNameAndEmail() throws Exception {
        addUser("ana");
        addUser("rui");

        assertEquals("ana@example.com", ldap.findUserByLogin("ana").getEmail());
        assertEquals("rui", ldap.findUserByDistinguishedName("cn=rui," + SUFFIX).getLoginName());
        assertTrue(ldap.userExists("rui"));
        assertFalse(ldap.userExists("nobody"));
        assertNull(ldap.findUserByLogin("nobody"));
        // findUsersByEmail returns a collection, so it is reduced to a set of logins.
        assertEquals(setOf("rui"), logins(ldap.findUsersByEmail("rui@example.com")));
    }

    @Test
    public void updateUserWritesCoreFieldsAndParametersAndRenamesOnANewLogin() throws Exception {
        // With this mapping the PHONE parameter is written to telephoneNumber instead of being
        // packed.
        mappings("Mappings", "PHONE=telephoneNumber");
        addUser("ana");

        LDAPUser user = ldap.findUserByLogin("ana");
        user.setDisplayName("Ana Maria");
        user.setEmail("anamaria@example.com");
        user.setGivenName("Ana");
        user.setParameter("PHONE", "555");
        user.setParameter("color", "blue");
        user.setLoginName("anamaria");
        // The old login "ana" finds the entry; the new login renames it to cn=anamaria.
        ldap.updateUser(user, "ana");

        assertNull(ldap.findUserByLogin("ana"));
        LDAPUser updated = ldap.findUserByLogin("anamaria");
        assertEquals("cn=anamaria," + SUFFIX, updated.getDistinguishedName());
        assertEquals("Ana Maria", updated.getDisplayName());
        assertEquals("anamaria@example.com", updated.getEmail());
        assertEquals("Ana", updated.getGivenName());
        // The mapped parameter reads back from telephoneNumber under its library name, while the
        // unmapped "color" reads back from the packed attribute.
        assertEquals("555", updated.getParameter("PHONE"));
        assertEquals("blue", updated.getParameter("color"));
        assertEquals("555", entry(updated.getDistinguishedName()).getAttributeValue("telephoneNumber"));
        // The password is kept across the rename.
        assertTrue(ldap.isIdentityValid("anamaria", "pw-ana"));
    }

    @Test
    public void removeUserDeletesTheEntry() throws Exception {
        addUser("ana");

        ldap.removeUser("ana");

        assertFalse(ldap.userExists("ana"));
        assertNull(entry("cn=ana," + SUFFIX));
    }

    @Test
    public void userAttributesAreAddedReadAndRemoved() throws Exception {
        mappings("Mappings", "PHONE=telephoneNumber");
        addUser("ana");

        // A mapped name goes to its own attribute, while the unmapped "color" is packed.
        ldap.addUserAttribute("ana", "PHONE", "555");
        ldap.setUserAttribute("ana", "color", "red");

        assertEquals("555", entry("cn=ana," + SUFFIX).getAttributeValue("telephoneNumber"));
        // "phone" in lower case still finds the PHONE mapping.
        assertEquals("555", ldap.getUserAttribute("phone", "ana"));
        assertEquals("red", ldap.getUserAttribute("color", "ana"));
        Map<String, Object> attributes = ldap.getUserAttributes("ana");
        // The map holds plain directory attributes by their directory name, such as "mail", and
        // packed parameters by their own name, such as "color".
        assertEquals("ana@example.com", attributes.get("mail"));
        assertEquals("red", attributes.get("color"));
        assertTrue(ldap.userContainsAttribute("PHONE", "ana"));

        ldap.removeUserAttribute("ana", "PHONE");
        ldap.removeUserAttribute("ana", "color");

        assertFalse(ldap.userContainsAttribute("PHONE", "ana"));
        assertFalse(ldap.userContainsAttribute("color", "ana"));
        // After removal the mapped attribute is gone from the entry itself, not only from the
        // library's view.
        assertNull(entry("cn=ana," + SUFFIX).getAttributeValue("telephoneNumber"));
    }

    @Test
    public void groupsAreAddedFoundAndRemoved() throws Exception {
        // With Admins mapped to Administrators, adding "Admins" creates cn=Administrators.
        mappings("GroupMappings", "Admins=Administrators");
        LDAPGroup staff = addGroup("Staff", null);
        LDAPGroup team = addGroup("Team", staff.getDistinguishedName());
        addGroup("Admins", null);

        assertEquals("cn=Staff," + SUFFIX, staff.getDistinguishedName());
        // Team is placed beside its parent, under SUFFIX, not under Staff; the parent is recorded
        // in seeAlso.
        assertEquals("cn=Team," + SUFFIX, team.getDistinguishedName());
        assertEquals(staff.getDistinguishedName(), entry(team.getDistinguishedName()).getAttributeValue("seeAlso"));
        assertEquals("Administrators", entry("cn=Administrators," + SUFFIX).getAttributeValue("cn"));
        assertEquals(staff.getDistinguishedName(), ldap.findGroupByCommonName("Team").getParentGroupDN());
        assertEquals("Team", ldap.findGroupByDistinguishedName(team.getDistinguishedName()).getCommonName());
        assertTrue(ldap.groupExists("Team"));

        ldap.removeGroup("Team");

        assertFalse(ldap.groupExists("Team"));
        // Removing a child group leaves its parent in place.
        assertTrue(ldap.groupExists("Staff"));
    }

    @Test
    public void updateGroupChangesDescriptionParentAndName() throws Exception {
        LDAPGroup first = addGroup("First", null);
        LDAPGroup second = addGroup("Second", null);
        addGroup("Team", first.getDistinguishedName());

        // A change object with no common name changes only the description and the parent, leaving
        // the name alone.
        LDAPGroup changes = new LDAPGroup();
        changes.setDescription("The team");
        changes.setParentGroupDN(second.getDistinguishedName());
        ldap.updateGroup(changes, "Team");

        LDAPGroup team = ldap.findGroupByCommonName("Team");
        assertEquals("The team", team.getDescription());
        assertEquals(second.getDistinguishedName(), team.getParentGroupDN());

        // A change object holding only a new common name renames the group; the description set
        // before is kept.
        LDAPGroup rename = new LDAPGroup();
        rename.setCommonName("Crew");
        ldap.updateGroup(rename, "Team");

        assertFalse(ldap.groupExists("Team"));
        LDAPGroup crew = ldap.findGroupByCommonName("Crew");
        assertEquals("cn=Crew," + SUFFIX, crew.getDistinguishedName());
        assertEquals("The team", crew.getDescription());
    }

    @Test
    public void groupAttributesAreAddedSetReadAndRemoved() throws Exception {
        addGroup("Staff", null);

        ldap.addGroupAttribute("Staff", "businessCategory", "IT");
        ldap.setGroupAttribute("Staff", "ou", "Sales");
        // setGroupAttribute replaces the value, so only "Marketing" is left, while
        // addGroupAttribute adds a value.
        ldap.setGroupAttribute("Staff", "ou", "Marketing");

        assertEquals("Marketing", ldap.getGroupAttribute("ou", "Staff"));
        assertEquals("IT", ldap.getGroupAttributes("Staff").get("businessCategory"));
        assertTrue(ldap.groupContainsAttribute("ou", "Staff"));

        ldap.removeGroupAttribute("Staff", "ou");

        assertFalse(ldap.groupContainsAttribute("ou", "Staff"));
        assertTrue(ldap.groupContainsAttribute("businessCategory", "Staff"));
    }

    @Test
    public void membershipIsAddedListedCountedAndRemoved() throws Exception {
        addUser("ana");
        addUser("rui");
        addGroup("Staff", null);
        addGroup("Team", null);

        ldap.addUserToGroup("Staff", "ana");
        ldap.addUserToGroup("Staff", "rui");
        ldap.addUserToGroup("Team", "ana");

        assertTrue(ldap.isUserInGroup("Team", "ana"));
        assertFalse(ldap.isUserInGroup("Team", "rui"));
        assertEquals(setOf("ana", "rui"), ldap.findUsersInGroup("Staff").keySet());
        assertEquals(2, ldap.countAllUsers("Staff"));
        assertEquals(setOf("Staff", "Team"), commonNames(ldap.findGroupsOfUser("ana")));
        // The paged call returns one of ana's two groups, while the count still gives both.
        assertEquals(1, ldap.findGroupsOfUserPagination("ana", 1, 2).size());
        assertEquals(2, ldap.countAllGroupsOfUser("ana"));

        ldap.removeUserFromGroup("Staff", "ana");

        assertFalse(ldap.isUserInGroup("Staff", "ana"));
        assertEquals(setOf("rui"), ldap.findUsersInGroup("Staff").keySet());
        assertEquals(setOf("Team"), commonNames(ldap.findGroupsOfUser("ana")));
        // An unknown group yields zero and an empty map, not an exception.
        assertEquals(0, ldap.countAllUsers("Nobody"));
        assertTrue(ldap.findUsersInGroup("Nobody").isEmpty());
    }

    @Test
    public void usersAndGroupsAreListedCountedAndPaged() throws Exception {
        addUser("ana");
        addUser("rui");
        addUser("eva");
        addGroup("Staff", null);
        addGroup("Dup", null);
        // A second group with the same common name under another parent, so the two counts below
        // can differ.
        addGroup("Dup", "cn=Sub,cn=Groups," + SUFFIX);

        assertEquals(setOf("ana", "eva", "rui"), logins(ldap.findAllUsers()));
        assertEquals(3, ldap.countAllUsers());
        assertEquals(3, ldap.findAllGroups().size());
        assertEquals(3, ldap.countAllGroups());
        // The flag makes the count leave one of the three groups out.
        assertEquals(2, ldap.countAllGroups(true));

        List<String> paged = new ArrayList<String>();
        // Two pages of two cover the three users, the second page holding one.
        for (int page = 1; page <= 2; page++) {
            paged.addAll(logins(ldap.findUsers(2, page)));
        }
        assertEquals(setOf("ana", "eva", "rui"), setOf(paged.toArray(new String[0])));
        // A list, not a set, is sized, so a user returned on both pages would make this fail.
        assertEquals(3, paged.size());
        assertEquals(1, ldap.findGroups(2, 2).size());
    }

    @Test
    public void usersAreSearchedByAllOrAnyCriteria() throws Exception {
        mappings("Mappings", "PHONE=telephoneNumber");
        addUser("ana", "Ana", "red", "555");
        addUser("bela", "Anabela", "blue", "556");
        addUser("rui", "Rui", "red", "557");

        // bela's cn is "bela", so it is found through its given name Anabela: the search on cn
        // also looks at given names.
        assertEquals(setOf("ana", "bela"), logins(ldap.findUsersByAttribute("cn", "Ana*")));
        Map<String, String> criteria = new HashMap<String, String>();
        criteria.put("color", "red");
        criteria.put("phone", "55*");
        // Every criterion must match: color red and phone 55* keep ana (555) and rui (557) and
        // drop bela (blue); "phone" in lower case uses the PHONE mapping.
        assertEquals(setOf("ana", "rui"), logins(ldap.findUsersByAttributes(criteria)));
        assertEquals(2, ldap.countUsers(criteria));
        assertEquals(1, ldap.findUsersByAttributes(criteria, 1, 2).size());
        // "PHONE" is a key separate from "phone" in this HashMap, but both map to telephoneNumber,
        // so 555 and 55* must both hold and only ana is left.
        criteria.put("PHONE", "555");
        assertEquals(setOf("ana"), logins(ldap.findUsersByAttributes(criteria)));

        Map<String, String> any = new HashMap<String, String>();
        any.put("color", "blue");
        any.put("mail", "rui@example.com");
        // Any one criterion is enough: bela matches on color blue and rui on mail.
        assertEquals(setOf("bela", "rui"), logins(ldap.findUsersByAnyAttribute(any)));
    }

    @Test
    public void childGroupsAreFoundDownToGrandchildren() throws Exception {
        LDAPGroup root = addGroup("Root", null);
        LDAPGroup child = addGroup("Child", root.getDistinguishedName());
        addGroup("Grandchild", child.getDistinguishedName());
        addGroup("Other", null);

        // From Root the search goes down two levels, to Grandchild, and leaves out Other, which
        // has no parent.
        assertEquals(setOf("Child", "Grandchild"), commonNames(ldap.getChildGroupsByCN("Root")));
        assertEquals(setOf("Grandchild"), commonNames(ldap.getChildGroupsByDN(child.getDistinguishedName())));
    }

    @Test
    public void readOnlyModeRefusesEveryWriteAndChangesNothing() throws Exception {
        addUser("ana");
        addGroup("Staff", null);
        // Read-only mode is switched on only after the fixtures exist, since adding them is itself
        // a write.
        settings("readOnly=true");
        // The whole directory as LDIF, to prove after the calls that nothing changed.
        String before = directory();

        // Built after the settings were written and reset, so it sees readOnly too; its
        // changePassword and updateUser are listed as well because this implementation writes them
        // its own way.
        ILDAPUtils activeDirectory = new LDAPUtilsActiveDirectoryImpl();
        LDAPGroup group = new LDAPGroup();
        group.setCommonName("Team");
        LDAPUser user = user("rui", "pw-rui");
        // Each row holds the target, the ILDAPUtils method name and its arguments.
        Object[][] calls = {{ldap, "addGroup", group}, {ldap, "addGroupAttribute", "Staff", "ou", "x"}, {ldap, "addUser", user},
                {ldap, "addUserAttribute", "ana", "ou", "x"}, {ldap, "addUserToGroup", "Staff", "ana"}, {ldap, "changePassword", "ana", "x"},
                {activeDirectory, "changePassword", "ana", "x"}, {ldap, "removeGroup", "Staff"}, {ldap, "removeGroupAttribute", "Staff", "description"},
                {ldap, "removeUser", "ana"}, {ldap, "removeUserAttribute", "ana", "mail"}, {ldap, "removeUserFromGroup", "Staff", "ana"},
                {ldap, "setGroupAttribute", "Staff", "description", "x"}, {ldap, "setUserAttribute", "ana", "color", "x"},
                {ldap, "updateGroup", group, "Staff"}, {ldap, "updateUser", user, "ana"}, {activeDirectory, "updateUser", user, "ana"}};

        for (Object[] call : calls) {
            Object[] arguments = new Object[call.length - 2];
            System.arraycopy(call, 2, arguments, 0, arguments.length);
            try {
                // Reflection wraps what the method throws in InvocationTargetException, so its
                // cause is checked; a call that returns normally reaches fail, whose
                // AssertionError is not caught here.
                method((String) call[1], arguments.length).invoke(call[0], arguments);
                fail(call[1] + " wrote in read-only mode");
            } catch (InvocationTargetException e) {
                assertTrue(call[1] + " threw " + e.getCause(), e.getCause() instanceof LDAPOperationReadOnlyException);
            }
        }
        // The LDIF must match exactly, so a write that threw the right exception after changing
        // something would still fail the test.
        assertEquals(before, directory());
    }

    @Test
    public void forceSecureConnectionSendsEveryCallOverLDAPS() throws Exception {
        // Opens and closes a socket to get a port with nothing listening; set as the plain port,
        // it makes every call fail unless it goes over SSLPort.
        ServerSocket closed = new ServerSocket(0);
        int closedPort = closed.getLocalPort();
        closed.close();
        settings("forceSecureConnection=true", "port=" + closedPort);

        addUser("ana");
        addGroup("Staff", null);
        ldap.addUserToGroup("Staff", "ana");

        assertTrue(ldap.isIdentityValid("ana", "pw-ana"));
        assertEquals(setOf("ana"), ldap.findUsersInGroup("Staff").keySet());
    }

    @Test
    public void logLinesGoToTheDefaultLoggerOrTheCallersOne() throws Exception {
        // The mappings make the lookups below resolve a library name to a directory name, which
        // writes an info line.
        mappings("GroupMappings", "Crew18=Squad18", "Team18=Squad18b");
        addGroup("Crew18", null);
        addGroup("Team18", null);
        final List<String> lines = new ArrayList<String>();
        ldap.setLogger(new ILogWrapper() {

            public void debug(String message) {
                lines.add("debug " + message);
            }

            public void info(String message) {
                lines.add("info " + message);
            }
        });

        ldap.findGroupByCommonName("Crew18");

        assertTrue(lines.toString(), lines.contains("info Group Mapping found: Resolving Crew18 to Squad18"));
        // The debug line comes from the search, with SUFFIX as its base.
        assertTrue(lines.toString(), lines.contains("debug ldapSearch - baseNode: " + SUFFIX));

        PrintStream standardError = System.err;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The default logger writes to standard error, so standard error is captured and put back
        // in finally even if the call throws.
        System.setErr(new PrintStream(written, true));
        try {
            // Passing null switches back to the default logger.
            ldap.setLogger(null);
            ldap.findGroupByCommonName("Team18");
        } finally {
            System.setErr(standardError);
        }
        // The expected text has two spaces because the logger's name ends with a space and Logger
        // adds " INFO ".
        assertTrue(written.toString(), written.toString().contains("LDAP Utils  INFO Group Mapping found: Resolving Team18 to Squad18b"));
        // No search line, because the default logger's level drops debug lines.
        assertFalse(written.toString(), written.toString().contains("ldapSearch"));
    }

    @Test
    public void modelCarriesWhatTheDirectoryReturned() throws Exception {
        LDAPUser added = user("ana", "pw-ana");
        // An unmapped parameter, packed on add and expected back among the read user's parameters.
        added.setParameter("color", "red");
        ldap.addUser(added);
        addGroup("Staff", null);

        LDAPUser user = ldap.findUserByLogin("ana");
        assertEquals("ana", user.getCommonName());
        assertEquals("Display ana", user.getDisplayName());
        assertEquals("Given ana", user.getGivenName());
        // No parent was given, so the default CN=Users is read back as the parent.
        assertEquals("CN=Users," + SUFFIX, user.getParentGroupDN());
        assertEquals("red", user.getParameter("color"));
        // No name was stored, so getName gives the library's non-available value, not null.
        assertEquals(ldap.getNonAvailableValue(), user.getName());
        user.setEnabled(true);
        assertTrue(user.getEnabled());

        LDAPGroup group = ldap.findGroupByCommonName("Staff");
        assertEquals("Staff", group.getCommonName());
        assertEquals("Group Staff", group.getDescription());
        // A group added with no parent reads the non-available value as its parent, not null.
        assertEquals(ldap.getNonAvailableValue(), group.getParentGroupDN());
    }

    // The rules and error paths that the jobs rest on.

    @Test
    public void loginsHoldingAnExclusionCharacterAreRefused() throws Exception {
        // The entry count before the refused adds, to prove none of them wrote anything.
        int entries = server.getServer().countEntries();

        // By default the characters , and = are refused in a login.
        assertRefused(user("a,b", "pw"), "Your login name cannot contain the characters ,=");
        assertRefused(user("a=b", "pw"), "Your login name cannot contain the characters ,=");
        // The key spelled "exclusionCharaters" replaces the default set, so the message lists only
        // #.
        settings("exclusionCharaters=#");
        assertRefused(user("a#b", "pw"), "Your login name cannot contain the characters #");

        assertEquals(entries, server.getServer().countEntries());
    }

    @Test
    public void blankPasswordsAreAnErrorNotAFailedCheck() throws Exception {
        addUser("ana");

        // Empty, white-space-only and null passwords all throw instead of returning false.
        for (String blank : new String[] {"", "  ", null}) {
            try {
                ldap.isIdentityValid("ana", blank);
                fail("A blank password was checked");
            } catch (LDAPOperationException e) {
                assertEquals("Must provide username and password to login", e.getMessage());
            }
        }
    }

    @Test
    public void searchesReadEveryPagePastQuerysPageSizeLimit() throws Exception {
        // With a page limit of two, reading five users needs three pages from the server; each
        // result must still be complete.
        settings("querysPageSizeLimit=2");
        for (String login : new String[] {"ana", "eva", "ines", "rui", "tomas"}) {
            addUser(login);
        }

        assertEquals(setOf("ana", "eva", "ines", "rui", "tomas"), logins(ldap.findAllUsers()));
        assertEquals(5, ldap.countAllUsers());
        // Pages of two over five users: page 3 holds the fifth user and page 4 is empty.
        assertEquals(1, ldap.findUsers(2, 3).size());
        assertEquals(0, ldap.findUsers(2, 4).size());
        assertEquals(5, ldap.findUsersByAttribute("mail", "*@example.com").size());
    }

    @Test
    public void bulkParametersArePackedReadBackAndRemovedOneByOne() throws Exception {
        LDAPUser user = user("ana", "pw-ana");
        user.setParameter("color", "red");
        ldap.addUser(user);

        ldap.setUserAttribute("ana", "size", "L");
        ldap.setUserAttribute("ana", "color", "blue");

        String packed = entry("cn=ana," + SUFFIX).getAttributeValue("carLicense");
        // The order of packed pairs is not fixed, so both orders are accepted; each pair ends with
        // ';'.
        assertTrue(packed, packed.equals("color=blue;size=L;") || packed.equals("size=L;color=blue;"));
        assertEquals("blue", ldap.getUserAttribute("color", "ana"));
        assertEquals("L", ldap.findUserByLogin("ana").getParameter("size"));
        ldap.setUserAttribute("ana", "color", "bleu");
        assertEquals("bleu", ldap.getUserAttribute("color", "ana"));

        ldap.removeUserAttribute("ana", "color");
        // Removing one parameter drops only its pair and leaves the rest packed.
        assertEquals("size=L;", entry("cn=ana," + SUFFIX).getAttributeValue("carLicense"));
        assertFalse(ldap.userContainsAttribute("color", "ana"));

        ldap.removeUserAttribute("ana", "size");
        assertNull(ldap.findUserByLogin("ana").getParameter("size"));

        // A value holding the separator characters = and ; reads back whole and is found by an
        // exact search.
        ldap.setUserAttribute("ana", "note", "a=b;c");
        assertEquals("a=b;c", ldap.getUserAttribute("note", "ana"));
        assertEquals(setOf("ana"), logins(ldap.findUsersByAttribute("note", "a=b;c")));

        // Changes the shared settings object, which the base class rewrites and resets before the
        // next test; reading a user must still work with no packed attribute named.
        ldap.getConfigurations().setBulkParametersAttributeName(null);
        assertEquals("ana", ldap.findUserByLogin("ana").getLoginName());
    }

    @Test
    public void attributeAndGroupMappingsApplyBothWays() throws Exception {
        // The key is "Phone" while the search below uses "PHONE": mapping names match whatever
        // their case.
        mappings("Mappings", "Phone=telephoneNumber");
        mappings("GroupMappings", "Admins=Administrators");
        LDAPUser user = user("ana", "pw-ana");
        user.setParameter("Phone", "555");
        ldap.addUser(user);
        addGroup("Admins", null);
        ldap.addUserToGroup("Admins", "ana");

        assertEquals("555", entry("cn=ana," + SUFFIX).getAttributeValue("telephoneNumber"));
        assertEquals("555", ldap.findUserByLogin("ana").getParameter("Phone"));
        // The mapped value shows only under the library name, not under the directory attribute
        // name.
        assertNull(ldap.findUserByLogin("ana").getParameter("telephoneNumber"));
        assertEquals(setOf("ana"), logins(ldap.findUsersByAttribute("PHONE", "555")));

        // Membership is stored on the mapped directory group, cn=Administrators.
        assertTrue(entry("cn=Administrators," + SUFFIX).hasAttributeValue("member", "cn=ana," + SUFFIX));
        assertEquals("Admins", ldap.findGroupByCommonName("Admins").getCommonName());
        // Even the cn attribute reads back as the library name.
        assertEquals("Admins", ldap.getGroupAttribute("cn", "Admins"));
        assertEquals(setOf("Admins"), commonNames(ldap.findGroupsOfUser("ana")));
        assertTrue(ldap.isUserInGroup("Admins", "ana"));

        Map<String, String> groupMappings = new HashMap<String, String>();
        groupMappings.put("Crew", "Administrators");
        // The new mapping applies at once, without resetConfigurations, so Administrators is now
        // shown as Crew.
        ldap.getConfigurations().setGroupMappings(groupMappings);

        assertEquals("Crew", ldap.findGroupByCommonName("Crew").getCommonName());
        assertEquals(setOf("Crew"), commonNames(ldap.findGroupsOfUser("ana")));
    }

    /**
     * Expects addUser to throw with exactly this message; a user that gets added fails the test.
     */
    private void assertRefused(LDAPUser user, String message) {
        try {
            ldap.addUser(user);
            fail(user.getLoginName() + " was added");
        } catch (LDAPOperationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Adds a user with a given name, an unmapped color and a PHONE parameter, for the search
     * tests.
     */
    private void addUser(String login, String givenName, String color, String phone) throws Exception {
        LDAPUser user = user(login, "pw-" + login);
        user.setGivenName(givenName);
        user.setParameter("color", color);
        user.setParameter("PHONE", phone);
        ldap.addUser(user);
    }

    /**
     * Returns the first public ILDAPUtils method with that name and argument count; none found is
     * a test error, not a failure of the library.
     */
    private static Method method(String name, int parameterCount) {
        for (Method method : ILDAPUtils.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
                return method;
            }
        }
        throw new AssertionError("No method " + name);
    }

    /**
     * Every entry of the directory, as LDIF.
     */
    private static String directory() throws Exception {
        StringBuilder ldif = new StringBuilder();
        // Collects every entry under SUFFIX in the server's order; the result is compared as one
        // string, so the comparison also depends on that order.
        for (SearchResultEntry entry : server.getServer().search(SUFFIX, SearchScope.SUB, "(objectClass=*)").getSearchEntries()) {
            ldif.append(entry.toLDIFString());
        }
        return ldif.toString();
    }
}
