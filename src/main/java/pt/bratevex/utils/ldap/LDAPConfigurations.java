package pt.bratevex.utils.ldap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.ConfigurationsProvider;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * LDAPConfigurations.java
 * 
 * @description This class loads and stores ldap config properties
 */
@ConfigID("dif2")
@ConfigSectionID("LDAPConfigurations")
@ConfigVirtualPathForNode("dif2/Integrations/LDAP Identity Provider/LDAP")
public class LDAPConfigurations {

    private static LDAPConfigurations instance                     = null;

    /**
     * Shared configuration path; the "Mappings" and "GroupMappings" sections are read from here.
     */
    private static String             LDAP_CONFIGURATIONS_PATH     = "dif2/LDAPConfigurations";

    /**
     * Static, so a single value-to-key map serves every instance. It is built on first use, and
     * setGroupMappings and resetInstance drop it so that it follows the new mappings.
     */
    private static volatile Map<String, String> revertGroupMappings;

    private boolean                   allowDistinguishedNameModifications;

    /**
     * Stays null until getAttributesMapping or setAttributeMappings fills it.
     */
    private CaseInsensitiveHashMap<String> attributesMappings = null;

    private String                    baseSearchDN;

    private String                    baseUserDN;

    private String                    bulkParametersAttributeName;

    private String                    defaultGroupDN;

    private String                    defaultProfileDN;

    private String                    exclusionCharaters;

    private Boolean               forceSecureConnection;

    private Map<String, String>       groupMappings                = null;

    private String                    hostName;

    private String                    loginAttribute;

    private String                    password;

    private String                    port;

    private int                       querysPageSizeLimit;

    private boolean                   readOnly;

    private Boolean saveParameterValuesOnlyIfEmpty;

    private String                    sslPort;

    private String                    userDN;

    /**
     * Caches the loaded configuration. Any exception during the read leaves the instance null, so
     * this can return null, and the next call tries the read again.
     */
    @ConfigIgnore
    public static LDAPConfigurations getInstance() {

        if (instance == null) {

            try {

                instance = ConfigurationsProvider.getConfigurations().readConfiguration(LDAPConfigurations.class);
            } catch (Exception e) {

                // Swallows the failure. Callers must check for null instead of catching an
                // exception.
                instance = null;
            }
        }

        return instance;
    }

    /**
     * Drops the cached settings and the reverse group mappings, so that the next getInstance reads
     * the store again.
     */
    @ConfigIgnore
    public static synchronized void resetInstance() {

        instance = null;
        revertGroupMappings = null;
    }

    @ConfigDefault("false")
    public boolean getAllowDistinguishedNameModifications() {

        return allowDistinguishedNameModifications;
    }

    public void setAllowDistinguishedNameModifications(boolean allowDistinguishedNameModifications) {

        this.allowDistinguishedNameModifications = allowDistinguishedNameModifications;
    }

    /**
     * Get Attributes Mappings
     * 
     * @return the attributesMapping
     * @throws ConfigurationException
     */
    @ConfigIgnore
    public synchronized Map<String, String> getAttributesMapping() throws ConfigurationException {

        // Loaded from the "Mappings" section only on the first call, synchronized so that
        // concurrent first calls see it whole. Later edits to the stored configuration are not
        // seen through this instance.
        if (this.attributesMappings == null) {

            this.attributesMappings = new CaseInsensitiveHashMap<String>();

            Properties properties = ConfigurationsProvider.getConfigurations().readConfiguration(LDAP_CONFIGURATIONS_PATH, "Mappings");

            Iterator iteratorProps = properties.keySet().iterator();

            while (iteratorProps.hasNext()) {

                Object object = iteratorProps.next();

                // Each key's toString is used both as the map key and to look up its property
                // value.
                this.attributesMappings.put(object.toString(), properties.getProperty(object.toString()));
            }
        }

        return this.attributesMappings;
    }

    /**
     * @return the baseSearchDN
     */
    @ConfigDefault("DC=ldap-server,DC=com")
    public String getBaseSearchDN() {

        return baseSearchDN;
    }

    /**
     * @param baseSearchDN
     *            the baseSearchDN to set
     */
    public void setBaseSearchDN(String baseSearchDN) {

        this.baseSearchDN = baseSearchDN;
    }

    /**
     * @return the baseUserDN
     */
    @ConfigDefault("CN=Users,DC=ldap-server,DC=com")
    public String getBaseUserDN() {

        return baseUserDN;
    }

    /**
     * @param baseUserDN
     *            the baseUserDN to set
     */
    public void setBaseUserDN(String baseUserDN) {

        this.baseUserDN = baseUserDN;
    }

    /**
     * @return the bulkParametersAttributeName
     */
    @ConfigDefault("carLicense")
    public String getBulkParametersAttributeName() {

        return bulkParametersAttributeName;
    }

    /**
     * @param newBulkParametersAttributeName
     *            the bulkParametersAttributeName to set
     */
    public void setBulkParametersAttributeName(String newBulkParametersAttributeName) {

        this.bulkParametersAttributeName = newBulkParametersAttributeName;
    }

    /**
     * @return default group dn
     */
    @ConfigDefault("CN=Groups,DC=ldap-server,DC=com")
    public String getDefaultGroupDN() {

        return defaultGroupDN;
    }

    /**
     * @param newDefaultGroupDN
     *            the new default group dn to set
     */
    public void setDefaultGroupDN(String newDefaultGroupDN) {

        this.defaultGroupDN = newDefaultGroupDN;
    }

    /**
     * @return the defaultProfileDN
     */
    @ConfigDefault("CN=Users,DC=ldap-server,DC=com")
    public String getDefaultProfileDN() {

        return defaultProfileDN;
    }

    /**
     * @param defaultProfileDN
     *            the defaultProfileDN to set
     */
    public void setDefaultProfileDN(String defaultProfileDN) {

        this.defaultProfileDN = defaultProfileDN;
    }

    /**
     * @return the exclusionCharaters
     */
    @ConfigDefault(",=")
    public String getExclusionCharaters() {

        return exclusionCharaters;
    }

    /**
     * @param exclusionCharaters
     *            the exclusionCharaters to set
     */
    public void setExclusionCharaters(String exclusionCharaters) {

        this.exclusionCharaters = exclusionCharaters;
    }

    /**
     * @return the forceSecureConnection
     */
    @ConfigDefault("false")
    public Boolean getForceSecureConnection() {

        return forceSecureConnection;
    }

    /**
     * @param forceSecureConnection
     *            the forceSecureConnection to set
     */
    public void setForceSecureConnection(Boolean forceSecureConnection) {

        this.forceSecureConnection = forceSecureConnection;
    }

    /**
     * Get the group name mapped in LDAP to the group attributes in groupName (defaultProfileDN) attribute
     * 
     * @param groupName
     * @return the mapped group name
     * @throws ConfigurationException
     */
    @ConfigIgnore
    public String getGroupMapping(String groupName) throws ConfigurationException {

        // The reverse map is built on first use from getGroupMappings, which may itself read the
        // configuration.
        if (revertGroupMappings == null) {

            initializeGroupMappings();
        }

        // Returns null when no configured mapping has this value as its target.
        return revertGroupMappings.get(groupName);
    }

    /**
     * @return the group mappings
     * @throws ConfigurationException
     */
    @ConfigIgnore
    public synchronized Map<String, String> getGroupMappings() throws ConfigurationException {

        // Synchronized, so concurrent first calls on one instance read the "GroupMappings" section
        // only once.
        if (groupMappings == null) {

            groupMappings = new HashMap<String, String>();

            groupMappings = ConfigurationsProvider.getConfigurations().readConfigurationAsMap(LDAP_CONFIGURATIONS_PATH, "GroupMappings");
        }

        return groupMappings;
    }

    /**
     * Sets the group mappings and writes them to the configuration.
     * 
     * @param groupMappings
     *            the group mappings to set
     * @throws ConfigurationException
     */
    @ConfigIgnore
    public void setGroupMappings(Map<String, String> groupMappings) throws ConfigurationException {

        // Stores the caller's map by reference, not as a copy. The in-memory value changes before
        // the write, so if the write throws, memory and stored configuration disagree.
        this.groupMappings = groupMappings;
        revertGroupMappings = null;

        Properties properties = new Properties();

        // Properties is a Hashtable, so a null map, key or value throws NullPointerException here.
        properties.putAll(this.groupMappings);

        ConfigurationsProvider.getConfigurations().writeConfiguration(LDAP_CONFIGURATIONS_PATH, "GroupMappings", properties);
    }

    /**
     * @return the hostName
     */
    @ConfigDefault("ldap-server.com")
    public String getHostName() {

        return hostName;
    }

    /**
     * @param hostName
     *            the hostName to set
     */
    public void setHostName(String hostName) {

        this.hostName = hostName;
    }

    /**
     * @return the loginAttribute
     */
    @ConfigDefault("cn")
    public String getLoginAttribute() {

        return loginAttribute;
    }

    /**
     * @param loginAttribute
     *            the loginAttribute to set
     */
    public void setLoginAttribute(String loginAttribute) {

        this.loginAttribute = loginAttribute;
    }

    /**
     * @return the password
     */
    @ConfigDefault("password")
    public String getPassword() {

        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {

        this.password = password;
    }

    /**
     * @return the port
     */
    @ConfigDefault("389")
    public String getPort() {

        return port;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(String port) {

        this.port = port;
    }

    /**
     * This value is used to limit the number of LDAP results per page
     * 
     * @return the querysPageSizeLimit
     */
    @ConfigDefault("500")
    public int getQuerysPageSizeLimit() {

        return querysPageSizeLimit;
    }

    /**
     * @param querysPageSizeLimit
     *            the querysPageSizeLimit to set
     */
    public void setQuerysPageSizeLimit(int querysPageSizeLimit) {
    
        this.querysPageSizeLimit = querysPageSizeLimit;
    }

    /**
     * @return read only
     */
    @ConfigDefault("false")
    public boolean getReadOnly() {

        return readOnly;
    }

    /**
     * @param newReadOnly
     *            the new readOnly to set
     */
    public void setReadOnly(boolean newReadOnly) {

        readOnly = newReadOnly;
    }

    /**
     * @return the sslPort
     */
    @ConfigDefault("636")
    public String getSSLPort() {

        return sslPort;
    }

    /**
     * @param sslPort
     *            the sslPort to set
     */
    public void setSSLPort(String sslPort) {

        this.sslPort = sslPort;
    }

    /**
     * @return the saveParameterValuesOnlyIfEmpty
     */
    @ConfigDefault("false")
    public Boolean getSaveParameterValuesOnlyIfEmpty() {

        return this.saveParameterValuesOnlyIfEmpty;
    }

    /**
     * @param saveParameterValuesOnlyIfEmpty
     *            the saveParameterValuesOnlyIfEmpty to set
     */
    public void setSaveParameterValuesOnlyIfEmpty(Boolean saveParameterValuesOnlyIfEmpty) {

        this.saveParameterValuesOnlyIfEmpty = saveParameterValuesOnlyIfEmpty;
    }

    /**
     * @return the userDN
     */
    @ConfigDefault("CN=Admin,CN=Users,DC=ldap-server,DC=com")
    public String getUserDN() {

        return userDN;
    }

    /**
     * @param userDN
     *            the userDN to set
     */
    public void setUserDN(String userDN) {

        this.userDN = userDN;
    }

    /**
     * Builds the reverse (value to key) group mappings.
     * 
     * @throws ConfigurationException
     */
    private synchronized void initializeGroupMappings() throws ConfigurationException {

        Map<String, String> reverse = new HashMap<String, String>();

        // Inverts key to value. If two keys share a value, the one iterated last wins, and HashMap
        // order is not defined. For example, {A=X, B=X} maps X to either A or B.
        for (Map.Entry<String, String> entrie : getGroupMappings().entrySet()) {

            reverse.put(entrie.getValue(), entrie.getKey());
        }

        // Published only once filled, so no other caller sees a partly built map.
        revertGroupMappings = reverse;
    }

    /**
     * Set a map of the attribute mappings, the keys are the name of the attribute in the "parameters" session bean map and the values are the name of the
     * attribute as defined in the LDAP.
     */
    @ConfigIgnore
    public void setAttributeMappings(Map<String, String> attributeMappings) {

        // The existing map is cleared and reused rather than replaced.
        if (this.attributesMappings == null) {
        
            this.attributesMappings = new CaseInsensitiveHashMap<String>();
            
        } else {
            
            this.attributesMappings.clear();
        }

        // A null argument leaves an empty, non-null map, so getAttributesMapping will not reload
        // from configuration afterwards.
        if (attributeMappings != null) {

            this.attributesMappings.putAll(attributeMappings);
        }
    }
}
