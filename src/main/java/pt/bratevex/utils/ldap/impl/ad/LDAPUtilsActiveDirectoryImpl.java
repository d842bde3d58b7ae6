/*
 * Active Directory flavour of the shared LDAP utilities: it supplies this directory's class and
 * attribute names, builds entry DNs from a CN and a group DN, and extends the attributes of new
 * users. Each new user gets a fixed userAccountControl value and a userPrincipalName derived from
 * the configured base search DN. A password change is refused in read-only mode; otherwise the
 * password is written to unicodePwd as a quoted UTF-16LE byte array through the base class's
 * modifyAttributes.
 */
package pt.bratevex.utils.ldap.impl.ad;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ldap.LDAPUser;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import pt.bratevex.utils.ldap.exception.LDAPOperationReadOnlyException;
import pt.bratevex.utils.ldap.impl.AbstractLDAPUtils;

public class LDAPUtilsActiveDirectoryImpl extends AbstractLDAPUtils {

    /**
     * Attributes that must not be overwritten; entries are upper case, so a lookup must upper-case
     * the name first. The one static list is shared by every instance and returned directly by
     * getUnchangeableLDAPAttributes.
     */
    static final List<String> unchangeableAttributes = new ArrayList<String>();

    static {
        unchangeableAttributes.add("USNCHANGED");
        unchangeableAttributes.add("WHENCHANGED");

    }

    private static final int UF_ACCOUNTDISABLE = 0x0002;
    private static final int UF_ACCOUNTENABLE = 0x0001;
    private static final int UF_DONT_EXPIRE_PASSWD = 0x10000;
    private static final int UF_NORMAL_ACCOUNT = 0x0200;
    @SuppressWarnings("unused")
    private static final int UF_PASSWD_CANT_CHANGE = 0X0040;
    private static final int UF_PASSWD_NOTREQD = 0x0020;
    @SuppressWarnings("unused")
    private static final int UF_PASSWORD_EXPIRED = 0x800000;

    /**
     * Sum of the flags 0x0200 + 0x0020 + 0x10000 + 0x0001, that is 512 + 32 + 65536 + 1 = 66081,
     * kept as the decimal string written to userAccountControl for new users.
     */
    private static final String USER_CONTROL_VALUE = Integer.toString(UF_NORMAL_ACCOUNT + UF_PASSWD_NOTREQD + UF_DONT_EXPIRE_PASSWD + UF_ACCOUNTENABLE);

    /**
     * Builds the DN by putting cn=<commonName> in place of the first RDN of mainGroupDN, so
     * "user1" with "cn=Staff,ou=Groups,dc=example,dc=com" gives
     * "cn=user1,ou=Groups,dc=example,dc=com". mainGroupDN must contain a comma: otherwise indexOf
     * returns -1 and substring(-1) throws.
     */
    @Override
    protected String calculateDistinguishedName(String commonName, String mainGroupDN) throws LDAPOperationException {
        if (commonName == null) {
            throw new LDAPOperationException("The supplied CN was null! Cannot calculate the entity's DN without a valid CN...");
        }

        if (mainGroupDN == null) {
            throw new LDAPOperationException(
                    "The supplied parent group name was null!! Cannot calculate the entity's DN without a valid parent group name...");
        }

        StringBuffer newDistinguishedName = new StringBuffer("cn=" + commonName);

        StringBuffer groupDistinguishedName = new StringBuffer(mainGroupDN);
        groupDistinguishedName.trimToSize();
        groupDistinguishedName.replace(0, groupDistinguishedName.capacity(), groupDistinguishedName.substring(groupDistinguishedName.indexOf(",")));
        newDistinguishedName.append(groupDistinguishedName);

        return newDistinguishedName.toString();
    }

    /**
     * Refused in read-only mode; otherwise the user is looked up by login to get the DN, and
     * unicodePwd is replaced with a single value.
     */
    @Override
    public void changePassword(String loginName, String newPassword) throws LDAPOperationException {
        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }
        // Create the modification attribute

        final String ENCODING = "UTF-16LE";

        try {
            String newQuotedPassword = "\"" + newPassword + "\"";
            byte[] newUnicodePassword = newQuotedPassword.getBytes(ENCODING);

            ModificationItem[] mods = new ModificationItem[1];

            // Replace the "unicodePwd" attribute with a new value
            // Password must be both Unicode and a quoted string
            mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", newUnicodePassword));

            super.modifyAttributes(findUserByLogin(loginName).getDistinguishedName(), mods, true);

        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            throw new LDAPOperationException("UTF-16LE encoding not suppported!", unsupportedEncodingException);
        }

    }

    @Override
    protected Attributes getAttributesForUserAddition(LDAPUser newUser) throws LDAPOperationException {

        Attributes attrs = super.getAttributesForUserAddition(newUser);

        attrs.put(getUserControlAttributeName(), USER_CONTROL_VALUE);

        String result = "";

        String baseDn;
        try {
            baseDn = getConfigurations().getBaseSearchDN();

            String baseDnArray[] = baseDn.split(",");

            for (String content : baseDnArray) {
                // Components are matched after upper-casing, so dc= and DC= both count, and
                // split("=")[1] takes the value after the equals sign.
                if (content.toUpperCase().startsWith("DC")) {
                    if ("".equals(result)) {
                        result = content.split("=")[1];
                    } else {
                        result = result + "." + content.split("=")[1];
                    }
                }
            }

        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
        if ("".equals(result)) {
            result = newUser.getLoginName();
        } else {
            result = newUser.getLoginName() + "@" + result;
        }
        attrs.put("userPrincipalName", result);

        return attrs;
    }

    @Override
    protected String getGroupClassName() {
        return "group";
    }

    @Override
    public String getGroupParentGroupAttributeName() {
        return "desktopProfile";
    }

    @Override
    public String getMailAttributeName() {
        return "mail";
    }

    @Override
    public String getNameAttributeName() {
        return "sAMAccountName";
    }

    @Override
    public List<String> getUnchangeableLDAPAttributes() {
        return unchangeableAttributes;
    }

    @Override
    protected String getUserClassName() {
        return "user";
    }

    protected String getUserControlAttributeName() {
        return "userAccountControl";
    }

    @Override
    public String getUserLoginAttributeName() {
        return "sAMAccountName";
    }

}
