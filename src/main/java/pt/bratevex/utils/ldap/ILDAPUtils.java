/*
 * Declares the contract for working with an LDAP directory. It covers creating, reading, updating
 * and removing users and groups, reading and writing their single attributes, and managing
 * membership. It also covers counting, paged lookups, checking a login and password, and exposing
 * the settings and attribute names in use. Users are addressed by a login string and groups by a
 * group name, except for the lookups that take a common or distinguished name. Results come back
 * as LDAPUser and LDAPGroup beans. Failures surface as LDAPOperationException, with
 * NamingException and ConfigurationException declared only on some methods.
 */
package pt.bratevex.utils.ldap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import pt.bratevex.log.ILogWrapper;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public interface ILDAPUtils {

    void addGroup(LDAPGroup group) throws LDAPOperationException;

    void addGroupAttribute(String groupName, String attributeName, Object value) throws LDAPOperationException;

    void addUser(LDAPUser user) throws LDAPOperationException;

    void addUserAttribute(String login, String attributeName, Object value) throws LDAPOperationException;

    void addUserToGroup(String login, String groupName) throws LDAPOperationException;

    void changePassword(String login, String password) throws LDAPOperationException;

    /**
     * Only the no-argument and boolean forms of countAllGroups, countAllGroupsOfUser and the
     * no-argument countAllUsers also declare NamingException; the filter and parameter counts
     * declare only LDAPOperationException.
     */
    int countAllGroups() throws NamingException, LDAPOperationException;

    int countAllGroups(boolean recursive) throws NamingException, LDAPOperationException;

    int countAllGroupsOfUser(String login) throws NamingException, LDAPOperationException;

    int countAllUsers() throws NamingException, LDAPOperationException;

    int countAllUsers(String filter) throws LDAPOperationException;

    int countUsers(Map<String, String> parameters) throws LDAPOperationException;

    /**
     * Neither LDAPEntity nor its subclasses override equals or hashCode, so these sets tell
     * entries apart by identity, and two beans for the same directory entry both stay in a set.
     */
    Set<LDAPGroup> findAllGroups() throws LDAPOperationException;

    Set<LDAPUser> findAllUsers() throws LDAPOperationException;

    LDAPGroup findGroupByCommonName(String commonName) throws LDAPOperationException;

    LDAPGroup findGroupByDistinguishedName(String distinguishedName) throws LDAPOperationException;

    /**
     * Paged by offset and cap as primitive ints, whereas findGroupsOfUserPagination and the paged
     * findUsersByAttributes take boxed Integer page and pageSize, which a caller can pass as null.
     */
    Set<LDAPGroup> findGroups(int firstResult, int maxResults) throws LDAPOperationException;

    Set<LDAPGroup> findGroupsOfUser(String login) throws LDAPOperationException;

    Set<LDAPGroup> findGroupsOfUserPagination(String login, Integer page, Integer pageSize) throws LDAPOperationException;

    LDAPUser findUserByDistinguishedName(String distinguishedName) throws LDAPOperationException;

    LDAPUser findUserByLogin(String login) throws LDAPOperationException;

    Set<LDAPUser> findUsers(int firstResult, int maxResults) throws LDAPOperationException;

    Set<LDAPUser> findUsersByAnyAttribute(Map<String, String> parameters) throws LDAPOperationException;

    Set<LDAPUser> findUsersByAttribute(String attributeName, String value) throws LDAPOperationException;

    Set<LDAPUser> findUsersByAttributes(Map<String, String> parameters) throws LDAPOperationException;

    Set<LDAPUser> findUsersByAttributes(Map<String, String> parameters, Integer page, Integer pageSize) throws LDAPOperationException;

    Set<LDAPUser> findUsersByEmail(String email) throws LDAPOperationException;

    /**
     * The only user lookup that returns a map rather than a set; this signature does not say what
     * its String keys hold.
     */
    Map<String, LDAPUser> findUsersInGroup(String groupName) throws LDAPOperationException;

    Set<LDAPGroup> getChildGroupsByCN(String commonName) throws LDAPOperationException;

    Set<LDAPGroup> getChildGroupsByDN(String distinguishedName) throws LDAPOperationException;

    LDAPConfigurations getConfigurations() throws ConfigurationException;

    Object getGroupAttribute(String groupName, String attributeName) throws LDAPOperationException;

    String getGroupAttributeName();

    Map<String, Object> getGroupAttributes(String groupName) throws LDAPOperationException;

    String getMailAttributeName();

    String getNameAttributeName();

    String getNonAvailableValue();

    List<String> getUnchangeableLDAPAttributes();

    Object getUserAttribute(String login, String attributeName) throws LDAPOperationException;

    Map<String, Object> getUserAttributes(String login) throws LDAPOperationException;

    /**
     * Unlike the other attribute-name getters, this one declares LDAPOperationException.
     */
    String getUserLoginAttributeName() throws LDAPOperationException;

    String getUserParentGroupAttributeName();

    boolean groupContainsAttribute(String groupName, String attributeName) throws LDAPOperationException;

    boolean groupExists(String groupName) throws LDAPOperationException;

    boolean isIdentityValid(String login, String password) throws LDAPOperationException;

    boolean isReadOnly() throws LDAPOperationException;

    boolean isUserInGroup(String login, String groupName) throws LDAPOperationException;

    void removeGroup(String groupName) throws LDAPOperationException;

    void removeGroupAttribute(String groupName, String attributeName) throws LDAPOperationException;

    void removeUser(String login) throws LDAPOperationException;

    void removeUserAttribute(String login, String attributeName) throws LDAPOperationException;

    void removeUserFromGroup(String login, String groupName) throws LDAPOperationException;

    void resetConfigurations();

    void setGroupAttribute(String groupName, String attributeName, Object value) throws LDAPOperationException;

    void setLogger(ILogWrapper logger);

    void setUserAttribute(String login, String attributeName, Object value) throws LDAPOperationException;

    /**
     * The only write that also declares ConfigurationException; the login is passed alongside the
     * group bean.
     */
    void updateGroup(LDAPGroup group, String login) throws LDAPOperationException, ConfigurationException;

    /**
     * The LDAPUser passed in carries both its parameters map and the parametersToRemove list that
     * its removeParameter fills.
     */
    void updateUser(LDAPUser user, String login) throws LDAPOperationException;

    boolean userContainsAttribute(String login, String attributeName) throws LDAPOperationException;

    boolean userExists(String login) throws LDAPOperationException;
}
