/*
 * Carries one directory user: fixed fields such as display name, e-mail, login and enabled flag,
 * plus a map of free-form parameters. removeParameter both drops a name from that map and appends
 * it to parametersToRemove. The bean thus records deletions as well as current values for whoever
 * writes it back. toString appends the user fields and every parameter to the LDAPEntity dump.
 */
package pt.bratevex.utils.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public class LDAPUser extends LDAPEntity {

    public static final String  DISPLAY_NAME = "displayName";

    public static final String  GIVEN_NAME   = "givenName";

    private final CaseInsensitiveHashMap<String> parameters     = new CaseInsensitiveHashMap<String>();

    /**
     * Names queued by removeParameter; because it is an ArrayList, removing the same name twice
     * lists it twice.
     */
    private final List<String>  parametersToRemove  = new ArrayList<String>();

    private String              displayName;

    private String              eMail;

    private boolean             enabled;

    private String              givenName;

    private String              loginName;

    private String              password;

    private String              userName;

    public String getDisplayName() {

        return displayName;
    }

    public void setDisplayName(String displayName) {

        this.displayName = displayName;
    }

    public String getEmail() {

        return eMail;
    }

    public void setEmail(String eMail) {

        this.eMail = eMail;
    }

    public boolean getEnabled() {

        return enabled;
    }

    public void setEnabled(boolean enabled) {

        this.enabled = enabled;
    }

    public String getGivenName() {

        return givenName;
    }

    public void setGivenName(String givenName) {

        this.givenName = givenName;
    }

    public String getLoginName() {

        return loginName;
    }

    public void setLoginName(String loginName) {

        this.loginName = loginName;
    }

    public String getParameter(String attributeName) {

        return parameters.get(attributeName);
    }

    /**
     * Returns the live map, so a caller's puts and removes change this bean directly and bypass
     * parametersToRemove.
     */
    public Map<String, String> getParameters() {

        return parameters;
    }

    /**
     * Also the live list; nothing in this class ever clears it.
     */
    public List<String> getParametersToRemove() {

        return parametersToRemove;
    }

    public String getPassword() {

        return password;
    }

    public void setPassword(String password) {

        this.password = password;
    }

    public String getUserName() {

        return userName;
    }

    public void setUserName(String userName) {

        this.userName = userName;
    }

    /**
     * setParameter does not take a name back off this list, so removing "phone" and then setting
     * it again leaves "phone" both in parameters and in parametersToRemove.
     */
    public void removeParameter(String attributeName) {
        parameters.remove(attributeName);
        parametersToRemove.add(attributeName);
    }

    public void setParameter(String attributeName, String value) {

        parameters.put(attributeName, value);
    }

    /**
     * Prints information about the user, this is used for debugging purposes
     */
    public String toString() {

        // Two spaces come before N/A, so a null display name prints "displayName=  N/A".
        final String N_A = "  N/A";

        final String NEW_LINE = "\n";

        final String EQUALS = "=";

        // These locals shadow the static DISPLAY_NAME and GIVEN_NAME within this method and also
        // include the equals sign.
        final String DISPLAY_NAME = "displayName" + EQUALS;

        final String GIVEN_NAME = "givenName" + EQUALS;

        final String LOGIN_NAME = "loginName" + EQUALS;

        final String NAME = "name" + EQUALS;

        final String USER_NAME = "userName" + EQUALS;

        final String PARENT_GROUP_DN = "parentGroupDN" + EQUALS;

        StringBuffer ldapUser = new StringBuffer();

        if (displayName == null) {

            ldapUser.append(DISPLAY_NAME + N_A + NEW_LINE);
        } else {

            ldapUser.append(DISPLAY_NAME + displayName + NEW_LINE);
        }

        if (givenName == null) {

            ldapUser.append(GIVEN_NAME + N_A + NEW_LINE);
        } else {

            ldapUser.append(GIVEN_NAME + givenName + NEW_LINE);
        }

        if (loginName == null) {

            ldapUser.append(LOGIN_NAME + N_A + NEW_LINE);
        } else {

            ldapUser.append(LOGIN_NAME + loginName + NEW_LINE);
        }

        if (this.getName() == null) {

            ldapUser.append(NAME + N_A + NEW_LINE);
        } else {

            ldapUser.append(NAME + this.getName() + NEW_LINE);
        }

        if (userName == null) {

            ldapUser.append(USER_NAME + N_A + NEW_LINE);
        } else {

            ldapUser.append(USER_NAME + userName + NEW_LINE);
        }

        if (this.getParentGroupDN() == null) {

            ldapUser.append(PARENT_GROUP_DN + N_A + NEW_LINE);
        } else {

            ldapUser.append(PARENT_GROUP_DN + this.getParentGroupDN() + NEW_LINE);
        }

        if (parameters.size() > 0) {

            // Order follows the map's key set; each entry prints as name=value.
            for (String attributeName : parameters.keySet()) {

                ldapUser.append(attributeName + EQUALS + parameters.get(attributeName) + NEW_LINE);
            }
        }

        // The LDAPEntity part comes first, so name and parentGroupDN appear in both halves of the
        // output; e-mail, enabled and password are not printed.
        return super.toString() + ldapUser.toString();

    }
}
