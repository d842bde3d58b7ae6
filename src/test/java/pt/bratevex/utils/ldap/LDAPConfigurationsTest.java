/*
 * Checks how LDAPConfigurations reads and writes the settings store, with no directory server
 * involved. Before each test, configurations.dir points at a new temporary folder holding the main
 * section and both mapping sections, and resetConfigurations drops whatever an earlier test left
 * cached. The tests check that stored values win over defaults and that mapping keys match
 * whatever their case. They also check that group mappings can be looked up from either side, and
 * that stored changes are only seen after a reset.
 */
package pt.bratevex.utils.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import pt.bratevex.utils.config.ConfigurationsProvider;
import pt.bratevex.utils.ldap.impl.openldap.LDAPUtilsOpenLDAPImpl;

/**
 * The settings, read from and written to the store under configurations.dir.
 */
public class LDAPConfigurationsTest {

    @Before
    public void newStore() throws Exception {
        // A new folder per test, so files written by one test cannot be read by the next.
        System.setProperty("configurations.dir", Files.createTempDirectory("ldap-settings").toString());
        write("dif2", "LDAPConfigurations", "hostName=localhost", "port=10389", "querysPageSizeLimit=7", "readOnly=true",
                "forceSecureConnection=true");
        write("dif2/LDAPConfigurations", "Mappings", "Phone=telephoneNumber");
        write("dif2/LDAPConfigurations", "GroupMappings", "Admins=Administrators");
        // A throwaway instance is enough here because the tests then read
        // LDAPConfigurations.getInstance(), which they expect this reset to reach.
        new LDAPUtilsOpenLDAPImpl().resetConfigurations();
    }

    @Test
    public void readsStoredValuesOverDefaultsAndBothMappingSections() throws Exception {
        LDAPConfigurations configurations = LDAPConfigurations.getInstance();

        assertEquals("localhost", configurations.getHostName());
        assertEquals("10389", configurations.getPort());
        // The stored string "7" is converted to an int because the setter takes a number.
        assertEquals(7, configurations.getQuerysPageSizeLimit());
        assertTrue(configurations.getReadOnly());
        assertEquals(Boolean.TRUE, configurations.getForceSecureConnection());
        // Neither key was written, so these two values come from the defaults.
        assertEquals("DC=ldap-server,DC=com", configurations.getBaseSearchDN());
        assertEquals("636", configurations.getSSLPort());
        // The stored key is "Phone" but "PHONE" finds it, so mapping keys match whatever their
        // case.
        assertEquals("telephoneNumber", configurations.getAttributesMapping().get("PHONE"));
        assertEquals("Administrators", configurations.getGroupMappings().get("Admins"));
        // Reverse lookup: given the directory's group name, returns the library's name.
        assertEquals("Admins", configurations.getGroupMapping("Administrators"));
    }

    @Test
    public void setGroupMappingsWritesTheStoreAndTheReverseLookupFollows() throws Exception {
        LDAPConfigurations configurations = LDAPConfigurations.getInstance();
        assertEquals("Admins", configurations.getGroupMapping("Administrators"));

        Map<String, String> mappings = new HashMap<String, String>();
        mappings.put("Crew", "Squad");
        configurations.setGroupMappings(mappings);

        assertEquals("Crew", configurations.getGroupMapping("Squad"));
        // The new mappings replace the old ones rather than being merged with them, so
        // Administrators no longer resolves.
        assertNull(configurations.getGroupMapping("Administrators"));
        // The mappings are also written to the store, so they survive a reset.
        assertEquals(mappings, ConfigurationsProvider.getConfigurations().readConfigurationAsMap("dif2/LDAPConfigurations", "GroupMappings"));
    }

    @Test
    public void resetConfigurationsMakesTheNextCallReadTheStoreAgain() throws Exception {
        ILDAPUtils ldap = new LDAPUtilsOpenLDAPImpl();
        assertEquals("localhost", ldap.getConfigurations().getHostName());

        write("dif2", "LDAPConfigurations", "hostName=directory.test");
        // The store changed but no reset was made, so the cached value is still returned.
        assertEquals("localhost", ldap.getConfigurations().getHostName());

        ldap.resetConfigurations();
        assertEquals("directory.test", ldap.getConfigurations().getHostName());
        // The main section was rewritten with hostName alone, so querysPageSizeLimit falls back to
        // its default of 500.
        assertEquals(500, ldap.getConfigurations().getQuerysPageSizeLimit());
    }

    private void write(String path, String section, String... pairs) throws Exception {
        ConfigurationsProvider.getConfigurations().writeConfiguration(path, section, AbstractLDAPUtilsTest.properties(pairs));
    }
}
