/*
 * Holds the fields shared by LDAP users and groups: a distinguished name, common name, name,
 * description and parent group DN. Each is a nullable String read and written through plain
 * accessors. The constants give attribute names as strings. toString dumps the DN, CN, name and
 * parent group DN one per line for debugging.
 */
package pt.bratevex.utils.ldap;

public class LDAPEntity {

    public static final String DISTINGUISHED_NAME = "distinguishedName";

    public static final String COMMON_NAME        = "cn";

    public static final String NAME               = "name";

    public static final String DESCRIPTION        = "description";

    private String             distinguishedName;

    private String             commonName;

    private String             name;

    private String             description;

    /**
     * Set only through its setter; none of the attribute-name constants above covers it.
     */
    private String             parentGroupDN;

    public String getCommonName() {

        return commonName;
    }

    public void setCommonName(String commonName) {

        this.commonName = commonName;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public String getDistinguishedName() {

        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {

        this.distinguishedName = distinguishedName;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getParentGroupDN() {

        return parentGroupDN;
    }

    public void setParentGroupDN(String parentGroupDN) {

        this.parentGroupDN = parentGroupDN;
    }

    /**
     * Prints information about the entity, this is used for debugging purposes
     */
    public String toString() {

        StringBuffer ldapUser = new StringBuffer();

        // A null field prints the literal with its leading space, so an entity with no DN gives
        // the line "DN= N/A"; each line ends with a newline.
        if (this.getDistinguishedName() == null) {

            ldapUser.append("DN=" + " N/A" + "\n");
        } else {

            ldapUser.append("DN=" + this.getDistinguishedName() + "\n");
        }

        if (this.getCommonName() == null) {

            ldapUser.append("CN=" + " N/A" + "\n");
        } else {

            ldapUser.append("CN=" + this.getCommonName() + "\n");
        }

        if (this.getName() == null) {

            ldapUser.append("name=" + " N/A" + "\n");
        } else {

            ldapUser.append("name=" + this.getName() + "\n");
        }

        if (this.getParentGroupDN() == null) {

            ldapUser.append("parentGroupDN=" + " N/A" + "\n");
        } else {

            ldapUser.append("parentGroupDN=" + this.getParentGroupDN() + "\n");
        }

        // Subclasses put this text before their own dump.
        return ldapUser.toString();
    }
}
