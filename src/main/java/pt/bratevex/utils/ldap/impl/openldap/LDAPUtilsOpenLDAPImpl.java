/*
 * OpenLDAP flavour of the shared LDAP utilities: it names the inetOrgPerson and groupOfNames
 * classes, builds DNs, and reshapes the attributes for new users and groups. A user update
 * compares the requested values with the stored entry and sends REPLACE or REMOVE items only where
 * they differ; a supplied password is changed first through its own call. Each parameter maps to a
 * configured attribute, updates an existing attribute of the same name, or goes into one bulk
 * attribute of key=value pairs. A changed login or CN, or a changed parent group when allowed,
 * then moves the entry by renaming it to a recomputed DN.
 */
package pt.bratevex.utils.ldap.impl.openldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.ldap.LDAPGroup;
import pt.bratevex.utils.ldap.LDAPUser;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import pt.bratevex.utils.ldap.exception.LDAPOperationReadOnlyException;
import pt.bratevex.utils.ldap.impl.AbstractLDAPUtils;

public class LDAPUtilsOpenLDAPImpl extends AbstractLDAPUtils {

    /**
     * Empty and never filled, so the unchangeable-attribute check in updateUser excludes nothing
     * here. The one static list is shared by every instance.
     */
    static final List<String> unchangeableAttributes = new ArrayList<String>();

    /**
     * cn=<commonName> replaces the first RDN of mainGroupDN, so "user1" and
     * "cn=Staff,ou=Groups,dc=example,dc=com" give "cn=user1,ou=Groups,dc=example,dc=com". A
     * mainGroupDN without a comma makes substring(-1) throw.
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
     * Replaces the password attribute in one write, through a context opened here and closed in
     * finally. An unknown login raises LDAPOperationException before any context is opened.
     */
    @Override
    public void changePassword(String loginName, String newPassword) throws LDAPOperationException {
        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }

        // Get user
        LDAPUser user = findUserByLogin(loginName);
        if (user != null) {
            ArrayList<ModificationItem> itens = new ArrayList<ModificationItem>();
            // The new password is sent as the plain attribute value, with no quoting or
            // re-encoding.
            itens.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(this.getPasswordAttributeName(), newPassword)));
            if (itens.size() > 0) {
                ModificationItem[] mods = new ModificationItem[itens.size()];
                for (int i = 0; i < itens.size(); i++) {
                    mods[i] = itens.get(i);
                }
                LdapContext ctx = getLDAPContext();
                try {
                    ctx.modifyAttributes(user.getDistinguishedName(), mods);
                } catch (NamingException namingException) {
                    throw new LDAPOperationException("Could not change password for user with DN=" + user.getDistinguishedName() + "!", namingException);
                } finally {
                    // An exception from close is thrown out of finally, so it replaces any
                    // exception the modify raised.
                    try {
                        ctx.close();
                    } catch (NamingException e) {
                        throw new LDAPOperationException("Error closing NamingEnumeration!", e);
                    }
                }
            }

        } else {
            throw new LDAPOperationException("User with login=" + loginName
                    + " was not found on the LDAP server! Can't change the password on an nonexistent user...");
        }

    }

    /**
     * Builds a new group's attributes from scratch, without calling the base class: the object
     * class and an empty-valued group attribute are always set. Description and parent group DN
     * (stored in seeAlso) are added only when they are not null.
     */
    @Override
    protected Attributes getAttributesForGroupAddition(LDAPGroup newGroup) throws LDAPOperationException {
        Attributes attrs = new BasicAttributes(true); // Case ignore

        attrs.put(getObjectClassName(), getGroupClassName());
        attrs.put(getGroupAttributeName(), "");

        if (newGroup.getDescription() != null) {
            attrs.put(getDescriptionAttributeName(), newGroup.getDescription());
        }

        if (newGroup.getParentGroupDN() != null) {
            attrs.put(getGroupParentGroupAttributeName(), newGroup.getParentGroupDN());
        }

        return attrs;
    }

    /**
     * Keeps the base attributes, then sets the surname attribute from the user's given name before
     * dropping the name attribute.
     */
    @Override
    protected Attributes getAttributesForUserAddition(LDAPUser newUser) throws LDAPOperationException {
        Attributes attributes = super.getAttributesForUserAddition(newUser);
        attributes.put(getSurnameAttributeName(), newUser.getGivenName());
        attributes.remove(getNameAttributeName()); // always remove the
                                                   // cn attribute (the
                                                   // one that defines
                                                   // the dn)
        return attributes;
    }

    @Override
    protected String getGroupClassName() {
        return "groupOfNames";
    }

    @Override
    public String getGroupParentGroupAttributeName() {
        return "seeAlso";
    }

    @Override
    public String getNameAttributeName() {
        return "cn";
    }

    @Override
    public List<String> getUnchangeableLDAPAttributes() {
        return unchangeableAttributes;
    }

    @Override
    protected String getUserClassName() {
        return "inetOrgPerson";
    }

    /**
     * Uses the configured login attribute, falling back to cn when it is empty; a failed
     * configuration read becomes LDAPOperationException.
     */
    @Override
    public String getUserLoginAttributeName() throws LDAPOperationException {
        try {
            return StringUtils.isEmpty(getConfigurations().getLoginAttribute()) ? "cn" : getConfigurations().getLoginAttribute();
        } catch (ConfigurationException e) {
            throw new LDAPOperationException("Could not read configuration!", e);
        }
    }

    /**
     * Does nothing when no user has the given login. Otherwise an attribute is replaced only when
     * the new value is not null and differs from the stored one. Display name is compared ignoring
     * case; email and given name are compared exactly.
     */
    @Override
    public void updateUser(LDAPUser userToUpdate, String userLogin) throws LDAPOperationException {
        if (isReadOnly()) {
            throw new LDAPOperationReadOnlyException();
        }
        LDAPUser existingUser = findUserByLogin(userLogin, false);

        if (existingUser != null) {
            try {

                ArrayList<ModificationItem> items = new ArrayList<ModificationItem>();

                if ((userToUpdate.getDisplayName() != null) && !userToUpdate.getDisplayName().equalsIgnoreCase(existingUser.getDisplayName())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getDisplayNameAttributeName(), userToUpdate
                            .getDisplayName())));
                }

                if ((userToUpdate.getEmail() != null) && !userToUpdate.getEmail().equals(existingUser.getEmail())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getMailAttributeName(), userToUpdate.getEmail())));
                }

                if ((userToUpdate.getGivenName() != null) && !userToUpdate.getGivenName().equals(existingUser.getGivenName())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getGivenNameAttributeName(), userToUpdate
                            .getGivenName())));
                }

                // Set password
                if (userToUpdate.getPassword() != null) {
                    // changePassword writes the password at once through a separate context. The
                    // password is therefore already changed if a later step fails, and it is
                    // changed only when one is supplied.
                    this.changePassword(userLogin, userToUpdate.getPassword());
                }

                // The parent group attribute is replaced whenever it differs, even when DN
                // modifications are disallowed and the entry is not moved.
                if ((userToUpdate.getParentGroupDN() != null) && !userToUpdate.getParentGroupDN().equals(existingUser.getParentGroupDN())) {
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(getUserParentGroupAttributeName(), userToUpdate
                            .getParentGroupDN())));
                }

                // Collects unmapped parameters that have no attribute of their own; they are
                // stored together in the configured bulk attribute.
                Map<String, String> bulkParameters = new HashMap<String, String>();

                // parameters updated/created here
                for (String parameterName : userToUpdate.getParameters().keySet()) {
                    // A mapped parameter is compared, ignoring case, with the stored value read
                    // under the mapped attribute name, and is written under that name.
                    if (this.getConfigurations().getAttributesMapping().containsKey(parameterName)) {
                        String mappedAttrName = this.getConfigurations().getAttributesMapping().get(parameterName);
                        if (!userToUpdate.getParameter(parameterName).equalsIgnoreCase(existingUser.getParameter(mappedAttrName))) {
                            items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(mappedAttrName, userToUpdate
                                    .getParameter(parameterName))));
                        }
                    } else {
                        // An unmapped parameter that already exists as an attribute is replaced in
                        // place unless it is listed as unchangeable. One with no stored attribute
                        // goes into the bulk map instead.
                        if (existingUser.getParameter(parameterName) != null) {
                            if (!this.getUnchangeableLDAPAttributes().contains(parameterName.toUpperCase())
                                    && !userToUpdate.getParameter(parameterName).equalsIgnoreCase(existingUser.getParameter(parameterName))) {
                                items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(parameterName, userToUpdate
                                        .getParameter(parameterName))));
                            }
                        } else {
                            // only for bulk parameters
                            bulkParameters.put(parameterName, userToUpdate.getParameter(parameterName));
                        }
                    }
                }

                // parameters removed here
                for (String parameterName : userToUpdate.getParametersToRemove()) {
                    // Removing a mapped parameter deletes its whole attribute. An unmapped one is
                    // only dropped from the bulk map, so it is missing from the rewritten bulk
                    // value.
                    if (this.getConfigurations().getAttributesMapping().containsKey(parameterName)) {
                        items.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(this.getConfigurations().getAttributesMapping()
                                .get(parameterName))));
                    } else {
                        // only for bulk parameters
                        bulkParameters.remove(parameterName); // remove
                                                              // from the
                                                              // bulk
                                                              // parameters
                                                              // list
                    }
                }

                StringBuilder bulkParameterAttributeValue = new StringBuilder();
                for (Entry<String, String> entry : bulkParameters.entrySet()) {
                    // Each pair is written as "key=value;", with '\', '=' and ';' escaped, so {a=1,
                    // b=2} gives "a=1;b=2;". The order follows HashMap iteration.
                    bulkParameterAttributeValue.append(escapeBulkParameter(entry.getKey()) + "=" + escapeBulkParameter(entry.getValue()) + ";");
                }

                // comparing the pairs to ignore parameters
                // orders
                String existingBulkParamValue = existingUser.getParameter(this.getConfigurations().getBulkParametersAttributeName());
                // Comparing the pairs makes "b=2;a=1;" and "a=1;b=2;" equal, so a change in order
                // alone does not trigger a write.
                if (!bulkParameters.equals(this.getBulkParametersValues(new BasicAttributes(this.getConfigurations().getBulkParametersAttributeName(), StringUtils.nvl(existingBulkParamValue, ""))))) {
                    if (bulkParameterAttributeValue.length() == 0) {
                        bulkParameterAttributeValue.append(" "); // update
                                                                 // the
                                                                 // value
                                                                 // with
                                                                 // one
                                                                 // single
                                                                 // space
                                                                 // (force
                                                                 // bypass
                                                                 // of
                                                                 // REPLACE
                                                                 // parameter
                                                                 // to
                                                                 // clean
                                                                 // parameter)
                    }
                    // The whole bulk attribute is replaced, so after the write it holds exactly
                    // the pairs in bulkParameters, or the single space.
                    items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                            this.getConfigurations().getBulkParametersAttributeName(), bulkParameterAttributeValue.toString())));
                }

                // All collected changes go to the entry's current DN in one call, before any
                // rename, so they apply to the entry under its old name.
                if (items.size() > 0) {
                    ModificationItem[] mods = new ModificationItem[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        mods[i] = items.get(i);
                    }
                    this.modifyAttributes(existingUser.getDistinguishedName(), mods, false);
                }

                // A changed parent group triggers a move only when DN modifications are allowed,
                // but a changed common name or login triggers it regardless.
                if ((this.getConfigurations().getAllowDistinguishedNameModifications() && (userToUpdate.getParentGroupDN() != null)
                        && !userToUpdate.getParentGroupDN().equals(existingUser.getParentGroupDN()))
                        || ((userToUpdate.getCommonName() != null) && !userToUpdate.getCommonName().equals(existingUser.getCommonName()))
                        || ((userToUpdate.getLoginName() != null) && !userToUpdate.getLoginName().equals(existingUser.getLoginName()))) {
                    String loginName = userToUpdate.getLoginName();
                    // Both null and "N/A" mean the stored value is kept.
                    if ((loginName == null) || "N/A".equals(loginName)) {
                        loginName = existingUser.getLoginName();
                    }

                    String parentGroupDN = userToUpdate.getParentGroupDN();
                    if ((parentGroupDN == null) || "N/A".equals(parentGroupDN)) {
                        parentGroupDN = existingUser.getParentGroupDN();
                    }

                    // The new DN is built from the login, not the common name, under the parent
                    // group's container. Login "user1" and parent
                    // "cn=Staff,ou=Groups,dc=example,dc=com" give
                    // "cn=user1,ou=Groups,dc=example,dc=com"; if this equals the current DN, no
                    // rename is done.
                    String newDN = this.calculateDistinguishedName(loginName, parentGroupDN);

                    if (!existingUser.getDistinguishedName().equals(newDN)) {
                        LdapContext ctx = this.getLDAPContext();
                        try {
                            ctx.rename(existingUser.getDistinguishedName(), newDN);
                        } finally {
                            // A NamingException from rename or close reaches the catch below and
                            // is reported with the main-group message.
                            ctx.close();
                        }
                    }
                }

            } catch (NamingException namingException) {
                throw new LDAPOperationException("Could not update user's main group...", namingException);
            } catch (ConfigurationException e) {
                throw new LDAPOperationException("Could not read configuration!", e);
            }
        }
    }

}
