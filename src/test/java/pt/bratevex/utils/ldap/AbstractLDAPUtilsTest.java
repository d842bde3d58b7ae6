/*
 * startServer must be called from a subclass's @BeforeClass before any test runs, because every
 * static field here is set there and restoreDirectory reads them. The server is started with ports
 * 0, and the ports it really uses are read back through getPort and getSSLPort when the settings
 * are written. Before each test the directory goes back to the snapshot and the mapping sections
 * are deleted. A fresh ILDAPUtils is then built, and the settings are rewritten with reset, so
 * nothing a test wrote or cached reaches the next test. The helpers reduce results to sorted sets
 * of names so asserts do not depend on the order the directory returns.
 */
package pt.bratevex.utils.ldap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.unboundid.ldap.sdk.SearchResultEntry;

import ldapserver.DirectoryServerStandIn;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.ConfigurationsProvider;
import pt.bratevex.utils.ldap.impl.ad.LDAPUtilsActiveDirectoryImpl;
import pt.bratevex.utils.ldap.impl.openldap.LDAPUtilsOpenLDAPImpl;

/**
 * Starts the directory server stand-in for a test class, and before each test brings back its first
 * entries and writes settings for its ports into a temporary configurations.dir. Holds the tests of
 * the jobs whose calls each implementation writes its own way and whose results read the same.
 */
public abstract class AbstractLDAPUtilsTest {

    /**
     * The base the tests expect entries under, e.g. a user "ana" added with no parent gets
     * "cn=ana," + SUFFIX.
     */
    protected static final String           SUFFIX = "DC=ldap-server,DC=com";

    protected static DirectoryServerStandIn server;

    private static File                     configurationsDir;

    /**
     * Taken once, right after the server starts and before any test writes, so restoring it
     * removes everything a test added.
     */
    private static InMemoryDirectoryServerSnapshot snapshot;

    /**
     * Static because startServer is static, yet each test instance needs it to pick its
     * implementation.
     */
    private static String                   flavor;

    protected ILDAPUtils                    ldap;

    protected static void startServer(String serverFlavor) throws Exception {
        flavor = serverFlavor;
        server = DirectoryServerStandIn.start(flavor, 0, 0);
        snapshot = server.getServer().createSnapshot();
        configurationsDir = Files.createTempDirectory("ldap-settings").toFile();
        // Every settings write in these tests lands in this temporary folder, never in the working
        // folder's config.
        System.setProperty("configurations.dir", configurationsDir.getPath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void restoreDirectory() throws Exception {
        server.getServer().restoreSnapshot(snapshot);
        // The mapping sections are deleted rather than rewritten, because a missing section reads
        // as empty, so a test that sets no mappings gets none.
        new File(configurationsDir, "dif2/LDAPConfigurations/Mappings.properties").delete();
        new File(configurationsDir, "dif2/LDAPConfigurations/GroupMappings.properties").delete();
        // A new instance per test, so a logger or cached settings set by an earlier test do not
        // carry over.
        ldap = "ad".equals(flavor) ? new LDAPUtilsActiveDirectoryImpl() : new LDAPUtilsOpenLDAPImpl();
        // Writes the port settings and, through write, resets the cached settings.
        settings();
    }

    @Test
    public void isIdentityValidChecksTheUsersPassword() throws Exception {
        addUser("ana");

        assertTrue(ldap.isIdentityValid("ana", "pw-ana"));
        assertFalse(ldap.isIdentityValid("ana", "wrong"));
        assertFalse(ldap.isIdentityValid("nobody", "pw-ana"));
    }

    /**
     * The ad stand-in, as Active Directory does, takes unicodePwd over LDAPS alone.
     */
    @Test
    public void changePasswordReplacesTheUsersPassword() throws Exception {
        addUser("ana");
        assertTrue(ldap.isIdentityValid("ana", "pw-ana"));

        ldap.changePassword("ana", "changed");

        assertTrue(ldap.isIdentityValid("ana", "changed"));
        assertFalse(ldap.isIdentityValid("ana", "pw-ana"));
    }

    /**
     * Writes the settings for the stand-in's ports, with the given "key=value" pairs on top, and
     * makes the library read them again.
     */
    protected void settings(String... pairs) throws ConfigurationException {
        Properties properties = properties("hostName=localhost", "port=" + server.getPort(), "SSLPort=" + server.getSSLPort());
        // The given pairs are put after the base ones, so a pair with the same key wins, e.g.
        // settings("port=1") replaces the server's port.
        properties.putAll(properties(pairs));
        write("dif2", "LDAPConfigurations", properties);
    }

    /**
     * Writes a section of dif2/LDAPConfigurations ("Mappings" or "GroupMappings").
     */
    protected void mappings(String section, String... pairs) throws ConfigurationException {
        write("dif2/LDAPConfigurations", section, properties(pairs));
    }

    /**
     * Splits each pair at its first '=', so "note=a=b" gives key "note" and value "a=b"; each pair
     * must hold an '='.
     */
    static Properties properties(String... pairs) {
        Properties properties = new Properties();
        for (String pair : pairs) {
            properties.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return properties;
    }

    private void write(String path, String section, Properties properties) throws ConfigurationException {
        ConfigurationsProvider.getConfigurations().writeConfiguration(path, section, properties);
        // The library keeps the settings it read, so without this reset the next call would still
        // see the old values.
        ldap.resetConfigurations();
    }

    /**
     * A new user with the given login and password, its user name the login.
     */
    protected static LDAPUser user(String login, String password) {
        LDAPUser user = new LDAPUser();
        user.setLoginName(login);
        user.setUserName(login);
        user.setGivenName("Given " + login);
        user.setDisplayName("Display " + login);
        user.setEmail(login + "@example.com");
        user.setPassword(password);
        return user;
    }

    protected LDAPUser addUser(String login) throws Exception {
        // The password is "pw-" plus the login, e.g. "pw-ana", which the tests check logins
        // against.
        LDAPUser user = user(login, "pw-" + login);
        ldap.addUser(user);
        return user;
    }

    protected LDAPGroup addGroup(String commonName, String parentGroupDN) throws Exception {
        LDAPGroup group = new LDAPGroup();
        group.setCommonName(commonName);
        group.setDescription("Group " + commonName);
        group.setParentGroupDN(parentGroupDN);
        ldap.addGroup(group);
        return group;
    }

    /**
     * A TreeSet sorts the logins and drops duplicates, so asserts compare sets and ignore the
     * directory's order.
     */
    protected static Set<String> logins(Collection<LDAPUser> users) {
        Set<String> logins = new TreeSet<String>();
        for (LDAPUser user : users) {
            logins.add(user.getLoginName());
        }
        return logins;
    }

    protected static Set<String> commonNames(Collection<LDAPGroup> groups) {
        Set<String> commonNames = new TreeSet<String>();
        for (LDAPGroup group : groups) {
            commonNames.add(group.getCommonName());
        }
        return commonNames;
    }

    protected static Set<String> setOf(String... values) {
        return new TreeSet<String>(Arrays.asList(values));
    }

    /**
     * The entry as the directory holds it.
     */
    protected static SearchResultEntry entry(String dn) throws Exception {
        // Reads the server directly, without going through the library, so tests see what was
        // really stored; the in-memory server returns null when no such entry exists.
        return server.getServer().getEntry(dn);
    }
}
