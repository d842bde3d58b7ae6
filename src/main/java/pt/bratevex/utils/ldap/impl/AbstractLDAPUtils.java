/*
 * Provides the shared JNDI implementation of ILDAPUtils for reading and writing users and groups
 * in an LDAP directory. Each operation opens its own LdapContext through login, usually bound as
 * the configured service account, and closes it before returning. Reads build escaped search
 * filters from object-class names and attribute values, run paged subtree searches, and convert
 * each SearchResult or Attributes into an LDAPUser, an LDAPGroup or an attribute map. Writes first
 * check isReadOnly and then go through createSubcontext, destroySubcontext or modifyAttributes.
 * User parameters that have no mapped LDAP attribute are packed into one bulk attribute as escaped
 * "key=value;" pairs and parsed back with a regular expression. Subclasses supply the object class
 * names, the parent-group attribute, DN construction and password changes.
 */
package pt.bratevex.utils.ldap.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import pt.bratevex.log.ILogWrapper;
import pt.bratevex.log.LogLevel;
import pt.bratevex.log.Logger;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ldap.ILDAPUtils;
import pt.bratevex.utils.ldap.LDAPConfigurations;
import pt.bratevex.utils.ldap.LDAPGroup;
import pt.bratevex.utils.ldap.LDAPUser;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import pt.bratevex.utils.ldap.exception.LDAPOperationReadOnlyException;

/**
 * LDAP Utilities class. Provides static and generic methods to operate on LDAP directory services.
 */
public abstract class AbstractLDAPUtils implements ILDAPUtils {

    /**
     * Prefix addGroup uses when neither a parent group DN nor a default group DN is configured,
     * giving "cn=<name>,<baseSearchDN>".
     */
    protected final static String CN_TAG = "cn=";
    /**
     * Placeholder the converters store in any model field whose LDAP attribute is absent.
     * getAttributesForUserAddition also writes it as the parent-group value when a user has no
     * parent, and it skips the parent lookup when the model already holds this value.
     */
    protected final static String NON_AVAILABLE = "N/A";
    /**
     * One "key=value;" pair of the bulk attribute, where '\' escapes the character after it.
     */
    private final static Pattern BULK_PARAMETER = Pattern.compile("((?:[^\\\\=;]|\\\\.)*)=((?:[^\\\\;]|\\\\.)+)(?:;|$)");
    /**
     * Static, so it is shared by every instance and subclass. getMappedGroupCommonName adds each
     * mapped common name the first time it logs that mapping, so each mapping is logged once per
     * JVM. Nothing in this class removes entries.
     */
    private static List<String> groupMappingsFound = new ArrayList<String>();
    /**
     * Static and shared by all instances: setLogger on any instance replaces it for every other
     * instance, and getLogger creates it lazily when it is still null.
     */
    private static ILogWrapper logger = null;

    /**
     * Obtains the cn value from the given distinguished name. This is implementation dependent.
     * @param distinguishedName
     * @return
     */
    protected static final String getCNFromDN(String distinguishedName) {

        // Takes the first comma-separated component and returns the text after its first '='. For
        // example, "cn=Admins,ou=Groups,dc=ex" gives "Admins". A first component with no '='
        // throws ArrayIndexOutOfBoundsException.
        return distinguishedName.split(",")[0].split("=")[1];
    }

    /**
     * Obtain the internal logger. If no logger has been defined through {@link #setLogger(ILogWrapper)} yet,
     * then the a default logger will be returned.
     *
     * @return
     */
    protected static ILogWrapper getLogger() {

        // The first call made without setLogger creates an INFO-level logger and stores it in the
        // static field, so later calls reuse it.
        if (logger == null) {
            logger = Logger.getLogger("LDAP Utils ", LogLevel.INFO);
        }

        return logger;
    }

    /**
     * @see ILDAPUtils#setLogger(ILogWrapper)
     */
    @Override
    public void setLogger(ILogWrapper logger) {

        // Assigns the static field, so the change reaches every instance, including ones created
        // earlier.
        AbstractLDAPUtils.logger = logger;
    }

    /**
     * Process the controls and perform any indicated processing
     */
    public static byte[] parseControls(Control[] controls) throws NamingException {
        // Keeps the cookie of the last PagedResultsResponseControl found. With null controls, or
        // with no cookie, it returns an empty array, which both paging loops treat as the end of
        // the result set.
        byte[] cookie = null;

        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
                    cookie = prrc.getCookie();
                }
            }
        }
        // Return the cookie for the next search
        return (cookie == null) ? new byte[0] : cookie;
    }

    /**
     * Add a simple string attribute to existing LDAP entity.
     *
     * @param distinguishedName
     *            the LDAP entity Distinguished Name
     * @param attributeName
     *            attribute to add
     * @param value
     *            value of the attribute
     */
    private final void addAttribute(String distinguishedName, String attributeName, String value) throws LDAPOperationException {

        // The read-only check comes before any configuration lookup, so nothing is resolved or
        // sent in read-only mode.
        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        try {
            // The attributes mapping is looked up with the name exactly as given, unlike the
            // upper-cased lookup in buildAttributesString. Unmapped names are used unchanged. For
            // example, with "PHONE" mapped to telephoneNumber, addAttribute(dn, "PHONE", "1") adds
            // telephoneNumber=1.
            String attributeRealName = getConfigurations().getAttributesMapping().get(attributeName);
            if (attributeRealName == null) {
                attributeRealName = attributeName;
            }
            ModificationItem[] mods = new ModificationItem[1];
            // ADD_ATTRIBUTE adds this value next to any values the attribute already has instead
            // of replacing them. setGroupAttribute depends on this to add members one at a time.
            mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(attributeRealName, value.toString()));
            modifyAttributes(distinguishedName, mods, false);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * @see ILDAPUtils#addGroup(LDAPGroup)
     */
    @Override
    public void addGroup(LDAPGroup newGroup) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        String groupDN = null;
        String newEntityDN = null;

        String groupMapping;
        try {
            // A configured mapping for the requested common name replaces it before the DN is
            // built, so the entry is created under the mapped name. For example, a mapping
            // "Admins" to "Administrators" creates cn=Administrators.
            groupMapping = getConfigurations().getGroupMappings().get(newGroup.getCommonName());
            if (StringUtils.isNotBlank(groupMapping)) {
                newGroup.setCommonName(groupMapping);
            }

            // The DN is chosen in this order: the group's own parent DN, then the configured
            // default group DN (both through the subclass calculateDistinguishedName), and
            // otherwise "cn=<name>," followed by the base search DN.
            if (StringUtils.isNotBlank(newGroup.getParentGroupDN())) {
                groupDN = newGroup.getParentGroupDN();
                newEntityDN = calculateDistinguishedName(newGroup.getCommonName(), groupDN);
            } else if (StringUtils.isNotBlank(getConfigurations().getDefaultGroupDN())) {
                groupDN = getConfigurations().getDefaultGroupDN();
                newEntityDN = calculateDistinguishedName(newGroup.getCommonName(), groupDN);
            } else {
                newEntityDN = CN_TAG + newGroup.getCommonName() + "," + getConfigurations().getBaseSearchDN();
            }

            // Writes the chosen DN, and any mapped name from above, back into the caller's
            // LDAPGroup, so the caller sees what was created.
            newGroup.setDistinguishedName(newEntityDN);
            // getAttributesForGroupAddition reads the parent group DN from the model. With only a
            // default group DN, the new entry is placed under that DN, but no parent-group
            // attribute is written.
            createSubcontext(newGroup.getDistinguishedName(), getAttributesForGroupAddition(newGroup));
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }

    }

    /**
     * @see ILDAPUtils#addGroupAttribute(String, String, Object)
     */
    @Override
    public void addGroupAttribute(String commonName, String attributeName, Object value) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // The group is found by its, possibly mapped, common name. An unknown name makes
        // findGroupByCommonName return null, and the dereference then throws NullPointerException.
        addAttribute(findGroupByCommonName(commonName).getDistinguishedName(), attributeName, value.toString());
    }

    /**
     * @see ILDAPUtils#addUser(LDAPUser)
     */
    @Override
    public void addUser(LDAPUser newUser) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        try {
            // Each character of the configured exclusion string is checked against the login name,
            // and the first match aborts before anything is written. For example, exclusions ",;"
            // reject login "a;b". A null login skips the check.
            String exclusionCharaters = getConfigurations().getExclusionCharaters();

            if (exclusionCharaters != null && !"".equals(exclusionCharaters)) {
                for (int i = 0; i < exclusionCharaters.length(); i++) {
                    if (newUser.getLoginName() != null && newUser.getLoginName().indexOf(exclusionCharaters.charAt(i)) > -1) {
                        throw new LDAPOperationException("Your login name cannot contain the characters " + exclusionCharaters);
                    }
                }
            }

            // Defaults apply only when the parent is null, not when it is blank. The default
            // profile DN is preferred over the base search DN. If both are null, the parent stays
            // null, and getAttributesForUserAddition then writes N/A.
            String userParentGroupDN = newUser.getParentGroupDN();
            if (userParentGroupDN == null) {
                if (getConfigurations().getDefaultProfileDN() != null) {
                    userParentGroupDN = getConfigurations().getDefaultProfileDN();
                } else if (getConfigurations().getBaseSearchDN() != null) {
                    userParentGroupDN = getConfigurations().getBaseSearchDN();
                }
                newUser.setParentGroupDN(userParentGroupDN);
            }
            // The entry's DN comes from the subclass, built from the login name and the parent DN
            // chosen above.
            newUser.setDistinguishedName(calculateDistinguishedName(newUser.getLoginName(), userParentGroupDN));
            // The entry is created without any password attribute, and the password is set
            // afterwards by login name through the subclass. If changePassword fails, the entry
            // created here stays in place.
            createSubcontext(newUser.getDistinguishedName(), getAttributesForUserAddition(newUser));
            changePassword(newUser.getLoginName(), newUser.getPassword());
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * @see ILDAPUtils#addUserAttribute(String, String, Object)
     */
    @Override
    public void addUserAttribute(String loginName, String attributeName, Object value) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        addAttribute(findUserByLogin(loginName).getDistinguishedName(), attributeName, value.toString());
    }

    /**
     * @see ILDAPUtils#addUserToGroup(String, String)
     */
    @Override
    public void addUserToGroup(String groupCN, String userLogin) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // Goes through setGroupAttribute with "member", which adds the user's DN as one more value
        // instead of replacing the member list. An unknown login throws NullPointerException on
        // the dereference.
        setGroupAttribute(groupCN, "member", findUserByLogin(userLogin).getDistinguishedName());
    }

    /**
     * Build a string for user search with defined attributes (key/value)
     *
     * @param attributes
     * @param allFields
     * @return
     * @throws LDAPOperationException
     */
    private String buildAttributesString(Map<String, String> attributes, boolean allFields) throws LDAPOperationException {

        try {
            StringBuffer query = new StringBuffer();

            // Each key is classified in order. The parent-group attribute takes a group common
            // name and resolves it to that group's DN. The name, login, mail and display-name
            // attributes are matched directly. A key whose upper-case form is mapped is renamed to
            // its LDAP attribute. Any other key becomes a substring match inside the bulk
            // attribute when one is configured, and is used as a raw attribute name otherwise.
            // Only DN values have '*' escaped, while every other value keeps '*' as a wildcard.
            for (String attributeKey : attributes.keySet()) {
                boolean isBulkParam = false;
                String attributeValue = "";
                String attributeBulkKey = "";

                if (getUserParentGroupAttributeName().equals(attributeKey)) {
                    // The value here is a group common name, not a DN. It is resolved with
                    // findGroupByCommonName, and the DN is escaped fully so that '*' inside it
                    // matches literally.
                    attributeValue = escapeFilterValue(findGroupByCommonName(attributes.get(attributeKey)).getDistinguishedName());
                } else if (getNameAttributeName().equals(attributeKey) || getUserLoginAttributeName().equals(attributeKey) ||
                        getMailAttributeName().equals(attributeKey) || getDisplayNameAttributeName().equals(attributeKey)) {
                    attributeValue = escapeFilterValue(attributes.get(attributeKey), true);
                } else if (getConfigurations().getAttributesMapping().get(attributeKey.toUpperCase()) != null) {
                    attributeValue = escapeFilterValue(attributes.get(attributeKey), true);
                    attributeKey = getConfigurations().getAttributesMapping().get(attributeKey.toUpperCase());
                } else if (getConfigurations().getBulkParametersAttributeName() != null) {
                    isBulkParam = true;
                    // Bulk escaping runs before filter escaping. For example, key "a=b" becomes
                    // "a\=b" and then "a\5c=b", which is how the stored bulk text appears once it
                    // is escaped for a filter.
                    attributeValue = escapeFilterValue(escapeBulkParameter(attributes.get(attributeKey)), true);
                    attributeBulkKey = escapeFilterValue(escapeBulkParameter(attributeKey));
                    // From here on the term targets the bulk attribute. For example, key "color"
                    // with value "re*" produces "(<bulk>=*color=re*;*)", which matches any bulk
                    // value holding that pair.
                    attributeKey = getConfigurations().getBulkParametersAttributeName();
                } else {
                    attributeValue = escapeFilterValue(attributes.get(attributeKey), true);
                }

                // A name term expands into an OR over the given-name, display-name and name
                // attributes, each only when its name is not blank. With the defaults,
                // {name:"Jo*"} becomes "(|(givenName=Jo*)(displayName=Jo*)(name=Jo*))".
                if (attributeKey.equalsIgnoreCase(getNameAttributeName())) {

                    query.append("(|");

                    if (StringUtils.isNotBlank(getGivenNameAttributeName()))
                        query.append("(" + getGivenNameAttributeName() + "=" + (isBulkParam ? "*" + attributeBulkKey + "=" : "") + attributeValue + (isBulkParam ? ";*" : "") + ")");

                    if (StringUtils.isNotBlank(getDisplayNameAttributeName()))
                        query.append("(" + getDisplayNameAttributeName() + "=" + (isBulkParam ? "*" + attributeBulkKey + "=" : "") + attributeValue + (isBulkParam ? ";*" : "") + ")");

                    if (StringUtils.isNotBlank(getNameAttributeName()))
                        query.append("(" + getNameAttributeName() + "=" + (isBulkParam ? "*" + attributeBulkKey + "=" : "") + attributeValue + (isBulkParam ? ";*" : "") + ")");

                    query.append(")");

                } else {
                    query.append("(" + attributeKey + "=" + (isBulkParam ? "*" + attributeBulkKey + "=" : "") + attributeValue + (isBulkParam ? ";*" : "") + ")");
                }
            }

            // The terms are joined by '&' when every attribute must match and by '|' when any may
            // match. For example, {mail:"a@x", cn:"bob"} with allFields becomes
            // "(&(mail=a@x)(cn=bob))", in map iteration order. An empty map gives "(&)" or "(|)".
            return "(" + (allFields ? "&" : "|") + query.toString() + ")";

        } catch (ConfigurationException e) {
            throw new LDAPOperationException(e);
        }
    }

    /**
     * Calculates the Distinguished Name of an entity from its common name and the DN of its parent group.
     *
     * @param commonName
     * @param parentGroup
     * @return
     */
    protected abstract String calculateDistinguishedName(String commonName, String parentGroup) throws LDAPOperationException;

    /**
     * The password of the DN (Distinguished Name) must be change according to the LDAP implementation.
     *
     * @see ILDAPUtils#changePassword(String, String)
     */
    @Override
    public abstract void changePassword(String loginName, String password) throws LDAPOperationException;

    /**
     * Convert from LDAP attributes to the internal LDAPGroup model
     *
     * @param attributes
     * @return
     */
    protected LDAPGroup convertFromAttributesToLDAPGroup(Attributes attributes, String distinguishedName) throws LDAPOperationException {

        // The DN is set first, from the caller's argument, so it is present even when no attribute
        // can be read.
        LDAPGroup ldapGroup = new LDAPGroup();

        ldapGroup.setDistinguishedName(distinguishedName);

        try {
            if (attributes.get(getCommonName()) != null) {
                // The cn value is looked up in the group mappings, and a non-empty mapping
                // replaces it. A mapped group therefore reports the mapped name rather than the
                // stored one.
                String groupMappingValue = getConfigurations().getGroupMapping(attributes.get(getCommonName()).get().toString());
                if (groupMappingValue != null && !"".equals(groupMappingValue)) {
                    ldapGroup.setCommonName(groupMappingValue);
                } else {
                    ldapGroup.setCommonName(attributes.get(getCommonName()).get().toString());
                }
            } else {
                ldapGroup.setCommonName(NON_AVAILABLE);
            }

            // Only the first value of each attribute is read, here and in the other fields of this
            // converter.
            if (attributes.get(getNameAttributeName()) != null) {
                ldapGroup.setName(attributes.get(getNameAttributeName()).get().toString());
            } else {
                ldapGroup.setName(NON_AVAILABLE);
            }

            if (attributes.get("description") != null) {
                ldapGroup.setDescription(attributes.get("description").get().toString());
            } else {
                ldapGroup.setDescription(NON_AVAILABLE);
            }

            if (attributes.get(getGroupParentGroupAttributeName()) != null) {
                ldapGroup.setParentGroupDN(attributes.get(getGroupParentGroupAttributeName()).get().toString());
            } else {
                ldapGroup.setParentGroupDN(NON_AVAILABLE);
            }
        } catch (NamingException namingException) {
            namingException.printStackTrace();
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }

        return ldapGroup;
    }

    /**
     * Convert from LDAP attributes to the internal LDAPUser model
     *
     * @param attributes
     * @return
     */
    protected LDAPUser convertFromAttributesToLDAPUser(Attributes attributes, String distinguishedName) throws LDAPOperationException {
        // Defaults to true, so unmapped extra attributes and bulk pairs are loaded into the user's
        // parameters.
        return convertFromAttributesToLDAPUser(attributes, distinguishedName, true);
    }

    /**
     * Convert from LDAP attributes to the internal LDAPUser model
     *
     * @param attributes
     * @return
     */
    protected LDAPUser convertFromAttributesToLDAPUser(Attributes attributes, String distinguishedName, boolean convertAttributes) throws LDAPOperationException {

        LDAPUser ldapUser = new LDAPUser();

        ldapUser.setDistinguishedName(distinguishedName);

        try {
            // The fixed fields are read under the overridable names for cn, login, mail and parent
            // group, and under the literal names name, displayName and givenName. Each absent one
            // becomes N/A.
            if (attributes.get(getCommonName()) != null) {
                ldapUser.setCommonName(attributes.get(getCommonName()).get().toString());
            } else {
                ldapUser.setCommonName(NON_AVAILABLE);
            }

            if (attributes.get("name") != null) {
                ldapUser.setName(attributes.get("name").get().toString());
            } else {
                ldapUser.setName(NON_AVAILABLE);
            }

            if (attributes.get("displayName") != null) {
                ldapUser.setDisplayName(attributes.get("displayName").get().toString());
            } else {
                ldapUser.setDisplayName(NON_AVAILABLE);
            }

            if (attributes.get("givenName") != null) {
                ldapUser.setGivenName(attributes.get("givenName").get().toString());
            } else {
                ldapUser.setGivenName(NON_AVAILABLE);
            }

            if (attributes.get(getUserLoginAttributeName()) != null) {
                ldapUser.setLoginName(attributes.get(getUserLoginAttributeName()).get().toString());
            } else {
                ldapUser.setLoginName(NON_AVAILABLE);
            }

            if (attributes.get(getMailAttributeName()) != null) {
                ldapUser.setEmail(attributes.get(getMailAttributeName()).get().toString());
            } else {
                ldapUser.setEmail(NON_AVAILABLE);
            }

            if (attributes.get(getUserParentGroupAttributeName()) != null) {
                ldapUser.setParentGroupDN(attributes.get(getUserParentGroupAttributeName()).get().toString());
            } else {
                ldapUser.setParentGroupDN(NON_AVAILABLE);
            }

            // With conversion on, the bulk pairs are loaded first and then every remaining
            // attribute is loaded. So when an attribute and a bulk pair share a key, the
            // attribute's value is the one kept.
            if (convertAttributes) {

                //Get bulk parameters into model
                Map<String, String> bulkParametres = getBulkParametersValues(attributes);
                // For example, a bulk value "color=red;size=M;" adds parameters color=red and
                // size=M.
                for (Entry<String, String> entry : bulkParametres.entrySet()) {
                    ldapUser.setParameter(entry.getKey(), entry.getValue());
                }

                //Get specific parameters into model
                NamingEnumeration<String> attributeNames = attributes.getIDs();

                try {
                    while (attributeNames.hasMore()) {
                        String attributeName = attributeNames.next();

                        // Attributes already held in model fields, the password attribute and the
                        // raw bulk attribute are skipped so they do not reappear as parameters.
                        if (getCommonName().equals(attributeName)) {
                            continue;
                        } else if ("name".equals(attributeName)) {
                            continue;
                        } else if ("displayName".equals(attributeName)) {
                            continue;
                        } else if ("givenName".equals(attributeName)) {
                            continue;
                        } else if (getUserLoginAttributeName().equals(attributeName)) {
                            continue;
                        } else if (getMailAttributeName().equals(attributeName)) {
                            continue;
                        } else if (getPasswordAttributeName().equals(attributeName)) {
                            continue;
                        } else if (getUserParentGroupAttributeName().equals(attributeName)) {
                            continue;
                        } else if (attributeName.equals(getConfigurations().getBulkParametersAttributeName())) {
                            continue;
                        } else {
                            // A mapped LDAP attribute is stored under its configured key, found
                            // through getKey, so callers see the same keys they use when writing.
                            // containsValue is case-sensitive, while getKey compares values
                            // ignoring case.
                            if (getConfigurations().getAttributesMapping().containsValue(attributeName)) {
                                ldapUser.setParameter(getKey(attributeName), attributes.get(attributeName).get().toString());
                            } else {
                                ldapUser.setParameter(attributeName, attributes.get(attributeName).get().toString());
                            }
                        }
                    }
                } finally {
                    attributeNames.close();
                }

            } else {
                // With conversion off, every attribute is copied under its raw LDAP name,
                // including cn, mail, the password and the unparsed bulk string. updateUser and
                // isIdentityValid read users this way, and updateUser relies on the raw names to
                // compare mapped attributes and the bulk value.
                NamingEnumeration<String> attributeNames = attributes.getIDs();
                try {
                    while (attributeNames.hasMore()) {
                        String attributeName = attributeNames.next();
                        ldapUser.setParameter(attributeName, attributes.get(attributeName).get().toString());
                    }
                } finally {
                    attributeNames.close();
                }
            }

        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not read user attributes!", namingException);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }

        return ldapUser;
    }

    /**
     * Convert from LDAP search result to the internal LDAPGroup model
     *
     * @param searchResult
     * @return
     */
    protected LDAPGroup convertFromSearchResultToLDAPGroup(SearchResult searchResult) throws LDAPOperationException {

        // A null search result, meaning nothing was found, converts to null. Callers such as
        // groupExists use null to mean absent.
        LDAPGroup ldapGroup = null;

        if (searchResult != null) {
            ldapGroup = convertFromAttributesToLDAPGroup(searchResult.getAttributes(), searchResult.getNameInNamespace());
        }

        return ldapGroup;
    }

    /**
     * Convert from LDAP search result to the internal LDAPUser model
     *
     * @param searchResult
     * @return
     */
    protected LDAPUser convertFromSearchResultToLDAPUser(SearchResult searchResult) throws LDAPOperationException {

        // Null stays null, which is how userExists and isUserInGroup detect absence.
        LDAPUser ldapUser = null;

        if (searchResult != null) {
            ldapUser = convertFromAttributesToLDAPUser(searchResult.getAttributes(), searchResult.getNameInNamespace(), true);
        }

        return ldapUser;
    }

    /**
     * Convert from LDAP search result to the internal LDAPUser model
     *
     * @param searchResult
     * @return
     */
    protected LDAPUser convertFromSearchResultToLDAPUser(SearchResult searchResult, boolean convertAttributes) throws LDAPOperationException {

        // Same as the one-argument form, but the caller chooses whether attributes are converted.
        // findUserByLogin(login, false) passes false here.
        LDAPUser ldapUser = null;

        if (searchResult != null) {
            ldapUser = convertFromAttributesToLDAPUser(searchResult.getAttributes(), searchResult.getNameInNamespace(), convertAttributes);
        }

        return ldapUser;
    }

    /**
     * Convert from LDAP java attributes to the internal Map<String, Object> model
     *
     * @param searchResult
     * @return
     */
    protected final Map<String, Object> convertFromSearchResultToMap(SearchResult searchResult) throws LDAPOperationException {

        Map<String, Object> attributeMap = new CaseInsensitiveHashMap();

        if (searchResult != null) {

            Attributes attributes = searchResult.getAttributes();

            NamingEnumeration<? extends Attribute> attrs = attributes.getAll();

            try {
                while (attrs.hasMore()) {
                    Attribute attribute = attrs.next();

                    // The bulk attribute is expanded into its individual key/value pairs, and the
                    // raw bulk string itself is not put in the map. The ID is compared ignoring
                    // case.
                    if (attribute.getID().equalsIgnoreCase(getConfigurations().getBulkParametersAttributeName())) {
                        //handle bulk parameters into model
                        Map<String, String> bulkParametres = getBulkParametersValues(attributes);
                        for (Entry<String, String> entry : bulkParametres.entrySet()) {
                            attributeMap.put(entry.getKey(), entry.getValue());
                        }
                    } else {

                        String commonName = null;

                        // Only the cn value is replaced, and only when a group mapping exists for
                        // it. This reports mapped group names just as
                        // convertFromAttributesToLDAPGroup does.
                        if (attribute.getID().equals(getCommonName()) && getConfigurations().getGroupMapping(attribute.get().toString()) != null) {
                            commonName = getConfigurations().getGroupMapping(attribute.get().toString());
                        }

                        if (getConfigurations().getAttributesMapping().containsValue(attribute.getID())) {
                            // Values are the first value as returned by Attribute.get(), not
                            // converted to String. Mapped attributes appear under their configured
                            // key.
                            attributeMap.put(getKey(attribute.getID()), commonName != null ? commonName : attribute.get());
                        } else {
                            attributeMap.put(attribute.getID(), commonName != null ? commonName : attribute.get());
                        }
                    }
                }
            } catch (NamingException namingException) {
                throw new LDAPOperationException("Could not fetch attribute!", namingException);
            } catch (ConfigurationException e) {
                throw new LDAPOperationException("Could not read configuration!", e);
            } finally {
                try {
                    // Runs on every path. An exception thrown by close replaces any exception
                    // already in flight.
                    attrs.close();
                } catch (NamingException e) {
                    throw new LDAPOperationException("Error closing NamingEnumeration!", e);
                }
            }
        }

        return attributeMap;
    }

    /**
     * @see ILDAPUtils#countAllGroups()
     */
    @Override
    public int countAllGroups() throws NamingException, LDAPOperationException {
        return countAllGroups(false);
    }

    /**
     * @see ILDAPUtils#countAllGroups(boolean)
     */
    @Override
    public int countAllGroups(boolean commonNameDistinct) throws NamingException, LDAPOperationException {

        // Matches every entry of the subclass's group object class anywhere below the base search
        // DN.
        String search = "(" + getObjectClassName() + "=" + getGroupClassName() + ")";

        LdapContext context = getLDAPContext();

        try {

            List<SearchResult> returnedGroups = doLDAPCount(context, getConfigurations().getBaseSearchDN(), search);

            // The distinct count uses common names after group mapping. For example, two groups
            // whose names both map to "X" count 1 here and 2 without the flag.
            if (commonNameDistinct) {

                Set<String> groupsCommonName = new HashSet<String>();

                LDAPGroup group;
                for (SearchResult searchResult : returnedGroups) {
                    group = convertFromSearchResultToLDAPGroup(searchResult);

                    if (searchResult != null && searchResult.getObject() instanceof Context) {
                        ((Context) searchResult.getObject()).close();
                    }

                    groupsCommonName.add(group.getCommonName());
                }

                return groupsCommonName.size();
            } else {
                return returnedGroups.size();
            }

        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not count all groups!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not count all groups!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            // Free up resources before leaving
            context.close();
        }
    }

    /**
     * @see ILDAPUtils#countAllGroupsOfUser(String)
     */
    @Override
    public int countAllGroupsOfUser(String loginName) throws NamingException, LDAPOperationException {

        Set<String> result = new HashSet<String>();

        LDAPUser user = findUserByLogin(loginName);

        // The user's DN is escaped for the filter. For example, DN "cn=bob,ou=People" gives
        // "(&(objectClass=<group class>)(member=cn=bob,ou=People))". An unknown login throws
        // NullPointerException on the dereference above.
        String search = "(&(" + getObjectClassName() + "=" + getGroupClassName() + ")(" + getGroupAttributeName() + "=" + escapeFilterValue(user.getDistinguishedName()) + "))";

        LdapContext context = getLDAPContext();
        try {

            List<SearchResult> returnedGroups = null;

            returnedGroups = doLDAPCount(context, getConfigurations().getBaseSearchDN(), search);

            for (SearchResult searchResult : returnedGroups) {
                // DNs are lowercased before they go into the set, so results that differ only in
                // letter case count once.
                result.add(searchResult.getNameInNamespace().toLowerCase());

                if (searchResult.getObject() instanceof Context) {
                    ((Context) searchResult.getObject()).close();
                }
            }

        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get groups of user " + loginName + "!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not get groups of user " + loginName + "!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            // Free up resources before leaving
            context.close();
        }
        return result.size();
    }

    /**
     * @see ILDAPUtils#countAllUsers()
     */
    @Override
    public int countAllUsers() throws NamingException, LDAPOperationException {

        // Counts every entry of the user object class below the base DN, with all pages fetched
        // and held in memory.
        String search = "(" + getObjectClassName() + "=" + getUserClassName() + ")";

        LdapContext context = getLDAPContext();

        try {

            List<SearchResult> returnedUsers = doLDAPCount(context, getConfigurations().getBaseSearchDN(), search);

            return returnedUsers.size();

        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not count all users!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not count all users!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            context.close();
        }
    }

    /**
     * @see ILDAPUtils#countAllUsers(String)
     */
    @Override
    public int countAllUsers(String groupId) throws LDAPOperationException {
        // Counts the non-blank member values of the group, whatever entries they name. A missing
        // group, or one with no member attribute, counts 0.
        return getGroupMembers(groupId).size();
    }

    /**
     * @see ILDAPUtils#countUsers(Map)
     */
    @Override
    public int countUsers(Map<String, String> attributes) throws LDAPOperationException {

        // The user class term is combined by AND with the attribute terms. For example,
        // {mail:"a*"} gives "(&(objectClass=<user class>)(&(mail=a*)))".
        StringBuffer query = new StringBuffer("(&(" + getObjectClassName() + "=" + getUserClassName() + ")");
        query.append(buildAttributesString(attributes, true));
        query.append(")");

        LdapContext context = getLDAPContext();
        try {

            List<SearchResult> returnedUsers = doLDAPCount(context, getConfigurations().getBaseSearchDN(), query.toString());

            return returnedUsers.size();
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not count all groups!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not count all groups!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            // Free up resources before leaving
            try {
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }
    }

    /**
     * Create a LDAP subcontext entity
     *
     * @param distinguishedName
     * @param attributes
     */
    private final void createSubcontext(String distinguishedName, Attributes attributes) throws LDAPOperationException {

        LdapContext ctx = getLDAPContext();
        try {
            // The child context that createSubcontext returns is closed at once, because only the
            // creation of the entry is needed.
            ctx.createSubcontext(distinguishedName, attributes).close();
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not create LDAP subcontext!!", namingException);
        } finally {
            // Free up resources before leaving.
            try {
                ctx.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }
    }

    /**
     * Destroy a LDAP subcontext entity
     *
     * @param distinguishedName
     */
    private final void destroySubcontext(String distinguishedName) throws LDAPOperationException {

        LdapContext ctx = getLDAPContext();
        try {
            // Removes the entry at the given DN. The name is passed unescaped, exactly as held in
            // the model.
            ctx.destroySubcontext(distinguishedName);
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not remove LDAP subcontext!!", namingException);
        } finally {
            // Free up resources before leaving.
            try {
                ctx.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }
    }

    /**
     * LDAP count
     *
     * @param context
     * @param baseNode
     * @param searchCriteria
     * @return
     */
    public List<SearchResult> doLDAPCount(final LdapContext context, String baseNode, String searchCriteria) throws NamingException, LDAPOperationException, IOException {

        // Works like the paged search but does not return objects, and always fetches every page.
        // It closes the context it is given in its own finally block, so the caller cannot reuse
        // that context afterwards.
        List<SearchResult> results = new ArrayList<SearchResult>();

        try {

            SearchControls searchConfigurations = new SearchControls();
            searchConfigurations.setReturningObjFlag(false);
            searchConfigurations.setSearchScope(SearchControls.SUBTREE_SCOPE);

            getLogger().debug("ldapSearch - baseNode: " + baseNode);
            getLogger().debug("ldapSearch - searchCriteria: " + searchCriteria);

            NamingEnumeration<SearchResult> resultsEnumeration = null;

            byte[] cookie = null;

            // The first request carries no cookie. The critical flag requires the server to apply
            // paging to the search instead of ignoring the control.
            context.setRequestControls(new Control[] {new PagedResultsControl(getConfigurations().getQuerysPageSizeLimit(), true)});

            // Each search call returns one page. The response cookie is sent with the next request
            // until the server returns an empty one. For example, 2500 entries with a page size of
            // 1000 take three searches.
            do {
                resultsEnumeration = context.search(baseNode, searchCriteria, searchConfigurations);

                results.addAll(Collections.list(resultsEnumeration));

                cookie = parseControls(context.getResponseControls());
                context.setRequestControls(new Control[] {new PagedResultsControl(getConfigurations().getQuerysPageSizeLimit(), cookie, true)});
            } while (((cookie != null) && (cookie.length != 0)));

        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            context.close();
        }

        return results;
    }

    /**
     * LDAP search returning the first entry found
     *
     * @param search
     * @return
     */
    private SearchResult doLDAPSearchFirstReturn(String search) throws LDAPOperationException {

        // Returns the first of any number of matches, in the order the server sent them, and null
        // when there are none. Group lookups by common name use it, so duplicate names do not
        // raise an error.
        SearchResult result = null;

        LdapContext context = getLDAPContext();

        try {

            List<SearchResult> ldapResult = doLDAPSearchMultipleReturns(context, getConfigurations().getBaseSearchDN(), search);

            if (ldapResult.size() > 0) {
                result = ldapResult.get(0);
            }
        } catch (NamingException namingException) {
            throw new LDAPOperationException(namingException);
        } catch (IOException ioException) {
            throw new LDAPOperationException(ioException);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            try {
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }

        return result;
    }

    /**
     * LDAP search returning multiple entries
     *
     * @param context
     * @param baseNode
     * @param searchCriteria
     * @return
     */
    public List<SearchResult> doLDAPSearchMultipleReturns(final LdapContext context, String baseNode, String searchCriteria) throws NamingException, LDAPOperationException, IOException {

        try {
            // A null page number makes the paging method collect every page, using the configured
            // page size.
            return doLDAPSearchMultipleReturnsPaging(context, baseNode, searchCriteria, getConfigurations().getQuerysPageSizeLimit(), null);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * LDAP search returning multiple entries with pagination
     *
     * @param context
     * @param baseNode
     * @param searchCriteria
     * @return
     */
    public List<SearchResult> doLDAPSearchMultipleReturnsPaging(final LdapContext context, String baseNode, String searchCriteria, int rowsPerPage, Integer pageToReturn) throws NamingException, LDAPOperationException, IOException {

        // pageToReturn counts from 1. Null collects every page, and otherwise only that page is
        // kept.
        List<SearchResult> results = new ArrayList<SearchResult>();

        try {

            SearchControls searchConfigurations = new SearchControls();
            // Objects are returned, so each SearchResult can carry a context, and the callers
            // close it after converting.
            searchConfigurations.setReturningObjFlag(true);
            searchConfigurations.setSearchScope(SearchControls.SUBTREE_SCOPE);

            getLogger().debug("ldapSearch - baseNode: " + baseNode);
            getLogger().debug("ldapSearch - searchCriteria: " + searchCriteria);

            NamingEnumeration<SearchResult> resultsEnumeration = null;

            byte[] cookie = null;

            int pageCount = 0;
            context.setRequestControls(new Control[] {new PagedResultsControl(rowsPerPage, true)});

            do {
                pageCount++;

                resultsEnumeration = context.search(baseNode, searchCriteria, searchConfigurations);

                // Earlier pages are read and discarded because the paging control only moves
                // forward by cookie. For example, rowsPerPage 50 and pageToReturn 3 drains pages 1
                // and 2, keeps page 3, and stops. If the result set has fewer pages, the list is
                // empty.
                if (pageToReturn == null || pageToReturn == pageCount) {
                    results.addAll(Collections.list(resultsEnumeration));
                } else {
                    Collections.list(resultsEnumeration);
                }

                cookie = parseControls(context.getResponseControls());
                context.setRequestControls(new Control[] {new PagedResultsControl(rowsPerPage, cookie, true)});
            } while (((cookie != null) && (cookie.length != 0)) && (pageToReturn == null || pageCount < pageToReturn));

        } finally {
            // Closes the caller's context, as doLDAPCount does.
            context.close();
        }

        return results;
    }

    /**
     * LDAP search returning a single entry
     *
     * @param search
     * @return
     */
    private SearchResult doLDAPSearchSingleReturn(String search) throws LDAPOperationException {

        SearchResult result = null;

        LdapContext context = getLDAPContext();
        try {
            // Zero matches give null, exactly one gives that entry, and a second match throws
            // before anything is returned. Logins are resolved this way so that an ambiguous login
            // fails instead of picking one entry.
            boolean entityLoaded = false;
            List<SearchResult> ldapResult = doLDAPSearchMultipleReturns(context, getConfigurations().getBaseSearchDN(), search);

            for (SearchResult searchResult : ldapResult) {
                if (!entityLoaded) {
                    entityLoaded = true;
                    result = searchResult;
                } else {
                    throw new LDAPOperationException("More than one entity exists with the same searched criteria!");
                }
            }
        } catch (NamingException namingException) {
            throw new LDAPOperationException(namingException);
        } catch (IOException e) {
            throw new LDAPOperationException(e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            // Free up resources before leaving.
            try {
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }

        return result;
    }

    /**
     * @see ILDAPUtils#findAllGroups()
     */
    @Override
    public Set<LDAPGroup> findAllGroups() throws LDAPOperationException {

        Set<LDAPGroup> groups = new HashSet<LDAPGroup>();

        // Fetches all groups in every page and converts each one. The returned context of each
        // result is closed once its attributes have been copied.
        String search = "(" + getObjectClassName() + "=" + getGroupClassName() + ")";

        LdapContext context = getLDAPContext();

        try {

            List<SearchResult> returnedGroups = doLDAPSearchMultipleReturns(context, getConfigurations().getBaseSearchDN(), search);

            LDAPGroup group;
            for (SearchResult searchResult : returnedGroups) {
                group = convertFromSearchResultToLDAPGroup(searchResult);

                if (searchResult != null && searchResult.getObject() instanceof Context) {
                    ((Context) searchResult.getObject()).close();
                }

                groups.add(group);
            }
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get all groups!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not get all groups!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            try { //Free up resources before leaving
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }

        return groups;
    }

    /**
     * @see ILDAPUtils#findAllUsers()
     */
    @Override
    public Set<LDAPUser> findAllUsers() throws LDAPOperationException {

        Set<LDAPUser> users = new HashSet<LDAPUser>();

        // Like findAllGroups, but for the user object class, with full parameter conversion for
        // each user.
        String search = "(" + getObjectClassName() + "=" + getUserClassName() + ")";

        LdapContext context = getLDAPContext();
        try {

            List<SearchResult> returnedUsers = doLDAPSearchMultipleReturns(context, getConfigurations().getBaseSearchDN(), search);

            LDAPUser user;
            for (SearchResult searchResult : returnedUsers) {
                user = convertFromSearchResultToLDAPUser(searchResult);

                if (searchResult != null && searchResult.getObject() instanceof Context) {
                    ((Context) searchResult.getObject()).close();
                }

                users.add(user);
            }
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get all users!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not get all users!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            try { //Free up resources before leaving
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }

        return users;
    }

    /**
     * @see ILDAPUtils#findGroupByCommonName(String)
     */
    @Override
    public LDAPGroup findGroupByCommonName(String cn) throws LDAPOperationException {

        // The name goes through group mapping and the first match is used. The result is null when
        // no group matches.
        SearchResult searchResult = getGroupByCommonName(cn);

        LDAPGroup converted = convertFromSearchResultToLDAPGroup(searchResult);

        if (searchResult != null && searchResult.getObject() instanceof Context) {
            try {
                ((Context) searchResult.getObject()).close();
            } catch (NamingException e) {
                e.printStackTrace();
            }
        }

        return converted;
    }

    /**
     * @see ILDAPUtils#findGroupByDistinguishedName(String)
     */
    @Override
    public LDAPGroup findGroupByDistinguishedName(String dn) throws LDAPOperationException {
        // Reads the entry directly by DN, without a search. A DN that does not exist fails with an
        // LDAPOperationException instead of returning null.
        return getGroupByDistinguishedName(dn);
    }

    /**
     * @see ILDAPUtils#findGroups(int, int)
     */
    @Override
    public Set<LDAPGroup> findGroups(int rowsPerPage, int pageToReturn) throws LDAPOperationException {

        Set<LDAPGroup> groups = new HashSet<LDAPGroup>();

        String search = "(" + getObjectClassName() + "=" + getGroupClassName() + ")";

        LdapContext context = getLDAPContext();
        try {
            // Returns only the requested 1-based page, after reading and discarding the earlier
            // pages.
            List<SearchResult> returnedGroups = doLDAPSearchMultipleReturnsPaging(context, getConfigurations().getBaseSearchDN(), search, rowsPerPage, pageToReturn);

            LDAPGroup group;
            for (SearchResult searchResult : returnedGroups) {
                group = convertFromSearchResultToLDAPGroup(searchResult);

                if (searchResult != null && searchResult.getObject() instanceof Context) {
                    ((Context) searchResult.getObject()).close();
                }

                groups.add(group);
            }
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get all groups!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not get all groups!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            try { //Free up resources before leaving
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }

        return groups;
    }

    /**
     * @see ILDAPUtils#findGroupsOfUser(String)
     */
    @Override
    public Set<LDAPGroup> findGroupsOfUser(String loginName) throws LDAPOperationException {
        return findGroupsOfUserPagination(loginName, null, null);
    }

    /**
     * Pages only when both paging arguments are non-null, and otherwise returns every group that
     * lists the user's DN as a member. The user must exist.
     */
    @Override
    public Set<LDAPGroup> findGroupsOfUserPagination(String loginName, Integer rowsPerPage, Integer pageToReturn) throws LDAPOperationException {

        HashMap<String, LDAPGroup> groups = new HashMap<String, LDAPGroup>();
        LDAPGroup group = null;

        LDAPUser user = findUserByLogin(loginName);

        boolean hasPagination = (pageToReturn != null && rowsPerPage != null);

        String search = "(&(" + getObjectClassName() + "=" + getGroupClassName() + ")(" + getGroupAttributeName() + "=" + escapeFilterValue(user.getDistinguishedName()) + "))";

        LdapContext context = getLDAPContext();
        try {

            List<SearchResult> returnedGroups = null;

            if (hasPagination) {
                returnedGroups = doLDAPSearchMultipleReturnsPaging(context, getConfigurations().getBaseSearchDN(), search, rowsPerPage, pageToReturn);
            } else {
                returnedGroups = doLDAPSearchMultipleReturns(context, getConfigurations().getBaseSearchDN(), search);
            }

            for (SearchResult searchResult : returnedGroups) {
                group = convertFromSearchResultToLDAPGroup(searchResult);

                if (searchResult != null && searchResult.getObject() instanceof Context) {
                    ((Context) searchResult.getObject()).close();
                }

                // Keyed by common name after mapping, so two groups with the same name collapse
                // into the last one read.
                groups.put(group.getCommonName(), group);
            }

        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get groups of user " + loginName + "!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not get groups of user " + loginName + "!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            try {
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }

        return new HashSet<LDAPGroup>(groups.values());
    }

    /**
     * @see ILDAPUtils#findUserByDistinguishedName(String)
     */
    @Override
    public LDAPUser findUserByDistinguishedName(String dn) throws LDAPOperationException {
        return getUserByDistinguishedName(dn);
    }

    /**
     * @see ILDAPUtils#findUserByLogin(String)
     */
    @Override
    public LDAPUser findUserByLogin(String loginName) throws LDAPOperationException {
        return findUserByLogin(loginName, true);
    }

    /**
     * Finds the user with the given login, optionally mapping its attributes into parameters.
     *
     * @param loginName
     * @param convertAttributes
     * @return
     */
    public LDAPUser findUserByLogin(String loginName, boolean convertAttributes) throws LDAPOperationException {

        // Uses a single-result search, so a login that matches more than one entry throws instead
        // of returning either one.
        SearchResult result = getByLogin(loginName);

        LDAPUser converted = convertFromSearchResultToLDAPUser(result, convertAttributes);

        // Closes the context held by the search result once its attributes have been copied.
        if (result != null && result.getObject() instanceof Context) {
            try {
                ((Context) result.getObject()).close();
            } catch (NamingException e) {
                e.printStackTrace();
            }
        }

        return converted;
    }

    /**
     * @see ILDAPUtils#findUsers(int, int)
     */
    @Override
    public Set<LDAPUser> findUsers(int rowsPerPage, int pageToReturn) throws LDAPOperationException {

        Set<LDAPUser> users = new HashSet<LDAPUser>();

        String search = "(" + getObjectClassName() + "=" + getUserClassName() + ")";

        LdapContext context = getLDAPContext();

        try {
            List<SearchResult> returnedUsers = doLDAPSearchMultipleReturnsPaging(context, getConfigurations().getBaseSearchDN(), search, rowsPerPage, pageToReturn);

            LDAPUser user;
            for (SearchResult searchResult : returnedUsers) {
                user = convertFromSearchResultToLDAPUser(searchResult);

                if (searchResult != null && searchResult.getObject() instanceof Context) {
                    ((Context) searchResult.getObject()).close();
                }

                users.add(user);
            }
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get all users!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not get all users!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            try { //Free up resources before leaving
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }

        return users;
    }

    /**
     * @see ILDAPUtils#findUsersByAnyAttribute(Map)
     */
    @Override
    public Set<LDAPUser> findUsersByAnyAttribute(Map<String, String> attributes) throws LDAPOperationException {
        // Any one attribute may match (OR of the terms), with no paging.
        return internalFindUsersByAttributes(attributes, false, null, null);
    }

    /**
     * @see ILDAPUtils#findUsersByAttribute(String, String)
     */
    @Override
    public Set<LDAPUser> findUsersByAttribute(String attribute, String value) throws LDAPOperationException {

        // Builds a one-entry map, so the filter is a single term inside an AND.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(attribute, value);

        return findUsersByAttributes(attributes);
    }

    /**
     * @see ILDAPUtils#findUsersByAttributes(Map)
     */
    @Override
    public Set<LDAPUser> findUsersByAttributes(Map<String, String> attributes) throws LDAPOperationException {
        return internalFindUsersByAttributes(attributes, true, null, null);
    }

    /**
     * Paged form of the all-attributes (AND) search. Paging applies only when both arguments are
     * non-null.
     */
    @Override
    public Set<LDAPUser> findUsersByAttributes(Map<String, String> attributes, Integer rowsPerPage, Integer pageToReturn) throws LDAPOperationException {
        return internalFindUsersByAttributes(attributes, true, rowsPerPage, pageToReturn);
    }

    /**
     * @see ILDAPUtils#findUsersByEmail(String)
     */
    @Override
    public Set<LDAPUser> findUsersByEmail(String value) throws LDAPOperationException {
        // Searches on the mail attribute, where '*' in the value still acts as a wildcard.
        return findUsersByAttribute(getMailAttributeName(), value);
    }

    /**
     * Resolves each member DN of the group to a user, keyed by common name. The first user with a
     * given name is kept.
     */
    @Override
    public Map<String, LDAPUser> findUsersInGroup(String groupCN) throws LDAPOperationException {

        Map<String, LDAPUser> usersFromGroup = new HashMap<String, LDAPUser>();

        Vector<String> members = getGroupMembers(groupCN);

        if (members.size() > 0) {
            LDAPUser groupUser = null;

            for (String memberDN : members) {
                try {
                    // Each member is read directly by DN. Members that are groups or other entries
                    // are converted as users too.
                    groupUser = findUserByDistinguishedName(memberDN);

                    if (!usersFromGroup.containsKey(groupUser.getCommonName())) {
                        usersFromGroup.put(groupUser.getCommonName(), groupUser);
                    }
                } catch (LDAPOperationException ldapOperationException) {
                    // A member whose entry no longer exists is skipped only when the cause is
                    // exactly NameNotFoundException, not a subclass of it. Every other failure
                    // aborts the whole call.
                    if (!ldapOperationException.getCause().getClass().equals(NameNotFoundException.class)) {
                        throw new LDAPOperationException("Could not find users in group " + groupCN + "!", ldapOperationException);
                    }
                }
            }
        }

        return usersFromGroup;
    }

    /**
     * Obtain the attributes that will be added to the group when it is about to be added to the LDAP directory service
     *
     * @param newGroup
     * @return
     */
    protected Attributes getAttributesForGroupAddition(LDAPGroup newGroup) throws LDAPOperationException {

        Attributes attrs = new BasicAttributes(true); // Case ignore

        // The object class gets a single value from the subclass. Name, description and parent are
        // written only when the model sets them.
        attrs.put(getObjectClassName(), getGroupClassName());
        if (newGroup.getName() != null) {
            attrs.put(getNameAttributeName(), newGroup.getName());
        }
        if (newGroup.getDescription() != null) {
            attrs.put(getDescriptionAttributeName(), newGroup.getDescription());
        }
        if (newGroup.getParentGroupDN() != null) {
            attrs.put(getGroupParentGroupAttributeName(), newGroup.getParentGroupDN());
        }

        return attrs;
    }

    /**
     * Obtain the attributes that will be added to the user when it is about to be added to the LDAP directory service
     *
     * @param newUser
     * @return
     */
    protected Attributes getAttributesForUserAddition(LDAPUser newUser) throws LDAPOperationException {

        Attributes attrs = new BasicAttributes(true); // Case ignore

        attrs.put(getObjectClassName(), getUserClassName());
        attrs.put(getUserLoginAttributeName(), newUser.getLoginName());
        attrs.put(getNameAttributeName(), newUser.getUserName());

        // A missing email is stored as a single space, so the mail attribute is always written
        // with a non-empty value.
        attrs.put(getMailAttributeName(), newUser.getEmail() == null ? " " : newUser.getEmail());
        attrs.put(getDisplayNameAttributeName(), newUser.getDisplayName());
        attrs.put(getGivenNameAttributeName(), newUser.getGivenName());

        // A parent DN is first checked by reading that entry directly, so a parent that does not
        // exist makes the addition fail before anything is created. Without a parent, the literal
        // N/A is stored.
        if (!NON_AVAILABLE.equals(newUser.getParentGroupDN()) && newUser.getParentGroupDN() != null) {
            attrs.put(getUserParentGroupAttributeName(), findGroupByDistinguishedName(newUser.getParentGroupDN()).getDistinguishedName());
        } else {
            attrs.put(getUserParentGroupAttributeName(), NON_AVAILABLE);
        }

        try {

            //Handle parameters in model
            if (newUser.getParameters().size() > 0) {

                StringBuilder attributeValue = new StringBuilder();

                // Mapped parameters go to their own LDAP attribute, and the rest are packed into
                // the bulk attribute, with '\', '=' and ';' escaped. The key is looked up as given
                // here, unlike the upper-cased lookup in buildAttributesString. For example, with
                // "PHONE" mapped to telephoneNumber, {PHONE:"1", color:"red"} writes
                // telephoneNumber=1 and the bulk value "color=red;".
                for (String attributeName : newUser.getParameters().keySet()) {
                    if (getConfigurations().getAttributesMapping().containsKey(attributeName)) {
                        attrs.put(getConfigurations().getAttributesMapping().get(attributeName), newUser.getParameter(attributeName));
                    } else {
                        attributeValue.append(escapeBulkParameter(attributeName) + "=" + escapeBulkParameter(newUser.getParameter(attributeName)) + ";");
                    }
                }

                // The bulk attribute is written only when at least one parameter has no mapping.
                if (attributeValue.length() > 0) {
                    attrs.put(getConfigurations().getBulkParametersAttributeName(), attributeValue.toString());
                }
            }

            return attrs;

        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * Obtain user bulk parameter values
     *
     * @param attributes
     *
     * @return
     */
    protected Map<String, String> getBulkParametersValues(Attributes attributes) throws NamingException, LDAPOperationException {

        try {
            Map<String, String> result = new HashMap<String, String>();

            if (getConfigurations().getBulkParametersAttributeName() != null && attributes.get(getConfigurations().getBulkParametersAttributeName()) != null) {
                // The bulk attribute holds "k1=v1;k2=v2;", with '\', '=' and ';' escaped by '\'.
                // Only its first value is read.
                Matcher bulkParameter = BULK_PARAMETER.matcher(attributes.get(getConfigurations().getBulkParametersAttributeName()).get().toString());
                while (bulkParameter.find()) {
                    // "flag" and "k=" are dropped, while "=v" is kept with an empty key.
                    result.put(unescapeBulkParameter(bulkParameter.group(1)), unescapeBulkParameter(bulkParameter.group(2)));
                }
            }

            // For example, "a=1;b\;c=2;" gives {a:"1", "b;c":"2"}, and a value with no "=" in it,
            // such as " ", gives an empty map.
            return result;

        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }

    }

    /**
     * Obtain the LDAP entity with the given distinguished name
     *
     * @param distinguishedName
     * @return
     */
    protected SearchResult getByDistinguishedName(String distinguishedName) throws LDAPOperationException {

        // Searches with a filter on an attribute named distinguishedName below the base DN,
        // instead of reading the entry directly. It returns null for no match and throws for more
        // than one.
        String search = "(distinguishedName=" + escapeFilterValue(distinguishedName) + ")";

        SearchResult result = doLDAPSearchSingleReturn(search);

        return result;
    }

    /**
     * Escapes '\', '=' and ';' with a '\', so that a bulk parameter key or value reads back whole
     *
     * @param value
     * @return
     */
    protected static String escapeBulkParameter(String value) {
        // Backslashes are doubled first so that the backslashes added for '=' and ';' are not
        // doubled again. For example, "a=b\c" becomes "a\=b\\c". String.valueOf turns null into
        // the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("=", "\\=").replace(";", "\\;");
    }

    /**
     * Reverts escapeBulkParameter
     *
     * @param value
     * @return
     */
    private static String unescapeBulkParameter(String value) {
        // Removes a backslash only in front of '\', '=' or ';'. For example, "a\=b\\c" returns to
        // "a=b\c", and any other backslash is kept.
        return value.replaceAll("\\\\([\\\\=;])", "$1");
    }

    /**
     * Escapes the characters with special meaning in an LDAP search filter value
     *
     * @param value
     * @return
     */
    private static String escapeFilterValue(String value) {
        return escapeFilterValue(value, false);
    }

    /**
     * Escapes the characters with special meaning in an LDAP search filter value, optionally keeping the '*' wildcard
     *
     * @param value
     * @param keepWildcards
     * @return
     */
    private static String escapeFilterValue(String value, boolean keepWildcards) {

        // Null returns null, and the string concatenation in the callers then puts the text "null"
        // into the filter.
        if (value == null) {
            return null;
        }

        // Each filter metacharacter becomes a backslash and its two-digit hex code. For example,
        // "a*(b)" becomes "a\2a\28b\29", or "a*\28b\29" when wildcards are kept.
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append(keepWildcards ? "*" : "\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }

        return escaped.toString();
    }

    /**
     * Check if the user exists and return his object instance
     *
     * @param loginName
     * @return
     */
    protected SearchResult getByLogin(String loginName) throws LDAPOperationException {

        // For example, login "bob" with user class "person" gives
        // "(&(objectClass=person)(cn=bob))". '*' is escaped here, so "b*" matches only a literal
        // "b*".
        String search = "(&(" + getUserIdentifierName() + ")(" + getUserLoginAttributeName() + "=" + escapeFilterValue(loginName) + "))";

        SearchResult result = doLDAPSearchSingleReturn(search);

        return result;
    }

    /**
     * @see ILDAPUtils#getChildGroupsByCN(String)
     */
    @Override
    public Set<LDAPGroup> getChildGroupsByCN(String commonName) throws LDAPOperationException {
        // Resolves the name, mapped if configured, to a DN and collects every descendant group
        // below it. An unknown name throws NullPointerException on the dereference.
        return getChildGroupsByDN(findGroupByCommonName(commonName).getDistinguishedName());
    }

    /**
     * @see ILDAPUtils#getChildGroupsByDN(String)
     */
    @Override
    public Set<LDAPGroup> getChildGroupsByDN(String distinguishedName) throws LDAPOperationException {

        LdapContext context = getLDAPContext();
        try {
            Set<LDAPGroup> childGroups = new HashSet<LDAPGroup>();

            // Direct children are the groups whose parent-group attribute equals this DN, compared
            // by the server.
            String search = "(" + getGroupParentGroupAttributeName() + "=" + escapeFilterValue(distinguishedName) + ")";

            List<SearchResult> groups = doLDAPSearchMultipleReturns(context, getConfigurations().getBaseSearchDN(), search);

            LDAPGroup group;
            for (SearchResult searchResult : groups) {
                group = convertFromSearchResultToLDAPGroup(searchResult);

                if (searchResult != null && searchResult.getObject() instanceof Context) {
                    ((LdapContext) searchResult.getObject()).close();
                }

                childGroups.add(group);
            }

            Set<LDAPGroup> grandSonsGroups = new HashSet<LDAPGroup>();
            for (LDAPGroup childGroup : childGroups) {

                // A group whose parent equals its own DN, compared ignoring case, is not searched
                // again, which keeps that self-reference from recursing forever. Each recursive
                // call opens and closes its own context.
                if (!childGroup.getDistinguishedName().equalsIgnoreCase(childGroup.getParentGroupDN())) {
                    grandSonsGroups.addAll(getChildGroupsByDN(childGroup.getDistinguishedName()));
                }
            }

            // The result is the union of the children and all their descendants, to any depth.
            childGroups.addAll(grandSonsGroups);

            return childGroups;

        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get child groups of " + distinguishedName + "!", namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not get child groups of " + distinguishedName + "!", e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            try {
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }
    }

    /**
     * Obtains the common name attribute name.
     *
     * @return
     */
    protected final String getCommonName() {
        // Final, so the common name attribute, and by default the login attribute, is always "cn".
        return "cn";
    }

    /**
     * @see ILDAPUtils#getConfigurations()
     */
    @Override
    public LDAPConfigurations getConfigurations() throws ConfigurationException {
        // Fetched again on every call, so resetConfigurations takes effect on the next operation.
        return LDAPConfigurations.getInstance();
    }

    protected String getDescriptionAttributeName() {
        return "description";
    }

    protected String getDisplayNameAttributeName() {
        return "displayName";
    }

    protected String getGivenNameAttributeName() {
        return "givenName";
    }

    /**
     * @see ILDAPUtils#getGroupAttribute(String, String)
     */
    @Override
    public Object getGroupAttribute(String attributeName, String commonName) throws LDAPOperationException {
        // Takes the attribute name first and the group name second, the reverse of most methods
        // here. Mapped attributes are found under their configured key.
        return getGroupAttributes(commonName).get(attributeName);
    }

    /**
     * Obtains the attribute name that holds the group members.
     *
     * @return
     */
    @Override
    public String getGroupAttributeName() {
        return "member";
    }

    /**
     * @see ILDAPUtils#getGroupAttributes(String)
     */
    @Override
    public Map<String, Object> getGroupAttributes(String commonName) throws LDAPOperationException {

        // The group name goes through mapping, and the first matching group is used. A missing
        // group gives an empty map.
        SearchResult searchResult = getGroupByCommonName(commonName);

        Map<String, Object> converted = convertFromSearchResultToMap(searchResult);

        if (searchResult != null && searchResult.getObject() instanceof Context) {
            try {
                ((Context) searchResult.getObject()).close();
            } catch (NamingException e) {
                e.printStackTrace();
            }
        }

        return converted;
    }

    /**
     * Obtains the common name that a configured group mapping puts in place of the given one, or
     * the given one when it has no mapping
     *
     * @param cn
     * @return
     */
    private String getMappedGroupCommonName(String cn) throws ConfigurationException {

        // Only a non-empty mapping applies. The mapping is applied once and not followed further,
        // so a mapping "A" to "B" and another "B" to "C" turn "A" into "B".
        if (getConfigurations().getGroupMappings().get(cn) != null && !"".equals(getConfigurations().getGroupMappings().get(cn))) {

            if (!groupMappingsFound.contains(cn)) {
                getLogger().info("Group Mapping found: Resolving " + cn + " to " + getConfigurations().getGroupMappings().get(cn));
                groupMappingsFound.add(cn);
            }

            cn = getConfigurations().getGroupMappings().get(cn);
        }

        return cn;
    }

    /**
     * This method obtains the group object instance once given a common name
     *
     * @param cn
     *            attribute unique id of the group
     * @return
     */
    protected SearchResult getGroupByCommonName(String cn) throws LDAPOperationException {

        try {
            cn = getMappedGroupCommonName(cn);

            // Restricts the match to the group object class, unlike getUserInGroup, which matches
            // on cn alone.
            String search = "(&(" + getObjectClassName() + "=" + getGroupClassName() + ")(" + getCommonName() + "=" + escapeFilterValue(cn) + "))";

            SearchResult result = doLDAPSearchFirstReturn(search);

            return result;
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * This method obtains the group object instance once given a distinguished name
     *
     * @param distinguishedName
     *            attribute unique id of the group
     * @return
     */
    protected LDAPGroup getGroupByDistinguishedName(String distinguishedName) throws LDAPOperationException {

        LdapContext ctx = getLDAPContext();
        try {
            // Reads the entry directly by DN, so the DN is not escaped, and a DN that does not
            // exist fails with NameNotFoundException wrapped in an LDAPOperationException.
            Attributes attrs = ctx.getAttributes(distinguishedName);
            return convertFromAttributesToLDAPGroup(attrs, distinguishedName);
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not LDAP context!!", namingException);
        } finally {
            // Free up resources before leaving.
            try {
                ctx.close();
            } catch (NamingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Obtains the group class name.
     *
     * @return
     */
    protected abstract String getGroupClassName();

    /**
     * Group identifier name. usually the class name but it may vary.
     *
     * @return
     */
    protected final String getGroupIdentifierName() {
        return getObjectClassName() + "=" + getGroupClassName();
    }

    /**
     * Return the full list of members of a group with given common name
     *
     * @param groupCN
     * @return
     */
    private Vector<String> getGroupMembers(String groupCN) throws LDAPOperationException {

        SearchResult group = null;
        Vector<String> members = new Vector<String>();

        try {
            group = getGroupByCommonName(groupCN);

            // A missing group, or a group with no member attribute, gives an empty list.
            if (group != null && group.getAttributes().get(getGroupAttributeName()) != null) {
                members = processMembers(group.getAttributes().get(getGroupAttributeName()));
            }
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not LDAP context!!", namingException);
        } finally {
            if (group != null && group.getObject() instanceof Context) {
                // Free up resources before leaving.
                try {
                    ((Context) group.getObject()).close();
                } catch (NamingException e) {
                    e.printStackTrace();
                }
            }
        }

        return members;
    }

    /**
     * Obtains the attribute name that holds the parent group of a group
     *
     * @return
     */
    public abstract String getGroupParentGroupAttributeName();

    /**
     * Inverse lookup in the attributes mapping
     *
     * @param attributeValue
     *            value used for retrieving key
     * @return key if exists
     */
    private String getKey(String attributeValue) throws LDAPOperationException {
        String key = null;
        try {
            // Scans the whole mapping and keeps the last key whose value matches ignoring case, or
            // returns null when none matches.
            Iterator<Entry<String, String>> iterator = getConfigurations().getAttributesMapping().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getValue().equalsIgnoreCase(attributeValue)) {
                    key = entry.getKey();
                }
            }
            return key;
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * Logs on to the LDAP Service using the unsecure connection
     */
    protected final LdapContext getLDAPContext() throws LDAPOperationException {
        try {
            // Every call binds a new context as the configured service account, and the caller
            // must close it.
            return login(getConfigurations().getUserDN(), getConfigurations().getPassword(), false);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * Obtains the mail attribute name.
     *
     * @return
     */
    @Override
    public String getMailAttributeName() {
        return "mail";
    }

    /**
     * Obtains the name attribute name. Usually "name" but can be different
     *
     * @return
     */
    @Override
    public String getNameAttributeName() {
        return "name";
    }

    /**
     * Obtains the value used to identify a non available attribute in LDAP entity.
     *
     * @return
     */
    @Override
    public String getNonAvailableValue() {
        return NON_AVAILABLE;
    }

    /**
     * Obtains the object class name.
     *
     * @return
     */
    protected final String getObjectClassName() {
        return "objectClass";
    }

    /**
     * The password attribute name
     *
     * @return
     */
    protected String getPasswordAttributeName() {
        return "userPassword";
    }

    /**
     * Logs on to the LDAP Service using the secure connection
     */
    protected final LdapContext getSecureLDAPContext() throws LDAPOperationException {
        try {
            // Same as getLDAPContext but over ldaps, which login would also choose for every
            // connection when a secure connection is forced in the configuration.
            return login(getConfigurations().getUserDN(), getConfigurations().getPassword(), true);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * Obtains the user surname attribute name.
     *
     * @return
     */
    protected String getSurnameAttributeName() {
        return "sn";
    }

    /**
     * @see ILDAPUtils#getUserAttribute(String, String)
     */
    @Override
    public Object getUserAttribute(String attributeName, String loginName) throws LDAPOperationException {
        // Reads one entry of getUserAttributes. Mapped attributes are found under their configured
        // key and bulk pairs under their own keys.
        return getUserAttributes(loginName).get(attributeName);
    }

    /**
     * @see ILDAPUtils#getUserAttributes(String)
     */
    @Override
    public Map<String, Object> getUserAttributes(String loginName) throws LDAPOperationException {

        // The user is found by login with a single-result search. Its attributes are converted to
        // a map, and its returned context is then closed.
        SearchResult searchResult = getByLogin(loginName);

        Map<String, Object> converted = convertFromSearchResultToMap(searchResult);

        if (searchResult != null && searchResult.getObject() instanceof Context) {
            try {
                ((Context) searchResult.getObject()).close();
            } catch (NamingException e) {
                e.printStackTrace();
            }
        }

        return converted;
    }

    /**
     * Obtain the user object instance from its distinguished name
     *
     * @param distinguishedName
     * @return
     */
    protected LDAPUser getUserByDistinguishedName(String distinguishedName) throws LDAPOperationException {

        try {
            LdapContext ctx = getLDAPContext();
            Attributes attrs;
            try {
                // The context is closed before conversion because the conversion itself needs no
                // connection.
                attrs = ctx.getAttributes(distinguishedName);
            } finally {
                ctx.close();
            }
            return convertFromAttributesToLDAPUser(attrs, distinguishedName);
        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get user with DN=" + distinguishedName + "!", namingException);
        }
    }

    /**
     * Obtains the user class name.
     *
     * @return
     */
    protected abstract String getUserClassName();

    /**
     * User identifier name. usually the class name but it may vary.
     *
     * @return
     */
    protected final String getUserIdentifierName() {
        return getObjectClassName() + "=" + getUserClassName();
    }

    /**
     * This method obtains the user object instance in the given group
     *
     * @param userLogin
     * @param groupCN
     * @return
     */
    protected SearchResult getUserInGroup(String userLogin, String groupCN) throws LDAPOperationException {

        LDAPUser user = findUserByLogin(userLogin);
        SearchResult result = null;

        if (user != null) {
            try {
                groupCN = getMappedGroupCommonName(groupCN);
            } catch (ConfigurationException e) {
                throw new LDAPOperationException("Could not read configuration!", e);
            }
            // Matches any entry with this cn that lists the user's DN as a member, with no object
            // class term. The result is that group entry, not the user, and it is null when the
            // user does not exist or is not a member.
            String search = "(&(" + getCommonName() + "=" + escapeFilterValue(groupCN) + ")(" + "member" + "=" + escapeFilterValue(user.getDistinguishedName()) + "))";
            result = doLDAPSearchFirstReturn(search);
        }

        return result;
    }

    /**
     * @see ILDAPUtils#getUserLoginAttributeName()
     */
    @Override
    public String getUserLoginAttributeName() throws LDAPOperationException {
        // Defaults to the common name, so logins are looked up by cn unless a subclass overrides
        // this.
        return getCommonName();
    }

    /**
     * Obtains the user parent group attribute name
     *
     * @return
     */
    @Override
    public String getUserParentGroupAttributeName() {
        // The users' parent group is held in an attribute named "manager" unless a subclass
        // overrides this.
        return "manager";
    }

    /**
     * @see ILDAPUtils#groupContainsAttribute(String, String)
     */
    @Override
    public boolean groupContainsAttribute(String attributeName, String commonName) throws LDAPOperationException {
        // Tests whether a key is present in the group's attribute map, where mapped attributes
        // appear under their configured keys.
        return getGroupAttributes(commonName).containsKey(attributeName);
    }

    /**
     * @see ILDAPUtils#groupExists(String)
     */
    @Override
    public boolean groupExists(String groupCN) throws LDAPOperationException {

        // Checks whether the group exists by looking it up by its mapped common name and testing
        // for null.
        LDAPGroup group = findGroupByCommonName(groupCN);

        if (group != null) {
            return true;
        }
        return false;
    }

    /**
     * Shared body of the attribute searches. allFields chooses AND or OR between the terms, and
     * paging applies only when both paging arguments are non-null.
     */
    private Set<LDAPUser> internalFindUsersByAttributes(Map<String, String> attributes, boolean allFields, Integer rowsPerPage, Integer pageToReturn) throws LDAPOperationException {

        Set<LDAPUser> users = new HashSet<LDAPUser>();

        StringBuffer query = new StringBuffer("(&(" + getObjectClassName() + "=" + getUserClassName() + ")");
        query.append(buildAttributesString(attributes, allFields));
        query.append(")");

        LdapContext context = getLDAPContext();
        try {
            List<SearchResult> returnedUsers = null;

            if (rowsPerPage != null && pageToReturn != null) {
                returnedUsers = doLDAPSearchMultipleReturnsPaging(context, getConfigurations().getBaseSearchDN(), query.toString(), rowsPerPage, pageToReturn);
            } else {
                returnedUsers = doLDAPSearchMultipleReturns(context, getConfigurations().getBaseSearchDN(), query.toString());
            }

            LDAPUser user;
            for (SearchResult searchResult : returnedUsers) {
                user = convertFromSearchResultToLDAPUser(searchResult);

                if (searchResult != null && searchResult.getObject() instanceof Context) {
                    ((Context) searchResult.getObject()).close();
                }

                users.add(user);
            }

        } catch (NamingException namingException) {
            throw new LDAPOperationException("Could not get users using query " + query.toString(), namingException);
        } catch (IOException e) {
            throw new LDAPOperationException("Could not get users using query " + query.toString(), e);
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        } finally {
            try {
                context.close();
            } catch (NamingException e) {
                throw new LDAPOperationException("Error closing context!", e);
            }
        }

        return users;
    }

    /**
     * @see ILDAPUtils#isIdentityValid(String, String)
     */
    @Override
    public boolean isIdentityValid(String loginName, String suppliedPassword) throws LDAPOperationException {

        LdapContext ctx = null;
        try {
            // Binds as the user with the supplied password. A successful bind means valid, and the
            // bind's own context is closed in the finally block. The user is read without
            // attribute conversion because only its DN is needed.
            ctx = login(findUserByLogin(loginName, false).getDistinguishedName(), suppliedPassword, false);
        } catch (LDAPOperationException e) {
            // A failure whose cause is an AuthenticationException returns false. Other failures
            // are rethrown, including a blank password, which login rejects with no cause, and a
            // login that matches more than one user.
            if (e.getCause() != null && e.getCause() instanceof AuthenticationException) {
                return false;
            }
            throw e;
        } catch (NullPointerException nullPointerException) {
            // Reached when findUserByLogin returns null, so an unknown login gives false instead
            // of an exception.
            return false;
        } finally {
            if (ctx != null)
                try {
                    ctx.close();
                } catch (NamingException e) {
                    throw new LDAPOperationException("Error closing context!", e);
                }
        }
        return true;
    }

    /**
     * @see ILDAPUtils#isReadOnly()
     */
    @Override
    public boolean isReadOnly() throws LDAPOperationException {
        try {
            // Read from configuration on every call, so changing it at run time takes effect on
            // the next write.
            return getConfigurations().getReadOnly();
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * @see ILDAPUtils#isUserInGroup(String, String)
     */
    @Override
    public boolean isUserInGroup(String groupCN, String userLogin) throws LDAPOperationException {

        SearchResult searchResult = getUserInGroup(userLogin, groupCN);

        // The converted object is only tested for null. It is the group entry from getUserInGroup,
        // converted with the user converter.
        LDAPUser user = convertFromSearchResultToLDAPUser(searchResult);

        if (searchResult != null && searchResult.getObject() instanceof Context) {
            try {
                ((Context) searchResult.getObject()).close();
            } catch (NamingException e) {
                e.printStackTrace();
            }
        }

        if (user != null) {
            return true;
        }

        return false;
    }

    /**
     * Do the login on the server running the LDAP service
     *
     * @param loginName
     *            LDAP user
     * @param password
     *            LDAP user password
     * @param secureConnection
     * @return the ldap context
     */
    private LdapContext login(String loginName, String password, boolean secureConnection) throws LDAPOperationException {

        // A blank login or password is rejected before any connection attempt, so an empty
        // password can never succeed as an anonymous bind here.
        if (StringUtils.isBlank(loginName) || StringUtils.isBlank(password)) {
            throw new LDAPOperationException("Must provide username and password to login");
        } else {

            // This sets a pool of up to 100 connections, no read timeout ("0"), a 60000 ms (60 s)
            // connect timeout, LDAP version 3, simple bind and ignored referrals.
            Hashtable<String, String> environmentProperties = new Hashtable<String, String>();
            // Enable connection pooling
            environmentProperties.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            environmentProperties.put("com.sun.jndi.ldap.connect.pool", "true");
            environmentProperties.put("com.sun.jndi.ldap.connect.pool.maxsize", "100");
            environmentProperties.put("com.sun.jndi.ldap.read.timeout", "0");
            environmentProperties.put("com.sun.jndi.ldap.connect.timeout", "60000");
            environmentProperties.put("java.naming.ldap.version", "3");
            environmentProperties.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
            environmentProperties.put(javax.naming.Context.REFERRAL, "ignore");
            environmentProperties.put(javax.naming.Context.SECURITY_PRINCIPAL, loginName);
            environmentProperties.put(javax.naming.Context.SECURITY_CREDENTIALS, password);

            try {

                // A forced secure connection from the configuration overrides the caller's choice.
                if (getConfigurations().getForceSecureConnection()) {
                    secureConnection = true;
                }

                // Only the service account's connections are pooled: a pooled connection is not
                // bound again, so a user's old password would keep passing isIdentityValid.
                if (!loginName.equals(getConfigurations().getUserDN())) {
                    environmentProperties.put("com.sun.jndi.ldap.connect.pool", "false");
                }

                // Secure connections use ldaps on the SSL port. Setting javax.net.ssl.trustStore
                // to the JRE's default cacerts changes that property for the whole JVM, not just
                // this connection.
                if (secureConnection) {
                    environmentProperties.put(javax.naming.Context.PROVIDER_URL, "ldaps://" + getConfigurations().getHostName() + ":" + getConfigurations().getSSLPort());
                    environmentProperties.put(javax.naming.Context.SECURITY_PROTOCOL, "ssl");
                    environmentProperties.put("java.naming.ldap.factory.socket", "javax.net.ssl.SSLSocketFactory");
                    String keystore = System.getProperty("java.home") + "/lib/security/cacerts";
                    System.setProperty("javax.net.ssl.trustStore", keystore);
                } else {
                    environmentProperties.put(javax.naming.Context.SECURITY_PROTOCOL, "plain");
                    environmentProperties.put(javax.naming.Context.PROVIDER_URL, "ldap://" + getConfigurations().getHostName() + ":" + getConfigurations().getPort());
                }

                // The bind happens inside this constructor. Bad credentials surface as a
                // NamingException, wrapped below with that exception as its cause, which
                // isIdentityValid inspects.
                LdapContext ctx = new InitialLdapContext(environmentProperties, null);

                return ctx;

            } catch (ConfigurationException e) {
                throw new LDAPOperationException("Could not read configuration!", e);
            } catch (NamingException e) {
                throw new LDAPOperationException("Could not access the LDAP server!", e);
            }
        }
    }

    /**
     * Perform the modifications requested. All other modification methods of this class will use this one.
     *
     * @param distinguishedName
     * @param mods
     * @param secure
     */
    protected final void modifyAttributes(String distinguishedName, ModificationItem[] mods, boolean secure) throws LDAPOperationException {

        // An empty array is a no-op and does not open a connection.
        if (mods.length > 0) {
            LdapContext context = null;
            try {
                if (secure) {
                    context = getSecureLDAPContext();
                } else {
                    context = getLDAPContext();
                }

                // All items go to the server in one modify request, so updateUser's batched
                // changes are applied together, against the one DN.
                context.modifyAttributes(distinguishedName, mods);
                context.close();
            } catch (NamingException namingException) {
                throw new LDAPOperationException("Could not modify attributes for LDAP entity with DN: " + distinguishedName + "!", namingException);
            } finally {
                // Free up resources before leaving
                if (context != null) {
                    try {
                        context.close();
                    } catch (NamingException e) {
                        throw new LDAPOperationException("Error closing context!", e);
                    }
                }
            }
        }
    }

    /**
     * Obtain group members list
     *
     * @param attribute
     * @return
     */
    private Vector<String> processMembers(Attribute attribute) throws NamingException {

        Vector<String> members = new Vector<String>();

        NamingEnumeration<?> nameEnum = attribute.getAll();

        try {
            while (nameEnum.hasMore()) {
                // Each member value is cast to String, and blank values are dropped.
                String nameEnumValue = (String) nameEnum.next();
                if (StringUtils.isNotBlank(nameEnumValue)) {
                    members.add(nameEnumValue);
                }
            }
        } finally {
            nameEnum.close();
        }

        return members;
    }

    /**
     * Remove operation at LDAP level of a given attribute
     *
     * @param distinguishedName
     * @param attributeName
     *            of the java object to alter
     */
    private final void removeAttribute(String distinguishedName, String attributeName) throws LDAPOperationException {

        ModificationItem[] mods = new ModificationItem[1];
        // An attribute with no value removes all of its values.
        mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attributeName));
        modifyAttributes(distinguishedName, mods, false);
    }

    /**
     * Remove operation at LDAP level of a given attribute with specific value
     *
     * @param distinguishedName
     * @param attributeName
     *            of the java object to alter
     * @param value
     *            of the java object to alter
     */
    private final void removeAttributeWithValue(String distinguishedName, String attributeName, String value) throws LDAPOperationException {

        ModificationItem[] mods = new ModificationItem[1];
        // Removes only this one value, such as one member DN, and leaves the attribute's other
        // values.
        mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attributeName, value));

        try {
            modifyAttributes(distinguishedName, mods, false);
        } catch (LDAPOperationException ldapOperationException) {
            // When the server rejects the removal as a schema violation, the attribute is replaced
            // with an empty string instead. Any other cause is wrapped and rethrown. Only the
            // exact SchemaViolationException class is matched.
            if (ldapOperationException.getCause().getClass().equals(SchemaViolationException.class)) {
                mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attributeName, ""));
                modifyAttributes(distinguishedName, mods, false);
            } else {
                throw new LDAPOperationException("Could not remove attribute " + attributeName + " from entity with DN=" + distinguishedName + "!", ldapOperationException);
            }
        }
    }

    /**
     * @see ILDAPUtils#removeGroup(String)
     */
    @Override
    public void removeGroup(String groupCN) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // A group that cannot be found is ignored without an error.
        LDAPGroup groupToRemove = findGroupByCommonName(groupCN);

        if (groupToRemove != null) {
            destroySubcontext(groupToRemove.getDistinguishedName());
        }
    }

    /**
     * @see ILDAPUtils#removeGroupAttribute(String, String)
     */
    @Override
    public void removeGroupAttribute(String commonName, String attributeName) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // The attribute name is used as given, with no mapping, and all of its values are removed.
        removeAttribute(findGroupByCommonName(commonName).getDistinguishedName(), attributeName);
    }

    /**
     * @see ILDAPUtils#removeUser(String)
     */
    @Override
    public void removeUser(String loginName) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // An unknown login is ignored without an error.
        LDAPUser userToRemove = findUserByLogin(loginName);

        if (userToRemove != null) {
            destroySubcontext(userToRemove.getDistinguishedName());
        }
    }

    /**
     * @see ILDAPUtils#removeUserAttribute(String, String)
     */
    @Override
    public void removeUserAttribute(String loginName, String attributeName) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // The user is loaded with parameters converted, so attributeName must be the configured
        // key for mapped attributes or the pair key for bulk entries.
        LDAPUser user = findUserByLogin(loginName);

        if (user != null) {
            user.removeParameter(attributeName);
            // The change reaches LDAP only through updateUser, which compares this edited model
            // with the stored entry and writes the differences.
            updateUser(user, user.getLoginName());
        }
    }

    /**
     * @see ILDAPUtils#removeUserFromGroup(String, String)
     */
    @Override
    public void removeUserFromGroup(String groupCN, String userLogin) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // Both lookups run first. Removal happens only when both exist, and otherwise the call
        // does nothing.
        LDAPGroup group = findGroupByCommonName(groupCN);
        LDAPUser user = findUserByLogin(userLogin);

        if (group != null && user != null) {
            // Removes only this user's DN from the member values, through the schema-violation
            // fallback in removeAttributeWithValue.
            removeAttributeWithValue(group.getDistinguishedName(), "member", user.getDistinguishedName());
        }
    }

    /**
     * Perform the common replace operation at LDAP level
     *
     * @param distinguishedName
     * @param attributeName
     *            of the java object to alter
     * @param value
     *            of the java object to alter
     */
    private final void replaceAttribute(String distinguishedName, String attributeName, String value) throws LDAPOperationException {

        ModificationItem[] mods = new ModificationItem[1];
        // REPLACE_ATTRIBUTE leaves exactly this single value, whatever values were there before.
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attributeName, value.toString()));
        modifyAttributes(distinguishedName, mods, false);
    }

    /**
     * @see ILDAPUtils#resetConfigurations()
     */
    @Override
    public void resetConfigurations() {
        // Drops the configuration singleton, so the next getConfigurations call loads it again.
        LDAPConfigurations.resetInstance();
    }

    /**
     * @see ILDAPUtils#setGroupAttribute(String, String, Object)
     */
    @Override
    public void setGroupAttribute(String commonName, String attributeName, Object value) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        LDAPGroup group = findGroupByCommonName(commonName);

        if (group == null) {
            throw new LDAPOperationException("The group with the common name \"" + commonName + "\" doesn't exists!");
        }

        // Members are added so that existing members are kept, while every other attribute is
        // replaced. Only the add path maps the name through the attributes mapping.
        if ("member".equals(attributeName)) {
            addAttribute(group.getDistinguishedName(), attributeName, value.toString());
        } else {
            replaceAttribute(group.getDistinguishedName(), attributeName, value.toString());
        }
    }

    /**
     * @see ILDAPUtils#setUserAttribute(String, String, Object)
     */
    @Override
    public void setUserAttribute(String loginName, String attributeName, Object value) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        LDAPUser user = findUserByLogin(loginName);

        if (user != null) {

            // The write is skipped when the parameter already holds an equal value. value.equals
            // compares the caller's object with the stored String, so an Integer 5 never equals
            // "5" and always causes a write.
            if (!user.getParameters().containsKey(attributeName) || !value.equals(user.getParameters().get(attributeName))) {

                getLogger().debug("setUserAttribute - user parameters:" + user.getParameters());
                getLogger().debug("setUserAttribute - '" + loginName + "': attributeName: '" + attributeName + "' newValue: '" + value + "' currentValue :'" + user.getParameters().get(attributeName) + "'");

                // The value is stored as its toString form, and updateUser decides whether it
                // becomes its own attribute or part of the bulk attribute.
                user.setParameter(attributeName, value.toString());
                updateUser(user, user.getLoginName());
            }
        } else {
            throw new LDAPOperationException("Could not store parameter on user attribute for user with login " + loginName + "! User was not found on LDAP server...\nCheck user was created before and exists on server.");
        }
    }

    /**
     * @see ILDAPUtils#updateGroup(LDAPGroup, String)
     */
    @Override
    public void updateGroup(LDAPGroup groupToUpdate, String groupCN) throws LDAPOperationException, ConfigurationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // The group is found by its mapped common name, so changes apply to the mapped entry.
        LDAPGroup existingGroup = findGroupByCommonName(groupCN);

        ArrayList<ModificationItem> itens = new ArrayList<ModificationItem>();

        // Only non-null fields that differ from the stored group are written, as REPLACE items
        // sent in one modify request.
        if (groupToUpdate.getDescription() != null && !groupToUpdate.getDescription().equals(existingGroup.getDescription())) {
            itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getDescriptionAttributeName(), groupToUpdate.getDescription())));
        }

        if (groupToUpdate.getParentGroupDN() != null && !groupToUpdate.getParentGroupDN().equals(existingGroup.getParentGroupDN())) {
            itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getGroupParentGroupAttributeName(), groupToUpdate.getParentGroupDN())));
        }

        if (itens.size() > 0) {
            ModificationItem[] mods = new ModificationItem[itens.size()];
            for (int i = 0; i < itens.size(); i++) {
                mods[i] = itens.get(i);
            }
            modifyAttributes(existingGroup.getDistinguishedName(), mods, false);
        }

        if (getConfigurations().getAllowDistinguishedNameModifications() && (groupToUpdate.getParentGroupDN() != null && !groupToUpdate.getParentGroupDN().equals(existingGroup.getParentGroupDN())) || (groupToUpdate.getCommonName() != null &&
                !groupToUpdate.getCommonName().equals(existingGroup.getCommonName()))) {

            // Missing parts of the new DN come from the existing group. Its parent DN is read back
            // directly, which also fails if that parent no longer exists.
            String commonName = groupToUpdate.getCommonName();
            String parentGroup = groupToUpdate.getParentGroupDN();

            if (commonName == null) {
                commonName = existingGroup.getCommonName();
            }

            if (parentGroup == null) {
                parentGroup = getGroupByDistinguishedName(existingGroup.getParentGroupDN()).getDistinguishedName();
            }

            String newDN = calculateDistinguishedName(commonName, parentGroup);
            try {
                // The rename runs only when the computed DN differs from the current one.
                if (!existingGroup.getDistinguishedName().equals(newDN)) {
                    LdapContext ctx = getLDAPContext();
                    try {
                        ctx.rename(existingGroup.getDistinguishedName(), newDN);
                    } finally {
                        ctx.close();
                    }
                }
            } catch (LDAPOperationException ldapOperationException) {
                throw ldapOperationException;
            } catch (NamingException namingException) {
                throw new LDAPOperationException("Could not update group's parent group...", namingException);
            }
        }
    }

    /**
     * @see ILDAPUtils#updateUser(LDAPUser, String)
     */
    @Override
    public void updateUser(LDAPUser userToUpdate, String userLogin) throws LDAPOperationException {

        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // The existing user is read without conversion, so its parameters use raw LDAP names, and
        // the bulk value is one unparsed string under the bulk attribute's name.
        LDAPUser existingUser = findUserByLogin(userLogin, false);

        if (existingUser != null) {

            try {

                ArrayList<ModificationItem> items = new ArrayList<ModificationItem>();

                // The display name is compared ignoring case, while the other fields below are
                // compared exactly.
                if (userToUpdate.getDisplayName() != null && !userToUpdate.getDisplayName().equalsIgnoreCase(existingUser.getDisplayName())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getDisplayNameAttributeName(), userToUpdate.getDisplayName())));
                }

                if (userToUpdate.getEmail() != null && !userToUpdate.getEmail().equals(existingUser.getEmail())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getMailAttributeName(), userToUpdate.getEmail())));
                }

                if (userToUpdate.getGivenName() != null && !userToUpdate.getGivenName().equals(existingUser.getGivenName())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getGivenNameAttributeName(), userToUpdate.getGivenName())));
                }

                if (userToUpdate.getPassword() != null) {
                    // The password changes at once through the subclass, separately from the
                    // batched modify, so it stays changed even if the later modify fails.
                    changePassword(userLogin, userToUpdate.getPassword());
                }

                if (userToUpdate.getLoginName() != null && !userToUpdate.getLoginName().equals(existingUser.getLoginName())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getUserLoginAttributeName(), userToUpdate.getLoginName())));
                }

                if (userToUpdate.getParentGroupDN() != null && !userToUpdate.getParentGroupDN().equals(existingUser.getParentGroupDN())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getUserParentGroupAttributeName(), userToUpdate.getParentGroupDN())));
                }

                //Update bulk parameters
                String attributeName;
                String mappedAttrName;
                Map<String, String> bulkParameters = new HashMap<String, String>();
                for (Iterator<String> parametersIt = userToUpdate.getParameters().keySet().iterator(); parametersIt.hasNext();) {
                    attributeName = parametersIt.next();

                    // A mapped key is compared, ignoring case, with the stored attribute under its
                    // LDAP name. An unmapped key that is already a real attribute is replaced
                    // unless its upper-case name is in the unchangeable set. Anything else goes
                    // into the bulk map. For example, {PHONE:"2", color:"red"} with PHONE mapped
                    // to a telephoneNumber holding "1" replaces telephoneNumber and puts color
                    // into the bulk map.
                    if (getConfigurations().getAttributesMapping().containsKey(attributeName)) {
                        mappedAttrName = getConfigurations().getAttributesMapping().get(attributeName);
                        if (!userToUpdate.getParameter(attributeName).equalsIgnoreCase(existingUser.getParameter(mappedAttrName))) {
                            items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(mappedAttrName, userToUpdate.getParameter(attributeName))));
                        }
                    } else {
                        if (existingUser.getParameter(attributeName) != null) {
                            if (!getUnchangeableLDAPAttributes().contains(attributeName.toUpperCase()) && !userToUpdate.getParameter(attributeName).equalsIgnoreCase(existingUser.getParameter(attributeName))) {
                                items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attributeName, userToUpdate.getParameter(attributeName))));
                            }
                        } else {
                            bulkParameters.put(attributeName, userToUpdate.getParameter(attributeName));
                        }
                    }
                }

                // A mapped parameter marked for removal drops the whole LDAP attribute. An
                // unmapped one is taken out of the bulk map.
                for (String parameterName : userToUpdate.getParametersToRemove()) {
                    if (getConfigurations().getAttributesMapping().containsKey(parameterName)) {
                        items.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(getConfigurations().getAttributesMapping().get(parameterName))));
                    } else {
                        bulkParameters.remove(parameterName);
                    }
                }

                // The bulk value is rebuilt only from this update's unmapped parameters, so the
                // write below replaces the stored bulk value as a whole.
                StringBuilder bulkParameterAttributeValue = new StringBuilder();
                for (Entry<String, String> entry : bulkParameters.entrySet()) {
                    bulkParameterAttributeValue.append(escapeBulkParameter(entry.getKey()) + "=" + escapeBulkParameter(entry.getValue()) + ";");
                }

                //bulk param
                String existingBulkParamValue = existingUser.getParameter(getConfigurations().getBulkParametersAttributeName());
                // The bulk value is rebuilt from a HashMap whose iteration order is not fixed, so
                // old and new values are compared as the pairs they hold. For example,
                // "a=1;b=2;" and "b=2;a=1;" hold the same pairs and produce no modification.
                if (!bulkParameters.equals(getBulkParametersValues(new BasicAttributes(getConfigurations().getBulkParametersAttributeName(), StringUtils.nvl(existingBulkParamValue, ""))))) {

                    if (bulkParameterAttributeValue.length() == 0) {
                        // An empty result is written as a single space so the REPLACE item carries
                        // a value. Reading " " back yields no pairs, so the next comparison sees
                        // an empty map and does not write again.
                        bulkParameterAttributeValue.append(" ");
                    }

                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getConfigurations().getBulkParametersAttributeName(), bulkParameterAttributeValue.toString())));
                }

                if (items.size() > 0) {
                    ModificationItem[] mods = new ModificationItem[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        mods[i] = items.get(i);
                    }
                    // The modification uses the old DN, because any rename below happens only
                    // after these changes are written.
                    modifyAttributes(existingUser.getDistinguishedName(), mods, false);
                }

                // Moving the user needs the configuration to allow DN changes and a parent that
                // differs from the stored one. The new DN is built from the new login, or the
                // existing login when none is given, and the new parent.
                if (getConfigurations().getAllowDistinguishedNameModifications() && userToUpdate.getParentGroupDN() != null && !userToUpdate.getParentGroupDN().equals(existingUser.getParentGroupDN())) {
                    String loginName = userToUpdate.getLoginName();
                    if (loginName == null) {
                        loginName = existingUser.getLoginName();
                    }

                    String newDN = calculateDistinguishedName(loginName, userToUpdate.getParentGroupDN());
                    try {
                        if (!existingUser.getDistinguishedName().equals(newDN)) {
                            LdapContext ctx = getLDAPContext();
                            try {
                                ctx.rename(existingUser.getDistinguishedName(), newDN);
                            } finally {
                                ctx.close();
                            }
                        }
                    } catch (LDAPOperationException ldapOperationException) {
                        throw ldapOperationException;
                    } catch (NamingException namingException) {
                        throw new LDAPOperationException("Could not update user's main group...", namingException);
                    }
                }

            } catch (ConfigurationException e) {
                throw new LDAPOperationException("Could not read configuration!", e);
            } catch (NamingException namingException) {
                // Within this block, a NamingException can come from parsing the stored bulk value
                // for the comparison above.
                throw new LDAPOperationException("Could not read user's bulk parameters!", namingException);
            }
        }
    }

    /**
     * @see ILDAPUtils#userContainsAttribute(String, String)
     */
    @Override
    public boolean userContainsAttribute(String id, String loginName) throws LDAPOperationException {
        // Keys are those of getUserAttributes, so a mapped attribute is found under its configured
        // key and each bulk pair under its own key.
        return getUserAttributes(loginName).containsKey(id);
    }

    /**
     * @see ILDAPUtils#userExists(String)
     */
    @Override
    public boolean userExists(String loginName) throws LDAPOperationException {

        // Looks the user up by login and tests for null, so a login that matches more than one
        // entry throws instead of returning a result.
        LDAPUser user = findUserByLogin(loginName);

        if (user != null) {
            return true;
        }

        return false;
    }
}
