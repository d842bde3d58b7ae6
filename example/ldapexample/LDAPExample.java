/*
 * Runs one pass through the library's main jobs against a DirectoryServerStandIn started on the
 * ports the settings hold. It creates a group and two users, puts both in the group, checks and
 * changes a password, lists members and groups, searches by name and removes a user. Each step
 * prints what it reads back from the directory, not the object it sent. The configurations.dir
 * property has to be set before the settings are first read, and the server is stopped in finally
 * so it ends even when a call throws.
 */
package ldapexample;

import ldapserver.DirectoryServerStandIn;
import pt.bratevex.utils.ldap.ILDAPUtils;
import pt.bratevex.utils.ldap.LDAPConfigurations;
import pt.bratevex.utils.ldap.LDAPGroup;
import pt.bratevex.utils.ldap.LDAPUser;
import pt.bratevex.utils.ldap.impl.ad.LDAPUtilsActiveDirectoryImpl;
import pt.bratevex.utils.ldap.impl.openldap.LDAPUtilsOpenLDAPImpl;

/**
 * Uses the library as its users do, against the directory server stand-in of the flavor named on
 * the command line (openldap or ad), with the settings in example/config.
 */
public class LDAPExample {

    public static void main(String[] args) throws Exception {

        // With no argument the OpenLDAP flavor is used.
        String flavor = args.length > 0 ? args[0] : "openldap";
        // ConfigurationsProvider reads this property each time it builds a file path, so it must
        // be set before LDAPConfigurations.getInstance() reads the settings.
        System.setProperty("configurations.dir", "example/config");
        LDAPConfigurations settings = LDAPConfigurations.getInstance();

        // The ports are kept as strings in the settings, so they are parsed here; a value that is
        // not a number throws NumberFormatException before any server starts.
        DirectoryServerStandIn server = DirectoryServerStandIn.start(flavor, Integer.parseInt(settings.getPort()),
                Integer.parseInt(settings.getSSLPort()));
        try {
            // Only the exact string "ad" selects the Active Directory implementation; any other
            // flavor gets the OpenLDAP one.
            ILDAPUtils ldap = "ad".equals(flavor) ? new LDAPUtilsActiveDirectoryImpl() : new LDAPUtilsOpenLDAPImpl();

            LDAPGroup group = new LDAPGroup();
            group.setCommonName("Staff");
            group.setDescription("Everybody who works here");
            ldap.addGroup(group);
            System.out.println("Added group: " + ldap.findGroupByCommonName("Staff").getDistinguishedName());

            addUser(ldap, "jdoe", "John", "Doe", "secret1");
            addUser(ldap, "msmith", "Mary", "Smith", "secret2");
            ldap.addUserToGroup("Staff", "jdoe");
            ldap.addUserToGroup("Staff", "msmith");

            System.out.println("jdoe with the right password: " + ldap.isIdentityValid("jdoe", "secret1"));
            System.out.println("jdoe with a wrong password: " + ldap.isIdentityValid("jdoe", "wrong"));

            // The change is checked with the new password right after, so a failed change prints
            // false.
            ldap.changePassword("jdoe", "changed1");
            System.out.println("jdoe with the changed password: " + ldap.isIdentityValid("jdoe", "changed1"));

            System.out.println("Users in Staff: " + ldap.findUsersInGroup("Staff").keySet());
            for (LDAPGroup groupOfUser : ldap.findGroupsOfUser("msmith")) {
                System.out.println("Group of msmith: " + groupOfUser.getCommonName());
            }
            // A search on the name attribute also looks at the given and display names.
            for (LDAPUser found : ldap.findUsersByAttribute(ldap.getNameAttributeName(), "Mar*")) {
                System.out.println("Found by name Mar*: " + found.getLoginName() + " <" + found.getEmail() + ">");
            }

            ldap.removeUser("msmith");
            System.out.println("msmith exists after removal: " + ldap.userExists("msmith"));
        } finally {
            server.stop();
        }
    }

    private static void addUser(ILDAPUtils ldap, String login, String givenName, String surname, String password) throws Exception {

        LDAPUser user = new LDAPUser();
        user.setLoginName(login);
        user.setUserName(login);
        user.setGivenName(givenName);
        user.setDisplayName(givenName + " " + surname);
        user.setEmail(login + "@example.com");
        user.setPassword(password);
        ldap.addUser(user);
        System.out.println("Added user: " + ldap.findUserByLogin(login).getDistinguishedName());
    }
}
