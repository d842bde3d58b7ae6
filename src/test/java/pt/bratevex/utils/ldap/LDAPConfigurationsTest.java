package pt.bratevex.utils.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import pt.bratevex.utils.ldap.impl.openldap.LDAPUtilsOpenLDAPImpl;

/**
 * Job 1: the settings, read from and written to the store under configurations.dir.
 */
public class LDAPConfigurationsTest {

    private File directory;

    @Before
    public void newStore() throws IOException {
        directory = Files.createTempDirectory("ldap-settings").toFile();
        System.setProperty("configurations.dir", directory.getPath());
        write("dif2/LDAPConfigurations.properties", "hostName=localhost", "port=10389", "querysPageSizeLimit=7", "readOnly=true",
                "forceSecureConnection=true");
        write("dif2/LDAPConfigurations/Mappings.properties", "Phone=telephoneNumber");
        write("dif2/LDAPConfigurations/GroupMappings.properties", "Admins=Administrators");
        new LDAPUtilsOpenLDAPImpl().resetConfigurations();
    }

    @Test
    public void readsStoredValuesOverDefaultsAndBothMappingSections() throws Exception {
        LDAPConfigurations configurations = LDAPConfigurations.getInstance();

        assertEquals("localhost", configurations.getHostName());
        assertEquals("10389", configurations.getPort());
        assertEquals(7, configurations.getQuerysPageSizeLimit());
        assertTrue(configurations.getReadOnly());
        assertEquals(Boolean.TRUE, configurations.getForceSecureConnection());
        assertEquals("DC=ldap-server,DC=com", configurations.getBaseSearchDN());
        assertEquals("636", configurations.getSSLPort());
        assertEquals("telephoneNumber", configurations.getAttributesMapping().get("PHONE"));
        assertEquals("Administrators", configurations.getGroupMappings().get("Admins"));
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
        assertNull(configurations.getGroupMapping("Administrators"));
        assertEquals(mappings, new HashMap<Object, Object>(read("dif2/LDAPConfigurations/GroupMappings.properties")));
    }

    @Test
    public void resetConfigurationsMakesTheNextCallReadTheStoreAgain() throws Exception {
        ILDAPUtils ldap = new LDAPUtilsOpenLDAPImpl();
        assertEquals("localhost", ldap.getConfigurations().getHostName());

        write("dif2/LDAPConfigurations.properties", "hostName=directory.test");
        assertEquals("localhost", ldap.getConfigurations().getHostName());

        ldap.resetConfigurations();
        assertEquals("directory.test", ldap.getConfigurations().getHostName());
        assertEquals(500, ldap.getConfigurations().getQuerysPageSizeLimit());
    }

    private void write(String path, String... pairs) throws IOException {
        AbstractLDAPUtilsTest.store(new File(directory, path), AbstractLDAPUtilsTest.properties(pairs));
    }

    private Properties read(String path) throws IOException {
        Properties properties = new Properties();
        InputStream input = new FileInputStream(new File(directory, path));
        try {
            properties.load(input);
        } finally {
            input.close();
        }
        return properties;
    }
}
